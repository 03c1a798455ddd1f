/*
 * Asks for an action (remove, start or stop) on the restore with the given id, and declares
 * RestoreJobsResponseMessage as the reply type. fromObject copies both fields from a received
 * instance of the same class.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

/**
 * Declares the response message type this request is answered with.
 */
@ResponseType(RestoreJobsResponseMessage.class)
public class ControlRestoreMessage extends JsonRequestMessage implements IServiceMessage, IPriorityMessage, IHttpMessage {

    static private final long serialVersionUID = 1596079664710852142L;

    public enum Action {
        REMOVE, START, STOP
    }

    private long restoreId;

    private Action action;

    public ControlRestoreMessage() {

    }

    public ControlRestoreMessage(long restoreId, Action action) {
        this.restoreId = restoreId;
        this.action = action;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object object) {
        // The cast throws ClassCastException if the object is not a ControlRestoreMessage.
        ControlRestoreMessage msg = (ControlRestoreMessage) object;
        this.restoreId = msg.restoreId;
        this.action = msg.action;
    }

    @Override
    public String toString() {
        // The fields are appended straight after the superclass text, with no separator before
        // "restoreId=".
        return super.toString() + "restoreId=" + restoreId + ", action=" + action;
    }
}
