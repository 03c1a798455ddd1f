/*
 * Carries a chunk of log data: a filename, a log timestamp, a byte payload and an int limit. It is
 * filled by the constructor, copied field by field in fromObject, or converted to and from the
 * LegacyMessages protobuf type. The payload travels as a protobuf ByteString, copied in on write
 * and copied out again on read.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

/**
 * This message is used to send log data.
 */
public class CPCLogCopyMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage, IProtobufSerializable {

    private static final long serialVersionUID = 8400390713008225061L;

    private String filename;
    private long logTimestamp;
    /**
     * The constructor stores this array as given, and fromObject and getData share the same
     * reference.
     */
    private byte[] data;
    /**
     * Never read inside this class; it is only carried and serialized alongside the data.
     */
    private int limit;

    public CPCLogCopyMessage() {
    }

    public CPCLogCopyMessage(String filename, long logTimestamp, byte[] data, int limit) {
        this.filename = filename;
        this.logTimestamp = logTimestamp;
        this.data = data;
        this.limit = limit;
    }

    @Override
    public void fromObject(Object o) {
        CPCLogCopyMessage msg = (CPCLogCopyMessage) o;
        this.filename = msg.filename;
        this.logTimestamp = msg.logTimestamp;
        this.data = msg.data;
        this.limit = msg.limit;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public long getLogTimestamp() {
        return logTimestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    // protocol buffer (IProtobufSerializable) stuff

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof LegacyMessages.CPCLogCopyMessage) {
            LegacyMessages.CPCLogCopyMessage incoming = (LegacyMessages.CPCLogCopyMessage) message;
            if (incoming.hasFilename()) {
                this.filename = incoming.getFilename();
            }
            // Timestamp and limit are read unconditionally, so unset values become 0.
            this.logTimestamp = incoming.getLogTimestamp();
            this.limit = incoming.getLimit();
            // the following allows for nothing being passed in
            if (incoming.hasPayload()) {
                // toByteArray gives a new array, separate from the protobuf message.
                this.data = incoming.getPayload().toByteArray();
            }
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCLogCopyMessage.Builder builder = LegacyMessages.CPCLogCopyMessage.newBuilder();
        if (filename != null) {
            builder.setFilename(filename);
        }
        builder.setLogTimestamp(logTimestamp);
        builder.setLimit(limit);
        // A null payload is left unset, and on read that leaves data unchanged rather than setting
        // it to an empty array.
        if (data != null) {
            // copyFrom copies the array, so changing data afterwards does not alter the built
            // message.
            builder.setPayload(ByteString.copyFrom(data));
        }
        assert builder.isInitialized();
        return builder.build();
    }
}
