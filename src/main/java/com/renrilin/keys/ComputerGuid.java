/*
 * Wraps a long computer identifier built from a long or a decimal string. On deserialization
 * readObject moves a positive value of this class's own guid field into the base class's private
 * guid field through reflection.
 */
package com.renrilin.keys;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

/**
 * Uniquely identifies a computer.
 */
public class ComputerGuid extends AbstractGuid<ComputerGuid> {

    private static final long serialVersionUID = 7505747096854332749L;

    /**
     * Legacy serialized field; copied into the base guid when deserializing.
     */

    @Deprecated
    private long guid;

    public static ComputerGuid of(final long computerGuid) {
        return new ComputerGuid(computerGuid);
    }

    private ComputerGuid(final long computerGuid) {
        super(computerGuid);
    }

    public ComputerGuid(final String computerGuid) {
        super(Long.parseLong(computerGuid));
    }

    /**
     * Here guid means this subclass's field, not the base class's private field of the same name,
     * which is only reached by reflection below.
     */
    private void readObject(final ObjectInputStream o) throws IOException, ClassNotFoundException {
        // read the state values
        o.defaultReadObject();
        // manually initialize the guid values.
        if (guid > 0) {
            // The lookup runs on AbstractGuid.class because getDeclaredField does not find private
            // fields of a superclass through the subclass.
            try {
                final Class type = AbstractGuid.class;
                final Field guidField = type.getDeclaredField("guid");
                guidField.setAccessible(true);
                guidField.set(this, guid);
                guidField.setAccessible(false);
            } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
                // Reflection errors are rethrown as IOException, ending the read.
                throw new IOException(e);
            }
        }
    }
}
