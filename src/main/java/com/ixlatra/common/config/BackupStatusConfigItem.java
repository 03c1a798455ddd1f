/*
 * Config item that stores a CPRule.BackupStatus as its constant name and converts it back on read.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class BackupStatusConfigItem<T extends String> extends ConfigItem<String> {
    private static final long serialVersionUID = 3071968868970120034L;

    private static final Logger log = LoggerFactory.getLogger(BackupStatusConfigItem.class);

    public BackupStatusConfigItem() {
        super();
    }

    public BackupStatusConfigItem(CPRule.BackupStatus value) {
        super(value.name());
    }

    public CPRule.BackupStatus get() {
        try {
            // valueOf throws on a null or unknown name; any such Throwable is logged and SAFE
            // returned, so get never returns null.
            return CPRule.BackupStatus.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e = new DebugException("Unable to read config item! " + this);
            log.warn("{}", e.getMessage(), e);
            return CPRule.BackupStatus.SAFE;
        }
    }

    /**
     * status must be non-null, since name() is called on it.
     */
    public void set(CPRule.BackupStatus status) {
        super.setValue(status.name());
    }
}
