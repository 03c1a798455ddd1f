/*
 * Readiness check message carrying an optional not-ready code in the inherited four-byte format,
 * with no protobuf form. Its remote id is its own serialVersionUID.
 */
package com.renrilin.backup.message;

import com.renrilin.backup.BackupNotReadyCode;

public class BackupReadyCheckMessage extends ABackupReadyMessage implements ISecureBackupClientMessage {

    private static final long serialVersionUID = 5233271400234962286L;

    public BackupReadyCheckMessage() {
        super();
    }

    public BackupReadyCheckMessage(BackupNotReadyCode notReadyCode) {
        super(notReadyCode);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
