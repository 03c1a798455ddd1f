/*
 * Body-less client notification that a backup has started; it has no fields, and its remote id is
 * its own serialVersionUID constant.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;

public final class BackupStartedMessage extends ABackupMessage implements IBackupClientMessage {
  static final long serialVersionUID = 946762340259649412L;

  public BackupStartedMessage() {
  }

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }
}
