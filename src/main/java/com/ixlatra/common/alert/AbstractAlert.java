/*
 * Holds the state shared by the alerts in this package: an expiration in milliseconds, a bit set
 * of IAlert.Flag values and a name taken from the runtime class. Subclasses supply the history
 * message key and its arguments, and may override getGuid. By default every instance of one class
 * shares that class's fully qualified name as its guid.
 */
package com.ixlatra.common.alert;

import com.renrilin.utils.Time;

import java.io.IOException;
import java.io.ObjectInputStream;

public abstract class AbstractAlert implements IAlert {
    private static final long serialVersionUID = 1158451338462895626L;
    protected final int flags;
    protected final long expiration;

    protected String name;

    /**
     * Construct a new alert.
     * 
     * @param expiration
     *            Time in ms representing when this alert should go away. If you don't know the time then just use
     *            Long.MAX_VALUE.
     */
    public AbstractAlert(final long expiration, final int flags) {
        this.expiration = expiration;
        this.flags = flags;
        initName();
    }

    private void initName() {
        this.name = this.getClass().getSimpleName();
    }

    public String getName() {
        return this.name;
    }

    public long getExpiration() {
        return this.expiration;
    }

    /**
     * This is also true at the exact expiration millisecond.
     */
    public boolean isExpired() {
        return Time.getNowInMillis() >= getExpiration();
    }

    /**
     * True only if every requested bit is set. With flags 3, isFlags(2) is true, but with flags 1,
     * isFlags(3) is false.
     */
    public boolean isFlags(final int flags) {
        return (this.flags & flags) == flags;
    }

    public boolean isAnyFlags(final int flags) {
        return (this.flags & flags) > 0;
    }

    public String getGuid() {
        return getClass().getName();
    }

    public Object[] getHistoryMessageObjects(final String appName) {
        return getHistoryMessageObjects();
    }

    /**
     * Recomputes name from the deserialized object's class, replacing whatever name value the
     * stream held.
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initName();
    }

    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buf.append("guid=").append(getGuid());
        buf.append(", expiration=").append(getExpiration());
        buf.append(", flags=").append(this.flags);
        buf.append(", name=").append(this.name);
        buf.append(" ]");
        return buf.toString();
    }
}
