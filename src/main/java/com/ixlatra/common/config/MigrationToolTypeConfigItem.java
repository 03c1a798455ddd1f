/*
 * Config item that holds a MigrationToolType as its name string and turns it back into the enum on
 * read.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.MigrationToolType;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class MigrationToolTypeConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = -7124941431101185008L;

    private static final Logger log = LoggerFactory.getLogger(MigrationToolTypeConfigItem.class);

    public MigrationToolTypeConfigItem() {
    }

    public MigrationToolTypeConfigItem(MigrationToolType type) {
        super(type.name());
    }

    public MigrationToolType getType() {
        try {
            // An exact-case match is required. Any failure, including a null value, is logged with
            // a DebugException and USMT is returned.
            return MigrationToolType.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn(e.getMessage(), e);
            return MigrationToolType.USMT;
        }
    }

    public boolean isUSMT() {
        // Compares ignoring case, so "usmt" counts as USMT, while a null value gives false.
        return MigrationToolType.USMT.name().equalsIgnoreCase(getValue());
    }
}
