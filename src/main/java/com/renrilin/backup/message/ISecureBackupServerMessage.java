package com.renrilin.backup.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * Backup server message that must be encrypted.
 */
public interface ISecureBackupServerMessage extends IBackupServerMessage, ISecureMessage {

  /**
   * Secure server messages also use this serialVersionUID scheme for their identity.
   */
  long serialVersionUID = 6088561577153208261L;

}
