package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * One config value. A locked item keeps its value; a change marks the item dirty until markClean()
 * and notifies the item's listeners.
 */
public class ConfigItem<T> extends AConfigItem {

    private static final long serialVersionUID = -4532713339049612235L;

    private static final Logger log = LoggerFactory.getLogger(ConfigItem.class);

    private T value;
    private boolean dirty;

    public ConfigItem() {
    }

    public ConfigItem(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public ConfigItem<T> setValue(T value) {
        if (isLocked()) {
            log.debug("Locked, value not set. value={}, item={}", value, this);
            return this;
        }
        boolean changed;
        synchronized (this) {
            changed = (value == null) ? this.value != null : !value.equals(this.value);
            if (changed) {
                this.value = value;
                this.dirty = true;
            }
        }
        if (changed) {
            notifyModified();
        }
        return this;
    }

    /**
     * False for null and for an empty string.
     */
    public boolean hasValue() {
        return value != null && !"".equals(value);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markClean() {
        this.dirty = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConfigItem) {
            Object other = ((ConfigItem<?>) obj).value;
            return (value == null) ? other == null : value.equals(other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (value == null) ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
