/*
 * Carries a version and a minimum version and encodes them either as a fixed 16-byte array or as a
 * HandshakeMessage.VersionMessage protobuf; each encoding has a matching decoder that restores
 * both fields. The protobuf methods spell out com.google.protobuf.Message in full because the
 * simple name Message here means the superclass.
 */
package com.ixlatra.common.peer.message;

import com.ixlatra.common.cpc.message.ICPCMessage;
import com.renrilin.messaging.message.Message;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.connect.HandshakeMessage;

import java.nio.ByteBuffer;

public class VersionMessage extends Message implements ITargetMessage, ICPCMessage, IVersionMessage, IProtobufSerializable {

  private static final long serialVersionUID = 6256775352997739796L;

  private long version;
  private long minimumVersion;
  
  public VersionMessage() {
  }

  public VersionMessage(long version, long minimumVersion) {
    this.version = version;
    this.minimumVersion = minimumVersion;
  }

  @Override
  public long getVersion() {
    return version;
  }

  @Override
  public long getMinimumVersion() {
    return minimumVersion;
  }

  @Override
  public byte[] toBytes() {
    // Two longs of 8 bytes each. ByteBuffer defaults to big-endian, so version 3 with minimum 1
    // fills bytes 0 to 7 ending in 03 and bytes 8 to 15 ending in 01.
    ByteBuffer buf = ByteBuffer.allocate(16);
    buf.putLong(version);
    buf.putLong(minimumVersion);
    return buf.array();
  }

  @Override
  public void fromBytes(byte[] bytes) {
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    // Reads in the same order that toBytes writes; an input shorter than 16 bytes throws
    // BufferUnderflowException, and any bytes past 16 are ignored.
    version = buf.getLong();
    minimumVersion = buf.getLong();
  }

  public long getRemoteId() {
    return VersionMessage.serialVersionUID;
  }

  public com.google.protobuf.Message toProtobuf() {
    HandshakeMessage.VersionMessage.Builder builder = HandshakeMessage.VersionMessage.newBuilder();
    builder.setVersion(this.version);
    builder.setMinimumVersion(this.minimumVersion);
    assert (builder.isInitialized());
    return builder.build();
  }

  public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
    if (message != null && message instanceof HandshakeMessage.VersionMessage) {
      HandshakeMessage.VersionMessage protoMessage = (HandshakeMessage.VersionMessage) message;
      if (protoMessage.hasVersion())
        this.version = protoMessage.getVersion();
      if (protoMessage.hasMinimumVersion())
        this.minimumVersion = protoMessage.getMinimumVersion();
    } else {
      throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
    }
  }
}
