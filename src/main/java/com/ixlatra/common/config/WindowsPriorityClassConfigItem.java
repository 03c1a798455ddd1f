/*
 * Stores a WindowsPriorityClass in a string ConfigItem as the enum constant's name, converting on
 * each get and set.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.process.WindowsPriorityClass;

public class WindowsPriorityClassConfigItem<T extends String> extends ConfigItem<String> {
    private static final Logger log = LoggerFactory.getLogger(WindowsPriorityClassConfigItem.class);

    public WindowsPriorityClassConfigItem() {
    }

    public WindowsPriorityClassConfigItem(WindowsPriorityClass tc) {
        super(tc.name());
    }

    /**
     * Converts the stored name with valueOf. If the value is unset or matches no constant, the
     * exception is logged with this item and NORMAL is returned.
     */
    public WindowsPriorityClass get() {
        try {
            return WindowsPriorityClass.valueOf(super.getValue());
        } catch (Throwable t) {
            final DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("{}", e.getMessage(), e);
            return WindowsPriorityClass.NORMAL;
        }
    }

    /**
     * Stores c.name(), so a following get() returns c.
     */
    public void set(WindowsPriorityClass c) {
        super.setValue(c.name());
    }

    private static final long serialVersionUID = 9046251290253718983L;

}
