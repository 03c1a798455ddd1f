package com.renrilin.shareplan.planevent;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.keys.EventUid;

import java.util.Date;

/**
 * Shared contract for plan events. The timestamp from ITimestampedEvent and getEventTS are
 * expected to be the same date.
 */
public interface IPlanEvent extends ITimestampedEvent {

    /**
     * @deprecated See {@link #getEventUid()}.
     * @return a unique id for this event
     */
    @Deprecated
    long getUid();

    /**
     * @return a unique id for this event
     */
    EventUid getEventUid();

    /**
     * @return the id of the plan this event belongs to
     */
    long getPlanUid();

    /**
     * @return the event type
     */
    PlanEventType getEventType();

    /**
     * @return the user who created this event
     */
    String getCreatorUid();

    /**
     * @return the device who created this event
     */
    long getDeviceGuid();

    /**
     * The date that the event occurred.
     * 
     * @return the date that the event occurred
     */
    Date getEventTS();

    /**
     * set the event time. this allows the event date to be changed on the client v. the creating device.
     */
    void setEventTS(Date time);

    /**
     * @return true if the event has already been published (e.g. sent to another client)
     */
    boolean isPublished();

    /**
     * indicate that the event has been published
     */
    void setPublished(boolean status);

    /**
     * This is information about the encryption used for this event.
     * 
     * @return the code of the cipher used to encrypt this event
     */
    BackupCiphers.CipherCode getEncryptionCipherCode();
}
