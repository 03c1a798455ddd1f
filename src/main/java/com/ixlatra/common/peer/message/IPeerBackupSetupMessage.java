/*
 * Marker type: adds nothing to IMessage except a serialVersionUID constant.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

public interface IPeerBackupSetupMessage extends IMessage {
    public static final long serialVersionUID = 6088561577153208251L;
}
