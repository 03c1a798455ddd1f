/*
 * Config item that stores an OrgType by name. get parses the name, and each of three checks
 * compares the raw text against one type.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.OrgType;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class OrgTypeConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = -2897433384425818257L;

    private static final Logger log = LoggerFactory.getLogger(OrgTypeConfigItem.class);

    public OrgTypeConfigItem() {
    }

    public OrgTypeConfigItem(OrgType tc) {
        super(tc.name());
    }

    public OrgType get() {
        try {
            // Unreadable or differently cased text is logged and read as CONSUMER.
            return OrgType.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("{}", e.getMessage(), e);
            return OrgType.CONSUMER;
        }
    }

    /**
     * These checks ignore case, so "business" makes isBusiness true while get falls back to
     * CONSUMER for it. With a null value all three checks return false.
     */
    public boolean isConsumer() {
        return OrgType.CONSUMER.name().equalsIgnoreCase(getValue());
    }

    public boolean isBusiness() {
        return OrgType.BUSINESS.name().equalsIgnoreCase(getValue());
    }

    public boolean isEnterprise() {
        return OrgType.ENTERPRISE.name().equalsIgnoreCase(getValue());
    }
}
