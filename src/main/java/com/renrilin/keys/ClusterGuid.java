/*
 * Wraps a long cluster identifier and builds it from a long, a nullable Long or a decimal string.
 * Deserialization runs readObject, which copies a positive value of the old clusterGuid field into
 * the base class's private guid field by reflection. Objects written with only the base value keep
 * it.
 */
package com.renrilin.keys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

/**
 * The {@link Identifier} of a cluster.
 */
public class ClusterGuid extends AbstractGuid<ClusterGuid> {

    private static final long serialVersionUID = -1434668560812736815L;

    /**
     * Legacy serialized field; copied into the base guid when deserializing.
     */
    @Deprecated
    private long clusterGuid;

    /**
     * A null Long gives a null result rather than failing when unboxed.
     */
    public static ClusterGuid of(final Long clusterGuid) {
        return clusterGuid != null ? new ClusterGuid(clusterGuid) : null;
    }

    public static ClusterGuid of(final long clusterGuid) {
        return new ClusterGuid(clusterGuid);
    }

    private ClusterGuid(final long clusterGuid) {
        super(clusterGuid);
    }

    public ClusterGuid(final String clusterGuidStr) {
        super(Long.parseLong(clusterGuidStr));
    }

    /**
     * Java serialization calls this while reading the object, and defaultReadObject must come
     * first so the fields are filled from the stream.
     */
    private void readObject(final ObjectInputStream o) throws IOException, ClassNotFoundException {
        o.defaultReadObject();
        // Zero, which is also the value when the stream lacks the field, and negative values leave
        // the base guid as read.
        if (this.clusterGuid > 0) {
            try {
                final Class type = AbstractGuid.class;
                final Field guidField = type.getDeclaredField("guid");
                guidField.setAccessible(true);
                guidField.set(this, this.clusterGuid);
                guidField.setAccessible(false);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Any reflection failure becomes an IOException, so deserialization stops.
                throw new IOException(e);
            }
        }
    }
}
