/*
 * Config item that stores a MacIOPriority as its constant name. The constructor and set write the
 * name, and get converts it back to the enum.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.io.MacIOPriority;

public class MacIOPriorityConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 8714953515880860367L;

    private static final Logger log = LoggerFactory.getLogger(MacIOPriorityConfigItem.class);

    public MacIOPriorityConfigItem() {
    }

    public MacIOPriorityConfigItem(MacIOPriority priority) {
        super(priority.name());
    }

    public MacIOPriority get() {
        try {
            // valueOf matches case exactly. A null, misspelled or differently cased value is
            // caught, logged with a stack trace and replaced by IOPOL_THROTTLE instead of
            // propagating.
            return MacIOPriority.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("{}", e.getMessage(), e);
            return MacIOPriority.IOPOL_THROTTLE;
        }
    }

    public void set(MacIOPriority priority) {
        super.setValue(priority.name());
    }

}
