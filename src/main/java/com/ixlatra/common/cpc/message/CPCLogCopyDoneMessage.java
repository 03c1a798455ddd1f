/*
 * Request reporting a finished log copy: a filename, a log timestamp, and an optional extract name
 * and ticket. It can be built by the constructor, copied by fromObject, or read and written as the
 * LegacyMessages protobuf type. Optional fields are written only when non-null. On read, filename
 * and extractName change only when present, while ticket becomes null when absent. getLogTimestamp
 * is marked @Override, so it fulfils a supertype contract, as in CPCLogCopyMessage.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.google.protobuf.Message;

public class CPCLogCopyDoneMessage extends PeerRequestMessage implements ISecureMessage, ICPCLogCopyMessage, IProtobufSerializable {

    private static final long serialVersionUID = -299693391553431809L;

    private long logTimestamp;
    private String filename;
    private String extractName;
    /**
     * Boxed so that null can mean no ticket, and both toString and toProtobuf skip it when null.
     */
    private Long ticket;

    public CPCLogCopyDoneMessage() {
    }

    public CPCLogCopyDoneMessage(String filename, long logTimestamp, String extractName, Long ticket) {
        this.logTimestamp = logTimestamp;
        this.filename = filename;
        this.extractName = extractName;
        this.ticket = ticket;
    }

    @Override
    public void fromObject(Object o) {
        // Throws ClassCastException when o is another type.
        CPCLogCopyDoneMessage msg = (CPCLogCopyDoneMessage) o;
        this.logTimestamp = msg.logTimestamp;
        this.filename = msg.filename;
        this.extractName = msg.extractName;
        this.ticket = msg.ticket;
    }

    @Override
    public long getLogTimestamp() {
        return logTimestamp;
    }

    public String getFilename() {
        return filename;
    }

    public String getExtractName() {
        return extractName;
    }

    public Long getTicket() {
        return ticket;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(", filename=").append(filename);
        buffer.append(", logTimestamp=").append(logTimestamp);
        // Optional fields appear in the string only when set, so a message with neither ends right
        // after logTimestamp.
        if (extractName != null) {
            buffer.append(", extractName=").append(extractName);
        }
        if (ticket != null) {
            buffer.append(", ticket=").append(ticket);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    // protocol buffer (IProtobufSerializable) stuff

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (message != null && message instanceof LegacyMessages.CPCLogCopyDoneMessage) {
            LegacyMessages.CPCLogCopyDoneMessage incoming = (LegacyMessages.CPCLogCopyDoneMessage) message;
            // An absent filename or extractName keeps its current value, unlike ticket below,
            // which is overwritten with null.
            if (incoming.hasFilename()) {
                this.filename = incoming.getFilename();
            }
            if (incoming.hasExtractName()) {
                this.extractName = incoming.getExtractName();
            }
            // Read unconditionally, so an unset timestamp yields the protobuf default of 0.
            this.logTimestamp = incoming.getLogTimestamp();
            // An absent ticket is read as null rather than the protobuf default.
            this.ticket = incoming.hasTicket() ? Long.valueOf(incoming.getTicket()) : null;
        } else {
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        LegacyMessages.CPCLogCopyDoneMessage.Builder builder = LegacyMessages.CPCLogCopyDoneMessage.newBuilder();
        if (filename != null) {
            builder.setFilename(filename);
        }
        if (extractName != null) {
            builder.setExtractName(extractName);
        }
        // Always written, even when it is 0.
        builder.setLogTimestamp(logTimestamp);
        // ticket is written only when non-null. A null ticket therefore stays unset and
        // round-trips as null.
        if (ticket != null) {
            builder.setTicket(ticket);
        }
        assert builder.isInitialized();
        return builder.build();
    }

}
