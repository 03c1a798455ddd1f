/*
 * Peer message carrying a source guid and a target guid, which can be serialized two ways: as raw
 * bytes through PeerMessage, or as a LegacyMessages protobuf through the toProtobuf and
 * fromProtobuf pair. The fields are filled by the two-argument constructor, by the setters, or by
 * fromProtobuf after the no-argument constructor. getRemoteId exposes the class's own
 * serialVersionUID as its identifier.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.peer.message.IPeerMessage;
import com.renrilin.peer.message.PeerMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

/**
 * Sent FROM the Backup source TO the Backup Target.
 */
public class SourceBackupConnectedMessage2 extends PeerMessage implements IPeerBackupSetupMessage, ICPCMessage, IPeerMessage, IProtobufSerializable {

  private static final long serialVersionUID = 507268613121238178L;

  private long sourceGuid;
  private long targetGuid;

  public SourceBackupConnectedMessage2() {
  }

  public SourceBackupConnectedMessage2(long sourceGuid, long targetGuid) {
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
    // Qualifying with the class name picks this class's private constant, which hides the one of
    // the same name inherited from IPeerBackupSetupMessage, so each class gets its own id.
    return SourceBackupConnectedMessage2.serialVersionUID;
  }

  @Override
  public byte[] toBytes() {
    return super.toBytes();
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("SourceBackupConnectedMessage[");
    // Only the PeerMessage text is printed; the guids do not appear in the output.
    buffer.append(", super=" + super.toString()); // PeerMessage
    buffer.append("]");
    return buffer.toString();
  }

  @Override
  public void fromProtobuf(Message message) throws ProtoException {
    if (message != null && message instanceof LegacyMessages.SourceBackupConnectedMessage2) {
      LegacyMessages.SourceBackupConnectedMessage2 protoMessage = (LegacyMessages.SourceBackupConnectedMessage2) message;
      // A field absent from the protobuf keeps the value this object already held, which is 0 for
      // a freshly constructed message.
      if (protoMessage.hasSourceGuid())
        this.sourceGuid = protoMessage.getSourceGuid();
      if (protoMessage.hasTargetGuid())
        this.targetGuid = protoMessage.getTargetGuid();
    } else {
      // Both a null message and a protobuf of any other type land here.
      throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
    }
  }

  public Message toProtobuf(){
      LegacyMessages.SourceBackupConnectedMessage2.Builder builder = LegacyMessages.SourceBackupConnectedMessage2.newBuilder();
      // Both guids are always written, so a guid that was never set goes out as an explicit 0.
      builder.setSourceGuid(this.sourceGuid);
      builder.setTargetGuid(this.targetGuid);
      assert builder.isInitialized();
      return builder.build();
  }

}
