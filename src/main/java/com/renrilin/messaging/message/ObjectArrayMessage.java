/*
 * Object message whose payload is an Object array; size, get and toString read it through
 * getObject and treat a missing array as empty or null.
 */
package com.renrilin.messaging.message;

import java.util.Arrays;

public abstract class ObjectArrayMessage extends ObjectMessage {
    private static final long serialVersionUID = -7765108924600098531L;

    public ObjectArrayMessage() {

    }

    public ObjectArrayMessage(Object[] o) {
        super(o);
    }

    public Object[] getObjectArray() {
        // Throws ClassCastException if the stored object is not an Object array, e.g. after
        // fromBytes decoded a different payload.
        return (Object[]) super.getObject();
    }

    public int size() {
        Object[] array = getObjectArray();
        return array != null ? array.length : 0;
    }

    public Object get(int index) {
        Object[] array = getObjectArray();
        // The index is not checked: out of range throws, while a null array returns null for any
        // index.
        return array != null ? array[index] : null;
    }

    @Override
    public String toString() {
        Object[] array = getObjectArray();
        StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ "); //$NON-NLS-1$ //$NON-NLS-2$
        buffer.append(Arrays.toString(array));
        buffer.append(" ]"); //$NON-NLS-1$
        return buffer.toString();
    }
}
