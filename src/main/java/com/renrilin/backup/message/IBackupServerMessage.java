package com.renrilin.backup.message;

import com.renrilin.messaging.direct.IInboundDirectMessage;

/**
 * Messages bound for the backup server.
 */
public interface IBackupServerMessage extends IBackupMessage, IInboundDirectMessage {

  /**
   * The serialVersionUID values on these message interfaces and classes differ from one another,
   * and most message classes return theirs from getRemoteId, so changing one changes the message's
   * identity on the wire.
   */
  long serialVersionUID = 6088561577153208260L;

}
