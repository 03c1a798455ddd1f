package com.renrilin.backup.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * Backup client message that must be encrypted.
 */
public interface ISecureBackupClientMessage extends IBackupClientMessage, ISecureMessage {

  /**
   * Secure client messages share the same serialVersionUID-based identity scheme as the other
   * message types.
   */
  long serialVersionUID = 6088561577153208259L;

}
