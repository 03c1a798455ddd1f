package com.renrilin.keys;

import java.io.Serializable;

/**
 * Base of the typed long identifiers. The value lives in the field "guid", which the subclasses'
 * readObject methods set by name when reading legacy serialized forms.
 *
 * @param <T> the identifier type itself
 */
public abstract class AbstractGuid<T extends AbstractGuid<T>> implements Identifier, Serializable, Comparable<T> {

    private static final long serialVersionUID = -2893160471393641513L;

    private final long guid;

    protected AbstractGuid(final long guid) {
        this.guid = guid;
    }

    public long asPrimitive() {
        return this.guid;
    }

    public long longValue() {
        return this.guid;
    }

    @Override
    public int compareTo(final T o) {
        return Long.compare(this.guid, o.longValue());
    }

    @Override
    public int hashCode() {
        return Long.hashCode(this.guid);
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the same identifier type with the same value is equal, so a PlanUid never equals
        // an EventUid of the same number.
        return obj != null && obj.getClass() == getClass() && ((AbstractGuid<?>) obj).guid == this.guid;
    }

    @Override
    public String toString() {
        return Long.toString(this.guid);
    }
}
