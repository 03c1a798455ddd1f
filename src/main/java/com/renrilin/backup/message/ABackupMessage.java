/*
 * Shared base joining the empty message type to the backup message interface.
 */
package com.renrilin.backup.message;

import com.renrilin.messaging.message.EmptyMessage;

public abstract class ABackupMessage extends EmptyMessage implements IBackupMessage {

    private static final long serialVersionUID = 6088561577153208245L;

}
