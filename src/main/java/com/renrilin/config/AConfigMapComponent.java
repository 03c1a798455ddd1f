package com.renrilin.config;

import com.renrilin.config.annotation.LockIndependently;
import com.renrilin.exception.DebugRuntimeException;

import java.lang.reflect.Field;

/**
 * An entry of a ConfigMap, keyed by getId(). Besides its own locked, publish and removed flags,
 * its lock can be passed down to the items inside it, except those marked LockIndependently.
 */
public abstract class AConfigMapComponent<K> implements IConfigComponent {

    private static final long serialVersionUID = -8839938651219473012L;

    private boolean locked;
    private boolean publish;
    private boolean removed;

    public abstract K getId();

    public abstract void setId(K id);

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        setLocked(locked, false);
    }

    /**
     * @param items also lock or unlock the items inside this entry
     */
    public void setLocked(boolean locked, boolean items) {
        this.locked = locked;
        if (items) {
            setLocked(this, locked);
        }
    }

    private static void setLocked(IConfigComponent comp, boolean locked) {
        for (Field field : comp.getClass().getFields()) {
            if (field.isAnnotationPresent(LockIndependently.class)) {
                continue;
            }
            try {
                Object value = field.get(comp);
                if (value instanceof AConfigItem) {
                    ((AConfigItem) value).setLocked(locked);
                } else if (value instanceof IConfigComponent) {
                    setLocked((IConfigComponent) value, locked);
                }
            } catch (IllegalAccessException e) {
                throw new DebugRuntimeException("Unable to lock " + field, e);
            }
        }
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ id=" + getId() + ", locked=" + locked + ", publish=" + publish
                + ", removed=" + removed;
    }
}
