/*
 * Config item that saves a NotifyDeliveryTime as its constant name and parses it back in get,
 * falling back to ANY.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.CPConstant.NotifyDeliveryTime;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class NotifyDeliveryTimeConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 3071968868970120034L;

    private static final Logger log = LoggerFactory.getLogger(NotifyDeliveryTimeConfigItem.class);

    public NotifyDeliveryTimeConfigItem() {
    }

    public NotifyDeliveryTimeConfigItem(NotifyDeliveryTime value) {
        super(value.name());
    }

    public NotifyDeliveryTime get() {
        try {
            // A null, unknown or wrongly cased name throws inside valueOf. The catch logs a
            // DebugException carrying the item's text and returns ANY.
            return NotifyDeliveryTime.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("{}", e.getMessage(), e);
            return NotifyDeliveryTime.ANY;
        }
    }

    /**
     * Writes the exact constant name, which the case-sensitive valueOf in get reads back.
     */
    public void set(NotifyDeliveryTime status) {
        super.setValue(status.name());
    }
}
