/*
 * Abstract base for plan events. Each one is built by a self-typed Builder whose subclasses fill
 * in the extra fields. Plan, event, type, creator, device, forwarding device and cipher code are
 * fixed at construction. Only the event time and the published flag can change afterwards. Two
 * events are equal when their plan uid and event uid match, whatever their concrete class.
 */
package com.renrilin.shareplan.planevent;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.core.BuilderException;
import com.renrilin.keys.EventUid;

import java.util.Date;

public abstract class PlanEvent implements IPlanEvent, IForwardingPlanEvent {

    private final long planUId;
    private final long eventUid;
    private final PlanEventType eventType;
    private final String userUid;
    private final long deviceGuid;
    private final Long receivedFromDeviceGuid;
    private final BackupCiphers.CipherCode encryptionCipherCode;

    private Date eventTs;
    private boolean published;

    /**
     * Copies the builder fields as they are. The builder's planUId, eventUid and deviceGuid are
     * Long, so unboxing one that was never set throws NullPointerException here.
     */
    protected PlanEvent(Builder builder) throws BuilderException {
        this.planUId = builder.planUId;
        this.eventUid = builder.eventUid;
        this.eventType = builder.eventType;
        this.userUid = builder.userUid;
        this.deviceGuid = builder.deviceGuid;
        this.receivedFromDeviceGuid = builder.receivedFromDeviceGuid;
        this.eventTs = builder.eventTs;
        this.published = builder.published;
        this.encryptionCipherCode = builder.encryptionCipherCode;
    }

    @Deprecated
    @Override
    public long getUid() {
        return this.eventUid;
    }

    @Override
    public EventUid getEventUid() {
        return EventUid.of(this.eventUid);
    }

    @Override
    public long getPlanUid() {
        return this.planUId;
    }

    @Override
    public PlanEventType getEventType() {
        return this.eventType;
    }

    @Override
    public String getCreatorUid() {
        return this.userUid;
    }

    @Override
    public long getDeviceGuid() {
        return this.deviceGuid;
    }

    @Override
    public Long getReceivedFromDeviceGuid() {
        return this.receivedFromDeviceGuid;
    }

    @Override
    public Date getEventTS() {
        return this.eventTs;
    }

    @Override
    public void setEventTS(Date currentTime) {
        this.eventTs = currentTime;
    }

    @Override
    public boolean isPublished() {
        return this.published;
    }

    @Override
    public void setPublished(boolean published) {
        this.published = published;
    }

    @Override
    public Date getTimestamp() {
        // Returns the same field as getEventTS, so setEventTS also moves this timestamp.
        return this.eventTs;
    }

    @Override
    public final BackupCiphers.CipherCode getEncryptionCipherCode() {
        return encryptionCipherCode;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits of eventUid together. For eventUid 0x100000002 this gives
        // 1 XOR 2 = 3, and the result is 31 + 3 = 34. The plan uid is left out, which still agrees
        // with equals, because equal events always share an eventUid.
        result = prime * result + (int) (eventUid ^ (eventUid >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Accepts any IPlanEvent rather than only PlanEvent, and compares through its getters, so
        // events of different implementations can be equal.
        if (!(obj instanceof IPlanEvent)) {
            return false;
        }
        final IPlanEvent other = (IPlanEvent) obj;
        if (planUId != other.getPlanUid()) {
            return false;
        }
        // Compares against the raw long from the deprecated getUid rather than building an
        // EventUid.
        if (eventUid != other.getUid()) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // receivedFromDeviceGuid and the cipher code are not included in this text.
        final StringBuilder builder = new StringBuilder("PlanEvent [planUId=");
        builder.append(planUId).append(", eventUid=").append(eventUid).append(", eventType=").append(eventType)
                .append(", userUid=").append(userUid).append(", deviceGuid=").append(deviceGuid).append(", eventTs=")
                .append(eventTs).append(", published=").append(published).append("]");
        return builder.toString();
    }

    /**
     * Self-referential generics: T is the concrete builder, so each setter returns getThis() and
     * chained calls keep the subclass type and its extra setters. PE is the event type that
     * build() returns.
     */
    public static abstract class Builder<T extends Builder<T, PE>, PE extends IPlanEvent> {

        /**
         * Boxed so that validate can tell a value that was never set from zero.
         */
        private Long planUId;
        private Long eventUid;
        protected PlanEventType eventType;
        private String userUid;
        private Long deviceGuid;
        private Long receivedFromDeviceGuid;
        protected Date eventTs;
        /**
         * Defaults to unpublished when the caller does not set it.
         */
        private boolean published = false;
        protected BackupCiphers.CipherCode encryptionCipherCode;

        public T planUid(final long uid) {
            planUId = uid;
            return getThis();
        }

        public T eventUid(final long eventUid) {
            this.eventUid = eventUid;
            return getThis();
        }

        public T eventType(final PlanEventType type) {
            eventType = type;
            return getThis();
        }

        public T userUid(final String uid) {
            userUid = uid;
            return getThis();
        }

        public T deviceGuid(final long guid) {
            deviceGuid = guid;
            return getThis();
        }

        public T receivedFromDeviceGuid(final Long guid) {
            receivedFromDeviceGuid = guid;
            return getThis();
        }

        public T eventTs(final Date ts) {
            eventTs = ts;
            return getThis();
        }

        public T published(final boolean published) {
            this.published = published;
            return getThis();
        }

        public T encryptionCipherCode(BackupCiphers.CipherCode encryptionCipherCode) {
            this.encryptionCipherCode = encryptionCipherCode;
            return getThis();
        }

        public abstract PE build() throws BuilderException;

        /**
         * Only these six fields are required. receivedFromDeviceGuid and encryptionCipherCode may
         * stay null.
         */
        protected void validate() throws BuilderException {
            checkNotNull(planUId, "PlanUid is required");
            checkNotNull(eventUid, "EventUid is required");
            checkNotNull(eventType, "EventType is required");
            checkNotNull(deviceGuid, "DeviceGuid is required");
            checkNotNull(userUid, "UserUid is required");
            checkNotNull(eventTs, "EventTs is required");
        }

        protected final void checkNotNull(Object object, String message) throws BuilderException {
            if (object == null) {
                throw new BuilderException(message);
            }
        }

        /**
         * Subclasses return this, typed as T.
         */
        protected abstract T getThis();
    }
}
