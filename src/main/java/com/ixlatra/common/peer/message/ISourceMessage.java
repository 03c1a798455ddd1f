package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 *  Message sent FROM Backup Source
 */
public interface ISourceMessage extends IMessage {

    /**
     * Constant declared here becomes an implicitly static field of the interface, shared by every
     * implementing message.
     */
    public static final long serialVersionUID = 6088561577153208256L;
}
