/*
 * Wraps a long plan identifier created through of(long). On deserialization, readObject copies a
 * positive value of this class's own guid field into the base class's private guid field via
 * reflection.
 */
package com.renrilin.keys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

/**
 * Uniquely identifies a plan.
 */
public class PlanUid extends AbstractGuid<PlanUid> {

    private static final long serialVersionUID = 7488523898667054650L;

    /**
     * Legacy serialized field; copied into the base guid when deserializing.
     */
    @Deprecated
    private long guid;

    public static PlanUid of(final long planUid) {
        return new PlanUid(planUid);
    }

    private PlanUid(final long planUid) {
        super(planUid);
    }

    /**
     * This runs during deserialization, after defaultReadObject has read this.guid, which is this
     * class's field and not the base one.
     */
    private void readObject(final ObjectInputStream o) throws IOException, ClassNotFoundException {
        o.defaultReadObject();
        // Only positive values overwrite the base guid; zero or negative values leave it
        // unchanged.
        if (this.guid > 0) {
            try {
                final Class type = AbstractGuid.class;
                final Field guidField = type.getDeclaredField("guid");
                guidField.setAccessible(true);
                guidField.set(this, this.guid);
                guidField.setAccessible(false);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                throw new IOException(e);
            }
        }
    }
}
