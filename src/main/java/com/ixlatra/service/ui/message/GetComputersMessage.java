/*
 * Requests the computer list, optionally with events, and declares three possible reply types. The
 * flag travels as the string value and is parsed back in fromBytes.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

import java.io.Serializable;

/**
 * Users, computers and target usage messages are all declared as replies to this one request.
 */
@ResponseType({UsersMessage.class, ComputersMessage.class, TargetComputerUsagesMessage.class})
public class GetComputersMessage extends JsonStringMessage implements IServiceMessage, IPriorityMessage, ITrayMessage, IHttpMessage,
        IHttpNoAuthLegacyMessage, Serializable {

    private static final long serialVersionUID = -8113989779647122304L;

    private boolean includeEvents = false;

    public GetComputersMessage() {
    }

    public GetComputersMessage(boolean includeEvents) {
        // The flag is sent as "true" or "false".
        super(new Boolean(includeEvents).toString());
        this.includeEvents = includeEvents;
    }

    public boolean isIncludeEvents() {
        return includeEvents;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // Boolean.valueOf gives true only for "true" in any letter case; null or other text gives
        // false, so the flag is reset on every call.
        includeEvents = Boolean.valueOf(getValue());
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
