package com.renrilin.messaging.security;

import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.message.Message;

/** Indicator of readiness for a secure session upon receiving */
public class DHPublicKeyReadyMessage extends Message implements IPriorityMessage {
  private static final long serialVersionUID = 4926124204196288231L;

  public DHPublicKeyReadyMessage() {}

  @Override
  public long getRemoteId() {
    return serialVersionUID;
  }
}
