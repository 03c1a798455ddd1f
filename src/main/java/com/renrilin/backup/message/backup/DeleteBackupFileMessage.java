/*
 * Names a file version to drop from the backup because the local file is gone; the
 * SecureFileVersion is held by ASecureFileVersionMessage, and this class adds only its remote id.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;

/**
 * Message representing a deleted local file to be removed from the backup.
 */
public final class DeleteBackupFileMessage extends ASecureFileVersionMessage implements ISecureBackupClientMessage {

  private static final long serialVersionUID = 3436743136896052049L;

  public DeleteBackupFileMessage() {
  }

  public DeleteBackupFileMessage(SecureFileVersion fileVersion) {
    super(fileVersion);
  }

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }

}
