/*
 * Root backup message type; its constant equals ABackupMessage's serialVersionUID.
 */
package com.renrilin.backup.message;

import com.renrilin.messaging.IMessage;

public interface IBackupMessage extends IMessage {
    public static final long serialVersionUID = 6088561577153208245L;
}
