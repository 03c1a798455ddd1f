/*
 * Wraps a long destination identifier. Instances come only from of(long) or deserialization,
 * because the one constructor is private. readObject copies a positive destinationGuid read from
 * the stream into the base class's private guid field.
 */
package com.renrilin.keys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

/**
 * The {@link Identifier} used to reference a particular destination.
 */
public class DestinationGuid extends AbstractGuid<DestinationGuid> {

    private static final long serialVersionUID = 6897519212601660846L;

    /**
     * Legacy serialized field; copied into the base guid when deserializing.
     */
    @Deprecated
    private long destinationGuid;

    public static DestinationGuid of(final long destinationGuid) {
        return new DestinationGuid(destinationGuid);
    }

    private DestinationGuid(final long destinationGuid) {
        super(destinationGuid);
    }

    /**
     * defaultReadObject fills destinationGuid from the stream before it is checked.
     */
    private void readObject(final ObjectInputStream o) throws IOException, ClassNotFoundException {
        o.defaultReadObject();
        // With a zero or negative value, for example when the stream has no such field, the base
        // guid is left as read.
        if (this.destinationGuid > 0) {
            try {
                final Class type = AbstractGuid.class;
                final Field guidField = type.getDeclaredField("guid");
                guidField.setAccessible(true);
                guidField.set(this, this.destinationGuid);
                guidField.setAccessible(false);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Failures to find or set the field abort deserialization as an IOException.
                throw new IOException(e);
            }
        }
    }
}
