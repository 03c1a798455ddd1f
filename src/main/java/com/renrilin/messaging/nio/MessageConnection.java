package com.renrilin.messaging.nio;

import com.renrilin.crypto.HashUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageHeader;
import com.renrilin.messaging.MessageHeaderOptions;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.ClassMessage;
import com.renrilin.messaging.message.IDiscardableMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.nio.SharedMemoryBuffer;
import com.renrilin.protos.shared.authority.AuthorityMessages;
import com.renrilin.protos.shared.legacy.LegacyMessages;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.protobuf.Message;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends <code>Connection</code> to support reading and writing messages of type <code>IMessage</code>.
 */
public class MessageConnection extends Connection implements IMessageSender {
    private final static Logger log = LoggerFactory.getLogger(MessageConnection.class);
    private static final byte[] EMPTY = new byte[0];
    private static int LARGE_MESSAGE_SIZE = 0x200000;
    protected final MessageBuffer readBuffer;
    private MessageQueue messageQueue;
    private MessageQueuePacket packet;
    private Session session;
    private ISecurityProvider securityProvider;
    private int maxMessageSize = 30 * 0x100000;
    final List<MessageListItem> messageList = new ArrayList<MessageListItem>(75);
    private int maxBufferSize = 0x10000; // 64k
    private int currentSize; // Current number of data bytes waiting in read
    private boolean enqueued;
    protected final Object[] readMonitor = new Object[0];
    private boolean discardMessages = false;

    /**
     * Message ids that are expected to be unknown; read from a system property, or a default set.
     */
    private static final Set<Short> anticipatedUnknownMessageIds = readAnticipatedUnknownMessageIds();

    /**
     * A value that fails to parse anywhere in the list gives the defaults instead; an empty
     * property gives an empty set.
     */
    private static Set<Short> readAnticipatedUnknownMessageIds() {
        String unknownMsgIdsProperty = "c42.messaging.unknown_msg_ids_csv";
        Short legacySyncHierarchyMsgId = Short.valueOf((short) 5541);
        short legacyCPCLogMessageId = 13940;
        short legacyCPCLogMessage2Id = 13941;

        Set<Short> defaultIds = ImmutableSet.of(legacySyncHierarchyMsgId, legacyCPCLogMessageId, legacyCPCLogMessage2Id);

        String csvMsgIds = SystemProperties.getOptional(unknownMsgIdsProperty);
        if (csvMsgIds == null) {
            return defaultIds;
        }
        List<String> msgIds = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(csvMsgIds);
        try {
            Set<Short> ids = ImmutableSet.copyOf(Lists.transform(msgIds, new ToShortFunction()));
            log.info("Anticipated unknown message ids parsed from properties={}", ids);
            return ids;
        } catch (NumberFormatException e) {
            log.warn("Unable to parse message ids from property={}, defaulting to {}",
                    unknownMsgIdsProperty, defaultIds, e);
            return defaultIds;
        }
    }

    private final static class ToShortFunction implements Function<String, Short> {
        @Override
        public Short apply(final String msgId) {
            return Short.valueOf(msgId);
        }
    }

    public static Set<Short> getAnticipatedUnknownMessageIds() {
        return anticipatedUnknownMessageIds;
    }

    /**
     * One received message: its header and a flipped payload buffer, kept until enqueueMessages
     * builds it.
     */
    final static class MessageListItem {
        final MessageHeader messageHeader;
        final ByteBuffer dataBuffer;

        MessageListItem(MessageHeader header, ByteBuffer dataBuffer) {
            messageHeader = header;
            this.dataBuffer = dataBuffer;
        }
    }

    /**
     * MessageBuffer is a buffer for reading messages and buffers data off the wire. Its main purpose is to read the
     * MessageHeader and then use the information in the header to figure out how to read the data into a buffer and
     * then remove it from the buffer after the message has been constructed.
     */
    final class MessageBuffer {
        MessageHeaderBuffer headerBuffer;
        ByteBuffer payloadBuffer;
        MessageHeader messageHeader;

        final void clear() {
            headerBuffer = null;
            messageHeader = null;
            payloadBuffer = null;
        }

        final boolean isEmpty() {
            return headerBuffer == null;
        }

        final int read(ReadableByteChannel in, Session session) throws IOException {
            int bytesRead = 0;
            // The header and payload may take several read() calls each; messageHeader stays set
            // between calls until the payload is complete.
            if (messageHeader == null) {
                bytesRead += loadMessageHeader(in, session);
            }
            if (messageHeader != null) {
                bytesRead += loadPayloadBuffer(in);

                // Message is parsed, add IMessage object to list
                if (!payloadBuffer.hasRemaining()) {
                    // Flip payloadBuffer to have position = 0 and limit = payload length
                    payloadBuffer.flip();
                    MessageConnection.this.addMessage(messageHeader, payloadBuffer);
                    clear();
                }
            }
            return bytesRead;
        }

        private int loadMessageHeader(ReadableByteChannel in, Session session) throws IOException {
            if (headerBuffer == null) {
                headerBuffer = new MessageHeaderBuffer(session);
            }
            int bytesRead = headerBuffer.read(in);
            if (headerBuffer.isFull()) {
                try {
                    messageHeader = headerBuffer.buildMessageHeader();

                    // message is unknown and from the client, so throw to close the client connection.
                    if (!isMessageKnown(messageHeader) && !session.getRemoteIdentity().isServer()) {
                        throw new UnknownMessageTypeException(messageHeader.getMessageId(),
                                "Invalid message type! - typeId={}, {}, {}, {}",
                                messageHeader.getMessageId(), messageHeader, headerBuffer,
                                getSessionLoggingStr());
                    }

                    // The length is checked before any payload buffer is allocated, so a forged
                    // length cannot force a large allocation.
                    validateMessageLength();

                    // security provider finished
                    if (MessageConnection.this.session.getMessageProvider().isSecurityEnabled() &&
                            messageHeader.getMessageId() == SECURITY_PROVIDER_FINISHED_MSG_ID) {
                        MessageConnection.this.session.setHasEncryptedHeaders(true);
                    }

                } catch (UnknownMessageTypeException e) {
                    throw e;
                } catch (InvalidHeaderException e) {
                    throw e;
                } catch (DebugRuntimeException e) {
                    throw new DebugRuntimeException("{}, {}, {}, {}",
                            e.getMessage(), messageHeader, headerBuffer, getSessionLoggingStr(), e);

                } catch (Exception e) {
                    // Failure building an initialized message header
                    throw new DebugRuntimeException("Failed to build MessageHeader: {}, {}, {}",
                            e, new Object[]{messageHeader, headerBuffer, getSessionLoggingStr()});
                }
            }
            return bytesRead;
        }

        private int loadPayloadBuffer(ReadableByteChannel in) throws IOException {
            if (payloadBuffer == null) {
                // This is checked again here because this method runs on every later read() until
                // the payload is complete.
                validateMessageLength();

                // A zero length gives an empty buffer that is already full, so the message is
                // added in the same read() call.
                payloadBuffer = ByteBuffer.allocate(messageHeader.getLength());
            }
            return readIntoBuffer(in, payloadBuffer);
        }

        private void validateMessageLength() {
            MessageConnection.this.validateMessageLength(MessageDirection.Received, messageHeader, headerBuffer);
        }
    }

    static final class MessageHeaderBuffer {
        private ByteBuffer headerBuffer = ByteBuffer.allocate(16);
        private Short messageId = null;
        private Integer payloadLength = null;
        private byte[] nonce = null;
        private byte[] mac = null;
        private MessageHeaderOptions options = null;
        private ISecurityProvider secProvider;
        private boolean useOldHeaderFormat;
        private boolean useEncryptedHeaders = false;
        private int finalHeaderLength = 0;
        private int bytesProcessed = 0;
        private Session session;

        MessageHeaderBuffer(Session session) {
            this.session = session;
            // The starting header format comes from the session; handshake message ids can still
            // change it per header.
            useOldHeaderFormat = this.session.isUsingProtoMoverHeaders() ? false : true;
            if (this.session.hasEncryptedHeaders()) {

                //Setup security provider
                this.secProvider = session.getMessageProvider().getSecurityProvider();
                if (this.secProvider == null) {
                    throw new DebugRuntimeException("buildMessage(): Disconnect!  Message header needs to be decrypted, but security provider is null. session={}", this.session);
                }

                useEncryptedHeaders = true;
            }
            // The limit starts at 0 so the first read() sees no remaining space and sizes the
            // first segment through initBufferForNextHeaderSegment.
            headerBuffer.limit(0);
        }

        /**
         * Attempts to read data from the ReadableByteChannel until the messageHeader has been read together or until
         * enough data has been read to finish reading this header.
         */
        public int read(ReadableByteChannel in) throws IOException {
            int bytesRead = 0;
            if (isFull()) {
                throw new RuntimeException("Invalid read request, MessageHeaderBuffer is already full!");
            }

            // Only init the next segment of header buffer once we have fully read the previous buffer.
            initBufferForNextHeaderSegment();

            // A non-blocking channel may return fewer bytes than remain, or zero; the partial
            // segment is kept and finished on a later call.
            bytesRead = in.read(headerBuffer);
            if (bytesRead == -1) {
                throw new IOException("End-of-stream - in=" + in);
            }

            if (!headerBuffer.hasRemaining()) {
                headerBuffer.flip();
                processBuffer();
                //if we haven't fully got all the header, fall into mini-recursion to finish reading it all.
                if (finalHeaderLength == 0) {
                    bytesRead += read(in);
                }
            }
            return bytesRead;
        }

        /**
         * Builds an initialized MessageHeader from this buffer's header fields.
         */
        public MessageHeader buildMessageHeader() throws IllegalStateException {
            if (!isFull()) {
                throw new IllegalStateException("MessageHeaderBuffer is not yet full and cannot build a MessageHeader!");
            }
            // The nonce and MAC are read from the wire whenever the new format is used, but they
            // are set on the header only when their option bits ask for them.
            MessageHeader header = MessageHeader.headerWithOldOrNewFormat(useOldHeaderFormat);
            header.setMessageId(messageId);
            header.setLength(payloadLength);
            if (!useOldHeaderFormat) {
                header.setEncryptionOption(options.get(0));
                header.setCompressionOption(options.get(1));

                header.setNonceOption(options.get(2));
                if (header.getNonceOption()) {
                    assert (nonce != null && nonce.length == 4);
                    header.setNonce(nonce);
                }

                header.setMACOption(options.get(3));
                if (header.getMACOption()) {
                    assert (mac != null && mac.length == 4);
                    header.setMAC(mac);
                }
            }
            return header;
        }

        public boolean isFull() {
            // A header is complete only once its final length is known and exactly that many bytes
            // have been processed.
            if (bytesProcessed == 0 || finalHeaderLength == 0) {
                return false;
            }
            return (bytesProcessed == finalHeaderLength);
        }

        private void initBufferForNextHeaderSegment() {
            if (headerBuffer.hasRemaining()) {
                return;
            }

            int limit;
            // Encrypted headers are always a fixed 16 bytes, read in one segment, because the
            // message id cannot be seen until the whole block is decrypted.
            if (useEncryptedHeaders) {
                limit = 16;
                finalHeaderLength = limit;
            } else if (this.messageId == null) {
                limit = 2;
            } else if (this.useOldHeaderFormat) {
                limit = 6;
                finalHeaderLength = limit;
            } else {
                limit = 16;
                finalHeaderLength = limit;
            }
            // The limit is the remaining bytes of the header, e.g. the old format after the 2-byte
            // id gives 6 - 2 = 4 bytes, the new format gives 16 - 2 = 14.
            headerBuffer.limit(limit - bytesProcessed);
        }

        private void processBuffer() throws IOException {
            byte[] headerBytes = new byte[headerBuffer.limit()];

            // Mark and reset keep the position at the segment start, so populateHeaderFields can
            // parse the same bytes again when the header is not encrypted.
            headerBuffer.mark();
            headerBuffer.get(headerBytes);
            headerBuffer.reset();
            
            if (useEncryptedHeaders) {
                try {
                    // Decrypt the header bytes using the security provider and use those bytes to now populate
                    // the header fields.
                    this.headerBuffer.clear();
                    // The decrypted bytes replace the ciphertext; the buffer is refilled and
                    // flipped so it is parsed as plaintext fields.
                    this.headerBuffer.put(secProvider.decrypt(session.getHeaderCipherPair(), headerBytes));
                    this.headerBuffer.flip();
                }catch (Exception e){
                    e.printStackTrace();
                    throw new DebugRuntimeException("Unable to decrypt message header",e);
                }
            }

            populateHeaderFields();

            // The count uses the bytes read from the wire, not the decrypted length, so isFull
            // compares against the 16-byte wire size.
            bytesProcessed += headerBytes.length;
            // Clear then flip leaves position and limit at 0, so the next
            // initBufferForNextHeaderSegment sees no remaining space and sizes the next segment.
            headerBuffer.clear();
            headerBuffer.flip();
        }

        private void populateHeaderFields() throws IOException {

            // Fields are parsed in wire order: id, then the old layout has a 4-byte length, the
            // new layout 2 option bytes, a 4-byte length, a 4-byte nonce and a 4-byte MAC
            // (2+2+4+4+4 = 16).
            while (headerBuffer.hasRemaining()) {
                if (this.messageId == null) {
                    this.messageId = new Short(headerBuffer.getShort());
                    // This check runs as soon as the id is parsed, before the next segment is
                    // sized, so a switch of format applies to the rest of this same header.
                    processMagicMessages();
                } else if (this.useOldHeaderFormat) {
                    //OLD format
                    if (this.payloadLength == null) {
                        this.payloadLength = new Integer(headerBuffer.getInt());
                    } else {
                        throw new DebugRuntimeException("Received additional bytes, but this message is fully initialized! {}", this);
                    }
                } else {
                    //New format
                    if (this.options == null) {
                        byte[] optionBytes = new byte[2];
                        headerBuffer.get(optionBytes);
                        this.options = new MessageHeaderOptions(optionBytes);
                    } else if (this.payloadLength == null) {
                        this.payloadLength = new Integer(headerBuffer.getInt());
                    } else if (this.nonce == null) {
                        this.nonce = new byte[4];
                        headerBuffer.get(nonce);
                    } else if (this.mac == null) {
                        this.mac = new byte[4];
                        headerBuffer.get(mac);
                    } else {
                        throw new DebugRuntimeException("Received additional bytes, but this message is fully initialized! {}", this);
                    }
                }
            }
        }

        /**
         * Test for special messages that change the state of useOldHeaderFormat.
         */
        private void processMagicMessages() {
            if (this.messageId.shortValue() == SERIALIZATION_SCHEME_MESSAGE_ID) {
                //new format from here on at
                this.useOldHeaderFormat = false;
            }
            if (this.messageId.shortValue() == REQUEST_API_HANDSHAKE_MESSAGE_ID) {
                //new format from here on at
                this.useOldHeaderFormat = false;
            }
            if (this.messageId.shortValue() == START_API_HANDSHAKE_MESSAGE_ID) {
                //new format from here on at
                this.useOldHeaderFormat = false;
            }
            if (this.messageId.shortValue() == PROTO_SECURITY_PROVIDER_READY_MESSAGE_ID) {
                //new format from here on at
                this.useOldHeaderFormat = false;
            }
            if (this.messageId.shortValue() == LEGACY_SECURITY_PROVIDER_READY_MESSAGE_ID) {
                //old format from here on at
                this.useOldHeaderFormat = true;
            }
        }

        @Override
        public String toString() {
            return "MessageHeaderBuffer [messageId=" + messageId + ", payloadLength=" + payloadLength + ", nonce=" + Arrays.toString(nonce) + ", mac=" + Arrays.toString(mac) + ", options=" + options + ", useOldHeaderFormat=" + useOldHeaderFormat + ", useEncryptedHeaders=" + useEncryptedHeaders + "]";
        }

    }


    private enum MessageDirection {Sending, Received}

    // constructors
    public MessageConnection() {
        this.readBuffer = new MessageBuffer();
        this.packet = new MessageQueuePacket(this);
    }

    void setDiscardMessages(boolean discardMessages) {
        this.discardMessages = discardMessages;
    }

    public boolean isActive() {
        return enqueued;
    }

    public int getNumberPendingMessages() {
        return messageList.size();
    }

    /**
     * ClassMessages only register a type with the message factory and are never queued for
     * handlers.
     */
    void addMessage(MessageHeader messageHeader, ByteBuffer dataBuffer) {
        if (log.isTraceEnabled()) {
            log.trace("MessageConnection adding Message: {}, sessionInfo={}", messageHeader.getMessageId(), getSessionLoggingStr());
        }

        short messageId = messageHeader.getMessageId();
        // ClassMessage id
        if (messageId == -32669) {
            addClassMessage(messageHeader, dataBuffer);
        } else {

            MessageListItem item = new MessageListItem(messageHeader, dataBuffer);
            messageList.add(item);
            // currentSize counts queued payload bytes and is checked by hasRoom to stop reading
            // when too much data is waiting.
            currentSize += item.dataBuffer.remaining();
            enqueueMessages();
        }
    }

    /**
     * Only one packet per connection is in the queue at a time; messages that arrive while it is
     * being handled wait in messageList until messagesHandled calls this again.
     */
    private final void enqueueMessages() {
        if (!enqueued) {
            // The packet object is reused, so its previous messages are dropped before the new
            // batch is added.
            packet.messages.clear();
            if (!messageList.isEmpty()) {
                // Add the message to a small list of messages to process.
                for (MessageListItem item : messageList) {
                    try {
                        IMessage message = buildMessage(item.messageHeader, item.dataBuffer);
                        assert !(message instanceof ClassMessage);
                        packet.messages.add(message);
                    } catch (UnknownMessageTypeException e) {
                        // we should ignore received messages of unknown type from other servers,
                        // which were expected
                        if (anticipatedUnknownMessageIds.contains(e.getMessageId())) {
                            log.trace("Invalid message type from another server, which was expected for this id;"
                                    + " continuing - typeId={}, sessionInfo={}",
                                    item.messageHeader.getMessageId(), getSessionLoggingStr());
                            continue;
                        }
                        // don't throw, we don't want to disconnect unnecessarily
                        log.info("Invalid message type from another server; continuing - typeId={}, sessionInfo={}",
                                item.messageHeader.getMessageId(), getSessionLoggingStr());
                    }
                }
                // The whole list is cleared, including skipped messages, so none is built twice.
                messageList.clear();
                currentSize = 0; // Clear size information about this buffer.
                this.packet.enqueuedTime = System.currentTimeMillis(); // Set the queue time of the packet
                messageQueue.add(this.packet);
                enqueued = true;
                log.trace("enqueueMessages() enqueing/handling messages {}, sessionInfo={}",
                        packet.messages, getSessionLoggingStr());
            }
        }
    }

    private final void addClassMessage(MessageHeader header, ByteBuffer dataBuffer) {
        if (header.getMessageId() != -32669) {
            log.warn("Unable to add ClassMessage. MessageUid {} is not valid. " +
                    "Expected {}", header.getMessageId(), (short) -32669);
            return;
        }

        ClassMessage message = (ClassMessage) buildMessage(header, dataBuffer);
        Session session = message.getSession();
        IMessageFactory factory = session.getMessageFactory();
        long typeId = message.getTypeId();
        Class<?> type = message.getType();

        // Only the low 16 bits of the type id are used as the message id.
        short messageId = (short) typeId;

        if (type == null) {
            // Class not found. Remote says typeId is a user defined type. Check if we have this type available for use.
            if (anticipatedUnknownMessageIds.contains(messageId)) {
                log.trace("SessionInfo: {} Unable to load dynamic class for typeId {},"
                        + " which was expected for this id; continuing", getSessionLoggingStr(), messageId);
            } else {
                log.warn("SessionInfo: {} Unable to load dynamic class for typeId {}", getSessionLoggingStr(), messageId);
            }

        } else {
            factory.addType(messageId, type);
        }
    }

    /**
     * Returns a fully constructed message (decrypted, nonce verified, uncompressed, etc).
     *
     * @param dataBuffer - Assumes this buffer is flipped.
     * @return - IMessage representatve of this header and data buffer.
     */
    private final IMessage buildMessage(MessageHeader messageHeader, ByteBuffer dataBuffer) {
        try {

            // array() returns the full backing array, which is the payload exactly because the
            // buffer was allocated with the payload length.
            byte[] messageData = dataBuffer.array();
            log.trace("MessageConnection.buildMessage: {}, sessionInfo={}", messageHeader, getSessionLoggingStr());
            IMessage message = session.getMessageFactory().newInstance(messageHeader.getMessageId());
            if (message == null) {
                throw new UnknownMessageTypeException(messageHeader.getMessageId(),
                        "buildMessage(): Unknown messageId={}, sessionInfo={}, " +
                                "dataBuffer={}", messageHeader.getMessageId(),
                        getSessionLoggingStr(), dataBuffer);
            }
            message.setSession(session);

            if (!messageHeader.isUsingOldHeaderFormat()) {
                //Check nonce
                if (messageHeader.getNonceOption()) {
                    if (!(session.getReceivingNonceManager().isValid(messageHeader.getNonce()))) {
                        throw new DebugRuntimeException("buildMessage(): Disconnect! Message contained an invalid nonce.");
                    }
                    session.getReceivingNonceManager().setNonce(messageHeader.getNonce());
                }

                //Validate MAC
                if (messageHeader.getMACOption()) {
                    // The MAC is checked over the wire bytes, before decryption and decompression.
                    if (!(HashUtility.validateMAC(session.getServerWriteMacSecret(), messageData, messageHeader.getMAC()))) {
                        throw new DebugRuntimeException("buildMessage(): Disconnect! The MAC was not valid for the message sent.");
                    }
                }
            }

            // When the message needs decryption but there is no security provider, the data is
            // passed on as received.
            if (messageHeader.getEncryptionOption() || MessageHeader.encryptionOptionLegacy(message)) {
                if (securityProvider == null) {
                    // messages from CPD don't have encryption option set, neither do the tests so leave the warning
                    log.warn("Message was sent with encryption but we have no SecurityProvider. " +
                                    "This is normal for communication with CPD. header={}, msgType={}",
                            messageHeader, message.getClass());
                } else {
                    messageData = securityProvider.decrypt(session, messageData);
                }
            }

            // Decompress the message data, if necessary
            if (messageHeader.getCompressionOption() && message instanceof ProtoWrapper) {
                try {
                    messageData = CompressUtility.decompressGzip(messageData);
                } catch (CompressionIOException ex) {
                    throw new DebugRuntimeException("Unable to decompress message.");
                }
            }

            message.fromBytes(messageData);
            
            //we have an authRulesRequest and must resolve the message content to be a CPC authRulesRequest
            if (messageHeader.getMessageId() == AUTH_RULES_REQUEST_MSG_ID) {
                AuthorityMessages.AuthRulesRequest authRulesRequest = (AuthorityMessages.AuthRulesRequest) ((ProtoWrapper) message).getMessage();       
                Map<Integer, UnknownFieldSet.Field> messageUnknownFields = authRulesRequest.getUnknownFields().asMap();
                if (!messageUnknownFields.isEmpty()) {
                    Message defaultInstance =
                            ProtoFactory.getDefaultInstanceForUid(CPC_AUTH_RULES_REQUEST_MSG_ID);
                    ProtoWrapper cpcAuthRulesWrapper = ProtoFactory.wrapMessage(defaultInstance);
                    cpcAuthRulesWrapper.fromBytes(messageData);
                    cpcAuthRulesWrapper.setSession(session);
                    return cpcAuthRulesWrapper;
                }
            //we have an authRulesResponse and must  resolve the message content to be a CPC authRulesResponse
            } else if (messageHeader.getMessageId() == AUTH_RULES_RESPONSE_MSG_ID) {
                AuthorityMessages.AuthRulesResponse authRulesResponse = (AuthorityMessages.AuthRulesResponse) ((ProtoWrapper) message).getMessage();
                final Map<Integer, UnknownFieldSet.Field> unknownFieldSet = authRulesResponse.getUnknownFields().asMap();
                // Only the presence of field 15 triggers the CPC response type; the message
                // context is copied so the reply goes back to the right place.
                if (unknownFieldSet.containsKey(Integer.valueOf(15))) {
                    Message defaultInstance =
                            ProtoFactory.getDefaultInstanceForUid(CPC_AUTH_RULES_RESPONSE_MSG_ID);
                    ResponseProtoWrapper cpcAuthRulesWrapper = (ResponseProtoWrapper) ProtoFactory.wrapMessage(defaultInstance);
                    cpcAuthRulesWrapper.setSession(session);
                    cpcAuthRulesWrapper.fromBytes(messageData);
                    cpcAuthRulesWrapper.cloneMessageContext((ResponseProtoWrapper) message);
                    return cpcAuthRulesWrapper;
                }
            }
            
            log.trace("buildMessage() message built - messageId={},"
                            + " sessionInfo={}, message={}",
                    messageHeader.getMessageId(), getSessionLoggingStr(), message);
            return message;
        } catch (UnknownMessageTypeException e) {
            throw e;
        } catch (Exception e) {
            log.warn("Error building message: {}", e.getMessage());
            throw new DebugRuntimeException("buildMessage(): Disconnect! Exception! " +
                    "messageId={}, sessionInfo={}, " +
                    "dataBuffer={}, header={}", messageHeader.getMessageId(),
                    getSessionLoggingStr(), dataBuffer, messageHeader, e);
        }
    }

    private final void notifyMessageType(IMessage message, boolean discardable) throws MessagingClosed,
            MessageException {
        IMessageFactory factory = session.getMessageFactory();

        short remoteId = (short) message.getRemoteId();
        // The ClassMessage is sent before the type is recorded locally, so a failed send leaves it
        // unrecorded and it is sent again next time.
        if (!factory.hasType(remoteId)) {
            Class<?> type = message.getClass();

            sendMessage(new ClassMessage(remoteId, type), discardable);
            factory.addType(remoteId, type);
        }
    }

    private boolean isMessageKnown(MessageHeader header) {
        return (this.getSession().getMessageFactory().hasType(header.getMessageId()));
    }

    private static final int readIntoBuffer(ReadableByteChannel in, ByteBuffer buffer) throws IOException {
        int bytesRead = in.read(buffer);
        if (bytesRead == -1) {
            throw new IOException("End-of-stream - in=" + in);
        }
        return bytesRead;
    }

    /**
     * An empty list always allows reading, so one message larger than maxBufferSize cannot stop
     * the connection.
     */
    private final boolean hasRoom() {
        return messageList.isEmpty() || currentSize < maxBufferSize;
    }

    /**
     * Called after the queued packet is handled: it queues any messages that arrived meanwhile and
     * turns reading back on, which hasRoom may have turned off.
     */
    void messagesHandled() {
        synchronized (readMonitor) {
            enqueued = false;
            enqueueMessages();
            getContext().addReadInterest();
        }
    }

    final void setMessageQueue(MessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    void setInboundMessageBufferSize(int sizeInBytes) {
        this.maxBufferSize = sizeInBytes;
    }

    /**
     * @return the session
     */
    public final Session getSession() {
        return session;
    }

    /**
     * Returns null when compression is off or does not make the data smaller, e.g. 100 bytes that
     * gzip to 120; the caller then clears the compression flag.
     */
    private byte[] compressMessage(MessageHeader header, byte[] msgBytes) throws CompressionIOException {
        if (!header.getCompressionOption()) {
            return null;
        }

        byte[] compressedBytes = CompressUtility.compressGzip(msgBytes);
        if (msgBytes.length <= compressedBytes.length) {
            return null;
        }

        //compression was successful
        return compressedBytes;
    }

    /**
     * Priority Messages are sent before all other messages in the SendBufferQueue.
     */
    public void sendMessage(IMessage message) throws MessagingClosed, MessageException,
            MessageDiscardedException {
        // A connection set to discard makes every message discardable, not only
        // IDiscardableMessage ones.
        boolean discardable = discardMessages || message instanceof IDiscardableMessage;
        sendMessage(message, discardable);
    }

    private void sendMessage(IMessage message, boolean discardable) throws MessagingClosed,
            MessageException, MessageDiscardedException {
        // Only legacy class-based messages need their type announced to the peer first.
        if (!(message instanceof ProtoWrapper) && !(message instanceof ClassMessage)) {
            notifyMessageType(message, discardable);
        }

        //prepare header for later use
        MessageHeader header = initMessageHeader(message);

        try {
            DataBuffer messageData;
            if (message instanceof ISharedMemoryMessage) {
                // Shared memory buffers are sent as they are, so they cannot be compressed or
                // encrypted.
                Preconditions.checkArgument(!header.getEncryptionOption(), "Cannot encrypt shared memory messages");
                ISharedMemoryMessage sharedMemMsg = (ISharedMemoryMessage) message;
                sharedMemMsg.prepare();
                SharedMemoryBuffer sharedMemoryBuffer = sharedMemMsg.getSharedMemoryBuffer();
                sharedMemoryBuffer.reset();
                messageData = sharedMemoryBuffer;
            } else {
                byte[] originalBytes = message.toBytes();
                byte[] compressedBytes = compressMessage(header, originalBytes);
                byte[] bytesToSend;

                // The compression bit is set to match the bytes sent, so the peer never tries to
                // decompress plain data.
                if (compressedBytes == null) {
                    //send uncompressed payload
                    bytesToSend = originalBytes;
                    header.setCompressionOption(false);
                } else {
                    //send compressed payload
                    bytesToSend = compressedBytes;
                    header.setCompressionOption(true);
                }

                // Encryption comes after compression, the reverse of buildMessage, which decrypts
                // first and then decompresses.
                if (header.getEncryptionOption()) {
                    bytesToSend = securityProvider.encrypt(session, bytesToSend);
                }

                if (bytesToSend == null) {
                    bytesToSend = EMPTY;
                }

                // the header stuff below uses a data buffer and since the toBytes returns a buffer we
                // wrap the byte array in a datatbuffer.
                messageData = new DataBuffer(ByteBuffer.wrap(bytesToSend));
            }

            //Set the message length in the header
            header.setLength(messageData.getBuffer().remaining());
            // Sent lengths are checked against the same maximum as received ones, after
            // compression and encryption.
            validateMessageLength(MessageDirection.Sending, header, null);

            boolean priority;
            if (message instanceof ProtoWrapper) {
                priority = ((ProtoWrapper) message).getHighPriority();
            } else {
                //legacy messages don't currently support priority, so only honor this
                //type marker.
                priority = message instanceof IPriorityMessage;
            }

            // All data that belongs to this message uses the messageData object here.
            // The dataList, also created below, also uses the messageData object.
            // Since the MessageHeader (header) has a flag (useOldHeaderFormat) that determines
            // what is placed into MessageHeaderBuffer the MessageDataBufferList (dataList) must be
            // used to build the headerBuffer after the mutable parts of the header have been set.
            DataBufferList dataList = prepareDataBuffer(message, header, messageData, priority, discardable);
            
            try {
                //This will buffer and/or push the byte[] payload down to the SendBufferQueue.
                super.write(dataList);

                // security provider finished: headers are encrypted from here on
                if (header.getMessageId() == SECURITY_PROVIDER_FINISHED_MSG_ID &&
                        session.getMessageProvider().isSecurityEnabled()) {
                    //make sure they msg sent is the one that actually went into the buffer
                    session.setHasEncryptedHeaders(true);
                }
            } catch (SendBufferQueue.DiscardedException e) {
                // message discarded (for non critical ones)
                throw new MessageDiscardedException(messageData.getBuffer().remaining());
            } catch (SendBufferQueue.EnqueueTimeoutException te){
                // we have exceeded the write buffer limits, which indicated
                // a stuck messaging connection. Shutdown instead to allow it to reconnect.
                throw new MessagingClosed(te);
            }

            log.trace("sendMessage() message={}, messageId={}, dataLength={}," +
                            " priority={}, dataList={}",
                    message, message.getRemoteId(), messageData.getBuffer().remaining(),
                    priority, dataList);


        } catch (DisconnectedException e) {
            log.warn("MessageConnection caught. sessionInfo={}, {}", getSessionLoggingStr(), e.toString());
            throw new MessagingClosed();

        } catch (MessageDiscardedException e) {
            // sendBufferQueue discarded message - rethrow so connection remains usable.
            throw e;

        } catch (MessagingClosed e) {
            // stuck connection - rethrow so callers close and reconnect.
            throw e;

        } catch (Exception e) {
            throw new MessageException("Exception writing message=" + message +
                    ", e=" + e + ", " + this, e);
        }
    }

    /**
     * Initializes the header object.
     */
    private MessageHeader initMessageHeader(IMessage message) {
        MessageHeader header;
        //typecast the message
        if (message instanceof ProtoWrapper) {
            ProtoWrapper wrapper = (ProtoWrapper) message;
            header = MessageHeader.forMessage(wrapper.getMessage());

            // The CPC auth rules response is sent under the auth rules response id.
            if (wrapper.getMessage() instanceof LegacyMessages.CPCAuthRulesResponseMessage) {
                // The CPC response is sent under the standard auth rules response id, which the
                // receiver turns back into the CPC type.
                header.setMessageIdUnsafe((short) 0x0F);
            }

        } else {
            header = MessageHeader.forMessage(message, session.isUsingProtoMoverHeaders());
        }

        //No security provider means no message encryption.
        if (securityProvider == null) {
            // The encryption bit is cleared here, so sendMessage never calls a null provider.
            header.setEncryptionOption(false);
        }

        //If we should encrypt the header, make it so!
        header.setEncryptHeader(session.hasEncryptedHeaders());

        if (log.isTraceEnabled()) {
            log.trace("Initialized Prelim Header: {}, sessionInfo={}", header, getSessionLoggingStr());
        }

        return header;
    }

    /**
     * Initialize the data buffers that are prepared for this message.
     */
    private DataBufferList prepareDataBuffer(IMessage message, MessageHeader header, DataBuffer messageData, boolean priority, boolean discardable) {
        // 6 bytes for the old format (2-byte id, 4-byte length), 16 for the new; an encrypted
        // header must fit in the same size.
        int headerLength = (header.isUsingOldHeaderFormat()) ? 6 : 16;
        DataBuffer[] data = new DataBuffer[2];
        //THIS IS THE PLACEHOLDER FOR THE HEADER BUFFER ONLY. The actual header buffer is
        // not prepared until the header has been finalized in completeHeaderBuffer. It  is NOT SAFE to
        // populate the header buffer before completeHeaderBuffer is invoked as that method
        // will attempt to use the 0-index of the header buffer to populate header values in.  If this
        // wasn't a place holder, new data would have already been put into 0 by this code, which causes
        // bad sadness all around.
        data[0] = new DataBuffer(ByteBuffer.allocate(headerLength));
        data[1] = messageData;
        return new MessageDataBufferList(data, header, priority, discardable);
    }

    private void completeHeaderBuffer(MessageDataBufferList bufferList) {
        MessageHeader header = bufferList.getHeader();

        // Only finalize/process the header once.
        if (bufferList.isHeaderBufferComplete()) {
            return;
        }

        // Since we know the message data is populated in the buffer list (as  long as the buffer list was properly
        // initialized), we can ask for it with confidence.
        DataBuffer headerBuffer = bufferList.array()[0];
        DataBuffer msgBuffer = bufferList.array()[1];

        //if the header wasn't initialized from the buffer, then populate the header from the Message object
        if (!header.isInitialized()) {
            if (header.isUsingOldHeaderFormat()) {
                throw new DebugRuntimeException("Unexpected state of headerbuffer, " +
                        "using legacy format, should have been initialized at this point {}",
                        header);
            }

            //Set nonce (if needed)
            if (header.getNonceOption()) {
                // The nonce is taken only when the header is finished for sending, so nonces go
                // out in the order messages are sent.
                header.setNonce(session.getSendingNonceManager().next());
            }

            //set Mac (if needed)
            if (header.getMACOption()) {

                // The MAC covers the final payload bytes after compression and encryption,
                // matching the check in buildMessage.
                byte[] msgBytes = new byte[msgBuffer.getBuffer().remaining()];
                //mark the msgBuffer and grab a copy of data from the message buffer then reset.
                msgBuffer.getBuffer().mark();
                msgBuffer.getBuffer().get(msgBytes);
                msgBuffer.getBuffer().reset();

                header.setMAC(HashUtility.generateMAC(session.getClientWriteMacSecret(), msgBytes));
            }
        }

        // put the data into the buffer and prepare the buffer for use (flip()).
        try {
            //Grab the header bytes, which are safe now that the header fields have been set.
            byte[] headerBytes = header.toBytes();

            if (log.isTraceEnabled()) {
                log.trace("Initialized Final Header: {}, sessionInfo={}", header, getSessionLoggingStr());
            }

            // Encrypt the header if necessary.
            if (header.encryptHeader()) {
                headerBytes = securityProvider.encrypt(session.getHeaderCipherPair(), headerBytes);
            }

            // This put is 100% okay because the MessageDataBufferList initialized a blank buffer into this
            // first slot.  This was done in prepareDataBuffer.
            headerBuffer.getBuffer().put(headerBytes);

            // All done writing, safe to prepare the buffer for reading.
            headerBuffer.getBuffer().flip();

            // Signal this packet that it is ready for transit.
            bufferList.setHeaderBufferComplete(true);
        } catch (MessageHeader.HeaderNotInitialized e) {
            throw new DebugRuntimeException("Unexpected state of headerbuffer, " +
                    "should have been initialized at this point {}",
                    header);
        }catch (Exception e){
            throw new DebugRuntimeException("Exception while completing MessageHeader buffer:",e);
        }
    }

    /**
     * This protected method is invoked only from the SendBufferQueue as the data is about to be consumed for transit to
     * per.
     *
     * @return - The list of byte oriented data objects that need to be consumed as part of this packet.
     */
    @Override
    public DataBufferList getDataBufferList() throws IOException {

        //Write the header data to the first buffer element in the list.
        MessageDataBufferList buffer = null;
        try {
            // Lists that are not MessageDataBufferList are returned as they are, with no header
            // filled in.
            buffer = (MessageDataBufferList) super.getDataBufferList();
        } catch (Exception ex) {
            //in some cases we want total type control over the messages so we just pass the databuffer
            // around unchanged.
            return super.getDataBufferList();
        }
        if (buffer != null) {
            completeHeaderBuffer(buffer);
        }


        return buffer;
    }

    /**
     * @param session the session to set
     */
    public final void setSession(Session session) {
        this.session = session;
        securityProvider = session.getMessageProvider().getSecurityProvider();
    }

    @Override
    public void close() {
        super.close();
        synchronized (readMonitor) {
            this.messageList.clear();
            currentSize = 0;
        }
    }

    @Override
    public boolean isClosed() {
        return super.isClosed();
    }

    @Override
    public int read() throws IOException {
        synchronized (readMonitor){
            int bytesRead = 0;
            // When the list is full, read interest is removed; messagesHandled turns it back on.
            if (hasRoom()) {
                ReadableByteChannel in = getContext().getChannel();
                if (in == null) {
                    throw new IOException(getContext() + " read() Channel is NULL, closed");
                }
                bytesRead = readBuffer.read(in, this.session);
            } else {
                getContext().removeReadInterest();
            }

            if (bytesRead == -1) {
                throw new IOException(getContext() + " read() Remote socket closed");
            }

            return bytesRead;
        }
    }

    private String getSessionLoggingStr() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("Session[ ");
        if (session == null) {
            sb.append("null");
        } else {
            RemotePeer remotePeer = session.getRemotePeer();
            if (remotePeer == null) {
                sb.append("sessionId=");
                sb.append(session.getSessionId());
                sb.append(", isDirect=");
                sb.append(session.isDirect());
                sb.append(", remoteIdentity=");
                sb.append(session.getRemoteIdentity());
            } else {
                sb.append(remotePeer);
            }
        }
        sb.append("]");
        return sb.toString();
    }

    // max message size enforcement.
    private void validateMessageLength(final MessageDirection direction, final MessageHeader messageHeader,
            MessageHeaderBuffer headerBuffer) {
        // Negative lengths are rejected too, since a 32-bit length read off the wire can be
        // negative.
        if (messageHeader.getLength() > maxMessageSize) {
            throw new DebugRuntimeException("{} Invalid message size! - maxMessageSize={}, dataLength={}",
                    direction, maxMessageSize, messageHeader.getLength());
        } else if (messageHeader.getLength() < 0) {
            throw new DebugRuntimeException("{} Invalid message size!, dataLength={}", direction,
                    messageHeader.getLength());
        }

        // Messages over 2 MiB are allowed but logged.
        if (messageHeader.getLength() > LARGE_MESSAGE_SIZE) {
            log.info("{} very large message - dataLength={}, {}, {}, sessionInfo={}",
                    direction,
                    messageHeader.getLength(),
                    messageHeader,
                    headerBuffer,
                    getSessionLoggingStr());
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MessageConnection[ sessionInfo=");
        sb.append(getSessionLoggingStr());
        sb.append(", readBuffer=").append(readBuffer);
        sb.append(", maxBufferSize = ").append(maxBufferSize);
        sb.append(", currentSize = ").append(currentSize);
        sb.append(", enqueued = ").append(isActive());
        sb.append(", #items = ").append(messageList.size());
        sb.append(", ");
        sb.append(super.toString());
        sb.append("]");
        return sb.toString();
    }


    /*
     * Constants for implementing encrypted headers in the authentication sequence.
     */
    @VisibleForTesting
    static final short SERIALIZATION_SCHEME_MESSAGE_ID = 4009;
    @VisibleForTesting
    static final short REQUEST_API_HANDSHAKE_MESSAGE_ID = 24669;
    @VisibleForTesting
    static final short START_API_HANDSHAKE_MESSAGE_ID = 0x60C2;
    @VisibleForTesting
    static final short PROTO_SECURITY_PROVIDER_READY_MESSAGE_ID = 4003;
    @VisibleForTesting
    static final short SECURITY_PROVIDER_FINISHED_MSG_ID = 4008;

    @VisibleForTesting
    static final short LEGACY_SECURITY_PROVIDER_READY_MESSAGE_ID = -18782;

    //this message id intercept was added here to make a CPCAuthRules Request
    // as originally identified when the security version was made.
    static final short AUTH_RULES_REQUEST_MSG_ID = (short) 0x0E;
    //this message id intercept was added here to make a CPCAuthRules Response
    // EVEN as the CPC authRulesResponse and cast "authRulesLoadResponse" now have the same UID.
    public static final short AUTH_RULES_RESPONSE_MSG_ID = (short) 0x0F;
    //cpc_authRules_request
    static final short CPC_AUTH_RULES_REQUEST_MSG_ID = (short) 0x0E61;
    //cpc authRules Response message
    static final short CPC_AUTH_RULES_RESPONSE_MSG_ID = (short) 0x0C62;

}
