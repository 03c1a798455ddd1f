package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * Message being sent FROM Backup Target
 */
public interface ITargetMessage extends IMessage {

    /**
     * Interface fields are implicitly public static final, so implementors see this constant
     * unless they declare their own.
     */
    public static final long serialVersionUID = 6088561577153208257L;

}
