/*
 * Common type for every sync message, joining the IMessage and ISecureMessage contracts without
 * adding any methods.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.security.ISecureMessage;

public interface IBackupSyncMessage extends IMessage, ISecureMessage {

    public static final long serialVersionUID = 6088561577153208246L;

}
