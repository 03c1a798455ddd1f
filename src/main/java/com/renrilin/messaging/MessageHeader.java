/*
 * Builds and serializes the fixed-size header that precedes a message payload, in either the
 * 6-byte legacy layout (message id, payload length) or the 16-byte proto layout (id, two option
 * bytes, length, nonce, MAC). A factory picks the layout, and forMessage fills the id and option
 * flags from a proto message's registered options or from a legacy message. Callers must then set
 * the length, and the nonce or MAC when their option bits are on, before toBytes. toBytes checks
 * isInitialized and throws HeaderNotInitialized otherwise. Flag bits live in a
 * MessageHeaderOptions that wraps the two option bytes.
 */
package com.renrilin.messaging;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.nio.InvalidHeaderException;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.protos.api.BaseMessageIdMap;
import com.renrilin.protos.api.Code42MessageOptions;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.PrettyPrinter;
import com.google.protobuf.Message;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Serializable header info for a <code>Message</code>.
 * 
 * Header size in bytes: 6 (legacy headers) / 16 (proto headers)
 */
public class MessageHeader {
    final static Logger log = LoggerFactory.getLogger(MessageHeader.class);

    public static final int ID_LENGTH = 2;
    public static final int OPTIONS_LENGTH = 2;
    public static final int PAYLOAD_LENGTH_LENGTH = 4;
    public static final int NONCE_LENGTH = 4;
    public static final int MAC_LENGTH = 4;
    public static final int LEGACY_HEADER_LENGTH = ID_LENGTH + PAYLOAD_LENGTH_LENGTH;  // 6
    /**
     * Proto layout order as written by toBytes: id (2), options (2), payload length (4), nonce
     * (4), MAC (4), so 2+2+4+4+4 = 16.
     */
    public static final int PROTO_HEADER_LENGTH = ID_LENGTH + OPTIONS_LENGTH + PAYLOAD_LENGTH_LENGTH + NONCE_LENGTH + MAC_LENGTH;  // 16
    public static final int MAX_HEADER_LENGTH = PROTO_HEADER_LENGTH; // 16

    private Short messageId;
    /**
     * All sixteen flag bits start cleared, so every option reads false until a setter turns it on.
     */
    private MessageHeaderOptions options = new MessageHeaderOptions(new byte[OPTIONS_LENGTH]);
    /**
     * -1 marks the length as unset; setLength rejects negatives, so once a length is set the
     * header cannot go back to this state.
     */
    private int payloadLength = -1;
    private byte[] nonce = new byte[NONCE_LENGTH];
    private byte[] mac = new byte[MAC_LENGTH];
    /**
     * Compared against the nonce and MAC in isInitialized to tell whether they were ever filled
     * while their option bit is on.
     */
    private ByteArray EMPTY_NONCE_OR_MAC = new ByteArray(new byte[NONCE_LENGTH]); // nonce and mac are the same length
    private boolean usingOldHeaderFormat; // Only using the old format when supporting legacy messages
    /**
     * Only stored and reported here; toBytes writes the same bytes whether or not this is set.
     */
    private boolean encryptHeader;


    /**
     * Creates a <code>MessageHeader</code> in the legacy <b>or</b> proto message format.
     */
    public static MessageHeader headerWithOldOrNewFormat(boolean useOldHeaderFormat) {
        return new MessageHeader(useOldHeaderFormat);
    }

    /**
     * @return a {@code MessageHeader} for protos.
     */
    public static MessageHeader getProtoFormat() {
        return new MessageHeader(false);
    }

    /**
     * @return a {@code MessageHeader} for legacy messages.
     */
    public static MessageHeader getLegacyFormat() {
        return new MessageHeader(true);
    }

    public static MessageHeader forMessage(Message protoMsg) {
        MessageHeader header = MessageHeader.getProtoFormat();
        // A null result means the message's type has no entry in the id map, so no id or flags can
        // be derived.
        Code42MessageOptions options = BaseMessageIdMap.getOptionsByMessage(protoMsg);
        if (options == null)
            throw new IllegalArgumentException("Cannot initialize header for unknown message type "
                    + protoMsg.getClass());

        header.setMessageId(options.getMessageUid());
        header.setCompressionOption(options.isCompress());
        header.setEncryptionOption(options.isEncrypt());
        header.setMACOption(options.isUseMac());
        header.setNonceOption(options.isUseNonce());
        // ECC is cleared for every proto header built here, whatever the registered options say.
        header.setECCOption(false);
        return header;
    }

    public static MessageHeader forMessage(IMessage legacyMsg, boolean useProtoHeaders) {
        MessageHeader header = MessageHeader.headerWithOldOrNewFormat(!useProtoHeaders);
        // The id is narrowed to a short, keeping its low 16 bits, so for example 40000 becomes
        // -25536.
        header.setMessageId((short) (int) legacyMsg.getRemoteId());
        header.setEncryptionOption(encryptionOptionLegacy(legacyMsg));
        return header;
    }

    /**
     * @return whether encryption is on for a legacy message.
     */
    public static boolean encryptionOptionLegacy(IMessage legacyMsg) {
        return legacyMsg instanceof ISecureMessage;
    }

    private MessageHeader(boolean useOldHeaderFormat) {
        this.usingOldHeaderFormat = useOldHeaderFormat;
    }

    public byte[] getOptionBytes() {
        return options.getBytes();
    }

    public boolean isInitialized() {
        // The id and length are required in both layouts; the option, nonce and MAC checks below
        // apply only to proto headers.
        if (null == messageId) {
            return false;
        }

        if (payloadLength == -1) {
            return false;
        }
        if (!usingOldHeaderFormat) {
            // A nonce or MAC counts as missing only when its option bit asks for it, so a proto
            // header with both options off may keep the zero-filled arrays.
            if (null == options ||
                    options.getBytes().length == 0 ||
                    (EMPTY_NONCE_OR_MAC.equals(nonce) && getNonceOption()) ||
                    (EMPTY_NONCE_OR_MAC.equals(mac) && getMACOption())) {
                return false;
            }
        }
        return true;

    }

    public byte[] toBytes() throws HeaderNotInitialized {
        if (!isInitialized())
            throw new HeaderNotInitialized("Cannot serialize message with missing required fields.");

        int allocLength = 0;
        if (isUsingOldHeaderFormat()) {
            allocLength = LEGACY_HEADER_LENGTH;
        } else {
            allocLength = PROTO_HEADER_LENGTH;
        }

        // ByteBuffer writes big-endian by default, so a legacy header with id 0x0102 and length 10
        // serializes as 01 02 00 00 00 0A.
        ByteBuffer buffer = ByteBuffer.allocate(allocLength);
        if (usingOldHeaderFormat) {
            buffer.putShort(messageId);
            buffer.putInt(payloadLength);
        } else {
            buffer.putShort(messageId);
            buffer.put(options.getBytes());
            buffer.putInt(payloadLength);
            buffer.put(nonce);
            buffer.put(mac);
        }
        // The buffer is exactly allocLength bytes and fully written, so the backing array is the
        // whole header with no trailing space.
        return buffer.array();
    }

    public short getMessageId() {
        // An unset id reads as 0 here, which a caller cannot tell apart from a real id of 0;
        // isInitialized checks the field itself.
        return messageId == null ? (short) 0 : messageId;
    }

    public void setMessageIdUnsafe(short value) {
        // Overwrites any id already set, unlike setMessageId.
        messageId = value;
    }

    public void setMessageId(short value) {
        // The first id set wins; later calls are ignored, so an id set by forMessage cannot be
        // replaced through this method.
        if (messageId == null) {
            messageId = value;
        }
    }

    public int getLength() {
        return payloadLength;
    }

    public void setLength(int value) {
        if (value < 0)
            throw new InvalidHeaderException("Invalid length " + value + " " + this);
        else
            payloadLength = value;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public void setNonce(byte[] value) {
        if (value == null || value.length != NONCE_LENGTH)
            throw new InvalidHeaderException("Invalid nonce " + Arrays.toString(value) + " " + this);
        else
            nonce = value.clone();
    }

    public byte[] getMAC() {
        return mac;
    }

    public void setMAC(byte[] value) {
        if (value == null || value.length != MAC_LENGTH)
            throw new InvalidHeaderException("Invalid MAC " + Arrays.toString(value) + " " + this);
        else
            mac = value.clone();
    }

    public boolean getUserDefinedOption(int position) {
        // Only positions 12 to 15 are open here; the named flags at positions 0 to 4 go through
        // their own getters and setters.
        if (position < MessageHeaderOptions.USER_OPTION_START || position > MessageHeaderOptions.USER_OPTION_END)
            throw new IllegalArgumentException("Could not set message header option at position '" + position + "'. Position out of range.");
        return options.get(position);
    }

    public void setUserDefinedOption(int position, boolean value) {
        if (position < MessageHeaderOptions.USER_OPTION_START || position > MessageHeaderOptions.USER_OPTION_END)
            throw new IllegalArgumentException("Could not set message header option at position '" + position + "'. Position out of range.");
        options.set(position, value);
    }

    public boolean getEncryptionOption() {
        return options.get(MessageHeaderOptions.ENCRYPTION_OPTION);
    }

    public void setEncryptionOption(boolean value) {
        options.set(MessageHeaderOptions.ENCRYPTION_OPTION, value);
    }

    public boolean getCompressionOption() {
        return options.get(MessageHeaderOptions.COMPRESSION_OPTION);
    }

    public void setCompressionOption(boolean value) {
        options.set(MessageHeaderOptions.COMPRESSION_OPTION, value);
    }

    public boolean getNonceOption() {
        return options.get(MessageHeaderOptions.NONCE_OPTION);
    }

    public void setNonceOption(boolean value) {
        options.set(MessageHeaderOptions.NONCE_OPTION, value);
    }

    public boolean getMACOption() {
        return options.get(MessageHeaderOptions.MAC_OPTION);
    }

    public void setMACOption(boolean value) {
        options.set(MessageHeaderOptions.MAC_OPTION, value);
    }

    public boolean getECCOption() {
        return options.get(MessageHeaderOptions.ECC_OPTION);
    }

    public void setECCOption(boolean value) {
        options.set(MessageHeaderOptions.ECC_OPTION, value);
    }

    public boolean encryptHeader() {
        return encryptHeader;
    }

    public void setEncryptHeader(boolean encrypt) {
        encryptHeader = encrypt;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equality cover the MAC, id, nonce, option bytes and length only, so two headers
        // that differ just in layout or header-encryption flag compare equal.
        result = prime * result + Arrays.hashCode(mac);
        result = prime * result + ((messageId == null) ? 0 : messageId.hashCode());
        result = prime * result + Arrays.hashCode(nonce);
        result = prime * result + ((options == null) ? 0 : options.hashCode());
        result = prime * result + payloadLength;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MessageHeader other = (MessageHeader) obj;
        if (!Arrays.equals(mac, other.mac))
            return false;
        if (messageId == null) {
            if (other.messageId != null)
                return false;
        } else if (!messageId.equals(other.messageId))
            return false;
        if (!Arrays.equals(nonce, other.nonce))
            return false;
        if (options == null) {
            if (other.options != null)
                return false;
        } else if (!options.equals(other.options))
            return false;
        if (payloadLength != other.payloadLength)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MessageHeader [messageId=" + messageId + " length=" + getLength() + " options=" +
                PrettyPrinter.dumpString(options.getBytes()) + " nonce=" +
                PrettyPrinter.dumpString(getNonce()) + " MAC=" + PrettyPrinter.dumpString(getMAC()) +
                " payloadEncrypted=" + getEncryptionOption() +
                " compressed=" + getCompressionOption() + " useMac=" + getMACOption() +
                " useNonce=" + getNonceOption() +
                " headerEncrypted=" + encryptHeader +
                "]";
    }

    public boolean isUsingOldHeaderFormat() {
        return usingOldHeaderFormat;
    }

    /**
     * Checked exception thrown by toBytes when isInitialized fails, so every serializing caller
     * must handle it.
     */
    public static class HeaderNotInitialized extends Exception {
        public HeaderNotInitialized() {

        }

        public HeaderNotInitialized(String message) {
            super(message);
        }
    }

}
