/*
 * A keep-alive message that carries one long counter in two encodings. toBytes and fromBytes use a
 * raw 8-byte big-endian form through the Data streams. toProtobuf and fromProtobuf use the
 * PeerMessages.KeepAliveMessage protobuf. The counter starts at 0 and changes only through
 * setCounter or one of the two readers.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.PeerMessages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Message sent between clients to check if connection is alive.
 */
public final class KeepAliveMessage extends PeerMessage implements IDiscardableMessage, IProtobufSerializable {
    private static final long serialVersionUID = 4342302263113621836L;

    private long counter = 0;

    public long getCounter() {
        return counter;
    }

    public void setCounter(long value) {
        counter = value;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        // Reads only the first 8 bytes and ignores any extra. With fewer than 8 bytes, readLong
        // throws EOFException, which the catch below swallows, leaving the counter unchanged.
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            counter = dis.readLong();
        } catch (IOException e) {
        }
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeLong emits 8 big-endian bytes; a counter of 1 becomes seven zero bytes followed
            // by 0x01.
            dos.writeLong(getCounter());
            dos.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            // On an IOException the caller receives null rather than an exception.
            return null;
        }
    }

    @Override
    public long getRemoteId() {
        // The remote type id is this class's serialVersionUID.
        return serialVersionUID;
    }

    @Override
    public com.google.protobuf.Message toProtobuf() {
        PeerMessages.KeepAliveMessage.Builder builder = PeerMessages.KeepAliveMessage.newBuilder();
        builder.setCounter(getCounter());

        assert builder.isInitialized();
        return builder.build();
    }

    @Override
    public void fromProtobuf(com.google.protobuf.Message message) throws ProtoException {
        if (message != null && (message instanceof PeerMessages.KeepAliveMessage)) {
            PeerMessages.KeepAliveMessage incoming = (PeerMessages.KeepAliveMessage) message;
            // If the counter is absent, the current value is kept.
            if (incoming.hasCounter())
                setCounter(incoming.getCounter());
        } else {
            throw new ProtoException("Could not deserialize " + getClass().getName()
                + ". The incoming protobuf message is invalid.");
        }
    }
}
