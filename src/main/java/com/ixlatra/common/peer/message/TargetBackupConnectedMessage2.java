/*
 * Peer message holding a source guid and a target guid, converted to and from a LegacyMessages
 * protobuf by toProtobuf and fromProtobuf. It does not override toBytes, so its raw byte form is
 * whatever PeerMessage produces.
 */
package com.ixlatra.common.peer.message;

import com.renrilin.peer.message.PeerMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class TargetBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage, IProtobufSerializable {

  private static final long serialVersionUID = 6441482053202886712L;

  private long sourceGuid;
  private long targetGuid;

  public TargetBackupConnectedMessage2() {
  }

  public TargetBackupConnectedMessage2(long sourceGuid, long targetGuid) {
    this.sourceGuid = sourceGuid;
    this.targetGuid = targetGuid;
  }

  public long getSourceGuid() {
    return sourceGuid;
  }

  public void setSourceGuid(long sourceGuid) {
    this.sourceGuid = sourceGuid;
  }

  public long getTargetGuid() {
    return targetGuid;
  }

  public void setTargetGuid(long targetGuid) {
    this.targetGuid = targetGuid;
  }

  public long getRemoteId() {
    // Returns this class's own serialVersionUID, which hides the interface constant of the same
    // name.
    return TargetBackupConnectedMessage2.serialVersionUID;
  }
  
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("TargetBackupConnectedMessage[");
    // The guid values are left out; only the PeerMessage text is shown.
    buffer.append(", super=" + super.toString()); // PeerMessage
    buffer.append("]");
    return buffer.toString();
  }

  @Override
  public void fromProtobuf(Message message) throws ProtoException {
    if (message != null && message instanceof LegacyMessages.TargetBackupConnectedMessage2) {
      LegacyMessages.TargetBackupConnectedMessage2 protoMessage = (LegacyMessages.TargetBackupConnectedMessage2) message;
      // Missing fields leave the current values untouched instead of resetting them to 0.
      if (protoMessage.hasSourceGuid())
        this.sourceGuid = protoMessage.getSourceGuid();
      if (protoMessage.hasTargetGuid())
        this.targetGuid = protoMessage.getTargetGuid();
    } else {
      // Thrown for null and for a protobuf of any other type.
      throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
    }
  }

  @Override
  public Message toProtobuf() {
    LegacyMessages.TargetBackupConnectedMessage2.Builder builder = LegacyMessages.TargetBackupConnectedMessage2.newBuilder();
    builder.setSourceGuid(this.sourceGuid);
    builder.setTargetGuid(this.targetGuid);
    // Checked only when assertions are enabled with -ea; otherwise build() itself throws if a
    // required field is unset.
    assert builder.isInitialized();
    return builder.build();
  }

}
