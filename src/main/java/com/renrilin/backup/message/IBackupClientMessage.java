/*
 * Marks backup messages that are also outbound direct messages, with its own serialVersionUID
 * constant.
 */
package com.renrilin.backup.message;

import com.renrilin.messaging.direct.IOutboundDirectMessage;

public interface IBackupClientMessage extends IBackupMessage, IOutboundDirectMessage {
    public static final long serialVersionUID = 6088561577153208259L;
}
