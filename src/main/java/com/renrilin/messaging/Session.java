/*
 * Holds the per-connection state of one messaging session: role, locations, cipher and MAC
 * material, nonce managers, a concurrent attribute map and a table of message receivers keyed by
 * message class. receiveMessage finds a receiver through findReceiver, a per-class cache in front
 * of a backward scan of registered pairs, and retries with the legacy form of a proto-wrapped
 * message. sendMessage converts between legacy and proto-wrapped forms by the proto-header flag
 * before handing off to the IMessageSender. close runs once, notifies the provider, closes the
 * sender and drops authentication and all receivers; afterwards setMessageReceiver adds nothing.
 */
package com.renrilin.messaging;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.messaging.security.PeerEntity;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.Message;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class Session {

    private static final Logger log = LoggerFactory.getLogger(Session.class);
    /**
     * Minimum gap in milliseconds between two discard summaries logged by trackDiscarded; discards
     * inside the gap only increase the counters.
     */
    private static final long DISCARDED_LOG_INTERVAL = 60000L;

    /**
     * Sentinel stored in cachedReceivers for a type that has no receiver, because
     * ConcurrentHashMap cannot hold null values; findReceiver maps it back to null before
     * returning.
     */
    protected static final IMessageReceiver NULL_RECEIVER_OBJECT = new IMessageReceiver() {

        @Override
        public void receiveMessage(IMessage message) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * False by default, so a new session reports itself as the initiator until setIsAcceptor(true)
     * is called.
     */
    private boolean isAcceptor = false;
    private final long sessionId;
    private final long startedTime;

    /**
     * A pair of message type and receiver maintains the relationship of which type of message received by which receiver.
     * 
     **/
    private class Pair {
        final Class<?> type;
        final IMessageReceiver receiver;

        Pair(Class<?> type, IMessageReceiver receiver) {
            this.type = type;
            this.receiver = receiver;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("Pair [receiver=");
            builder.append(receiver);
            builder.append(", type=");
            builder.append(type);
            builder.append("]");
            return builder.toString();
        }

    };

    /**
     * Registered type/receiver pairs. setMessageReceiver inserts each new type before the first
     * registered subtype of it, so findReceiverHelper's backward scan reaches a subtype before its
     * supertype. Writes happen while holding this list's monitor.
     */
    private final List<Pair> messageTypes = new CopyOnWriteArrayList<Pair>();
    /**
     * Per concrete message class, the receiver found by the last scan or NULL_RECEIVER_OBJECT for
     * none; entries are dropped when a type that can handle them is registered, and all are
     * cleared on close.
     */
    private final Map<Class<?>, IMessageReceiver> cachedReceivers = new ConcurrentHashMap<Class<?>, IMessageReceiver>();

    /**
     * Attribute map for callers; also holds MessageContext entries keyed by Long request id and
     * the remote peer under the REMOTE_PEER key. As a ConcurrentHashMap it rejects null keys and
     * null values.
     */
    private final Map<Object, Object> container = new ConcurrentHashMap<Object, Object>();

    private IMessageFactory messageFactory;

    private ISessionListener listener;

    private final IMessageSender sender;

    private IMessageProvider messageProvider;

    private Location localLocation;

    private Location remoteLocation;

    /**
     * Flipped once by close through compareAndSet; setMessageReceiver reads it while holding the
     * messageTypes lock.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    private Exception startException;

    private boolean direct;

    private ICipherPair cipherPair;

    private ICipherPair headerCipherPair;

	// ProtoMover related settings.
    private boolean usingProtoMoverHeaders = false;
    /**
     * Recorded by its setter and reported by toString next to usingProtoMoverHeaders.
     */
    private boolean hasEncryptedHeaders = false;

    /**
     * Reset to false by close.
     */
    private boolean blacklisted;

    /**
     * One nonce manager per direction, created in the constructor and never reassigned.
     */
    private NonceManager sendingNonceManager;
    private NonceManager receivingNonceManager;

    /**
     * Each secret is exactly 16 bytes once set, because the setters reject anything else; the
     * array reference is stored as given.
     */
    private byte[] clientWriteMacSecret;
    private byte[] serverWriteMacSecret;

    /**
     * Lifetime discard totals, plus counters since the last logged summary that trackDiscarded
     * resets after each log; lastDiscardedLogTz starts at 0, so the first discard is logged.
     */
    private int discardedCount;
    private long discardedBytes;
    private long lastDiscardedLogTz;
    private int discardedCountSinceLastLog;
    private long discardedBytesSinceLastLog;

    /**
     * Null means no override, and isSiteLocal then derives the answer from remoteLocation.
     */
    private Boolean siteLocal;

    /**
     * Starts as PeerEntity.DEFAULT_IDENTITY and setRemoteIdentity refuses null, so it is never
     * null.
     */
    private PeerEntity remoteIdentity;
    /**
     * Set by completedAuthentication and reset to false only by unauthenticate during close.
     */
    private AtomicBoolean completedAuthentication = new AtomicBoolean(false);

    /**
     * Each session gets a fresh id from UniqueId and records its start time; with this constructor
     * the listener stays null.
     */
    public Session(final IMessageSender sender) {
        this.sendingNonceManager = NonceManager.CreateNonceManager();
        this.receivingNonceManager = NonceManager.CreateNonceManager();
        this.sessionId = UniqueId.generateId();
        this.sender = sender;
        startedTime = Time.getNowInMillis();
        this.remoteIdentity = PeerEntity.DEFAULT_IDENTITY;
    }

    /**
     * Create a session with a session listener.
     * 
     * @param sender The MessageSender for writing messages to the connection.
     * @param listener The listener for this session.
     */
    public Session(final IMessageSender sender, final ISessionListener listener) {
        this(sender);
        this.listener = listener;
    }

    // Session info
    public long getStartedTime() {
        return startedTime;
    }

    public IMessageFactory getMessageFactory() {
        return messageFactory;
    }

    public void setMessageFactory(final IMessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public IMessageProvider getMessageProvider() {
        return messageProvider;
    }

    public void setMessageProvider(final IMessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    public void setIsAcceptor(final boolean isAcceptor) {
        this.isAcceptor = isAcceptor;
    }

    public boolean isAcceptor() {
        return isAcceptor;
    }

    public boolean isInitiator() {
        return !isAcceptor;
    }

    public ISessionListener getSessionListener() {
        return listener;
    }

    public IMessageSender getMessageSender() {
        return sender;
    }

    // Message receivers
    public void setMessageReceiver(final IMessageReceiver receiver, final Class<?> messageType) {
        // Refuses to replace a different receiver already registered for the exact same type.
        setMessageReceiver(receiver, messageType, false);
    }

    @VisibleForTesting
    public void setMessageReceiver(final IMessageReceiver receiver, final Class<?> messageType,
            final boolean overwriteMessageReceivers) {
        Preconditions.checkNotNull(receiver);
        // Only IMessage subtypes and protobuf Message subtypes may be registered, since lookups
        // use the message class or, for a ProtoWrapper, its inner protobuf class.
        if (!IMessage.class.isAssignableFrom(messageType)
                && !Message.class.isAssignableFrom(messageType)) {
            throw new ClassCastException("Attempt to set a receiver for a non-message type: " + messageType);
        }

        // Finds the first pair whose type is messageType or a subtype of it; i ends at that index,
        // or at the list size when nothing matches, which is where a new pair is inserted.
        int i = 0;
        Class<?> foundType = null;
        IMessageReceiver foundReceiver = null;
        for (final Pair pair : messageTypes) {
            if (messageType.isAssignableFrom(pair.type)) {
                foundType = pair.type;
                foundReceiver = pair.receiver;
                break;
            }

            ++i;
        }

        synchronized (messageTypes) {
            // get the lock so we don't add receivers as we're closing down
            if (closed.get()) {
                log.debug("Session closed while adding new receivers {}", this);
                return;
            }

            final Pair newPair = new Pair(messageType, receiver);
            // Same exact type: re-registering the same receiver instance, or passing
            // overwriteMessageReceivers, replaces the pair in place; any other receiver raises
            // DuplicateMessageReceiverException.
            if (foundType != null && foundType.equals(messageType)) {
                if ((foundReceiver != null && foundReceiver == receiver) || overwriteMessageReceivers) {
                    log.debug("Overwriting an existing message receiver! currentReceiver={}, newReceiver={}, messageType={}",
                            new Object[] { foundReceiver, receiver, messageType });
                    // Replace the old one with a matching method
                    messageTypes.set(i, newPair);
                } else {
                    throw new DuplicateMessageReceiverException(
                            "Attempting to overwrite an existing message receiver, " + "currentReceiver={}, "
                                    + "newReceiver={}, messageType={}", foundReceiver, receiver, messageType);
                }
            } else {
                // Example: with [A] registered and A extending B, registering B matches A at i=0,
                // is not equal, and goes in at 0 to give [B, A]; a backward scan for A hits A
                // first, while another subclass of B falls through to B.
                messageTypes.add(i, newPair);
            }
        }

        // Drops cached lookups, cached misses included, for every class the new type can handle,
        // so the next findReceiver rescans. A closed session returns earlier and skips this.
        clearCachedReceiversForType(messageType);
    }

    /**
     * Iterates through the entire set of cached receivers, removing any that can handle the new message type.
     * 
     * @param newMessageType the newly added message type
     */
    private void clearCachedReceiversForType(final Class<?> newMessageType) {
        // Removing entries while iterating is allowed on a ConcurrentHashMap key set, whose
        // iteration is weakly consistent.
        for (final Class<?> msgType : cachedReceivers.keySet()) {
            if (newMessageType.isAssignableFrom(msgType)) {
                cachedReceivers.remove(msgType);
            }
        }
    }

    // ID
    public long getSessionId() {
        return sessionId;
    }

    // Status
    public long getLastActivityTime() {
        // Whichever of the sender's last read and last write times is later.
        return Math.max(getLastReadTime(), getLastWriteTime());
    }

    public final long getLastReadTime() {
        return sender.getLastReadTime();
    }

    public final long getLastWriteTime() {
        return sender.getLastWriteTime();
    }

    /**
     * @return true if the message sender of this session is active, otherwise false.
     */
    public boolean isActive() {
        return sender.isActive();
    }

    // Messages
    // incoming messages
    public void receiveMessage(IMessage message) {
        // First lookup uses the message class, or the inner protobuf class for a ProtoWrapper; a
        // hit is logged and delivered at once.
        IMessageReceiver receiver = findReceiver(message);
        if (receiver != null) {
            MessageLogger.recv(message);
            receiver.receiveMessage(message);
            return;
        }
        // No receiver for the proto form: if ProtoFactory has a legacy equivalent the lookup is
        // retried with the converted message, otherwise the retry repeats on the same message and
        // hits the cached miss.
        if (message instanceof ProtoWrapper && ProtoFactory.hasLegacyEquivalent(((ProtoWrapper) message))) {
            message = ProtoFactory.convertToLegacy((ProtoWrapper) message);
        }

        receiver = findReceiver(message);
        if (receiver != null) {
            MessageLogger.recv(message);
            receiver.receiveMessage(message);
        } else {
            // An unhandled message is only logged; no exception reaches the caller.
            logNoReceiver(message);
        }
    }

    private void logNoReceiver(final IMessage msg) {
        final StringBuilder sb = new StringBuilder("**** No receiver assigned for message type ");
        if (msg instanceof ProtoWrapper) {
            sb.append(((ProtoWrapper) msg).getMessage().getClass());
        } else {
            sb.append(msg.getClass());
        }

        // A session that has not completed authentication is tagged as DMZ in the warning.
        final boolean dmz = !hasCompletedAuthentication();
        if (dmz) {
            sb.append(" [DMZ session]");
        }
        final RemotePeer remote = getRemotePeer();
        if (remote != null) {
            sb.append(", remoteGuid=").append(remote.getGuid());
        }
        sb.append(", ").append(this);
        log.warn(sb.toString());
    }

    // outgoing messages
    public void sendMessage(IMessage message) throws MessageException {
        // try and send
        try {
            // The session is attached before any conversion and set again on whatever ProtoFactory
            // returns.
            message.setSession(this);
			if (isUsingProtoMoverHeaders() 
					&& !(message instanceof ProtoWrapper) 
						&& message instanceof IProtobufSerializable) {
				/*
				 * Some of our legacy messages have ProtoBuf equivalents. If
				 * this Session is trying to send this type of message, it needs
				 * to send it as a ProtoWrapper so our new protocol methods can
				 * handle it.
				 */
				IProtobufSerializable pbsm = (IProtobufSerializable) message;
				// With proto headers on, a legacy message that can serialize to protobuf is
				// swapped for its proto equivalent when one exists; otherwise the legacy message
				// goes out unchanged.
				if (ProtoFactory.hasProtoEquivalent(pbsm)) {
					message = ProtoFactory.convertToProtoMessage(pbsm);
					message.setSession(this);
				} else {
					if (log.isTraceEnabled())
						log.trace("Session tried to convert '{}' to proto, but could not find a proto equivalent. Sending the legacy message.", message.getClass().getCanonicalName());
				}
			} 
			// With proto headers off, a ProtoWrapper must become legacy; without an equivalent the
			// send fails with MessageException before anything reaches the sender.
			if (!isUsingProtoMoverHeaders() && message instanceof ProtoWrapper) {
				/*
				 * Session isn't using Proto headers. We need to send messages
				 * converted back to their legacy equivalent if we have one, so
				 * it won't break functionality.
				 */
                if (!ProtoFactory.hasLegacyEquivalent((ProtoWrapper) message)) {
                    throw new MessageException("Could not send Proto wrapped message " + message.getClass().getCanonicalName() + ". Session requires legacy messages, and ProtoFactory could not find a legacy equivalent. Check the type conversion map in ProtoFactory.");
				}
                message = ProtoFactory.convertToLegacy((ProtoWrapper) message);
			}

            MessageLogger.send(message);
            sender.sendMessage(message);
        } catch (MessagingClosed e) {
            // A closed sender closes this session too, and the exception is still rethrown to the
            // caller.
            log.debug("MessageSender is closed.  Closing session={}", this);
            close();
            throw e;
        } catch (MessageDiscardedException e) {
            // Discards are counted but swallowed, so sendMessage returns normally for a discarded
            // message.
            log.trace("MESSAGE DISCARDED: {}: {}", message.getClass(), this);
            trackDiscarded(message, e.getLength());
        }
    }

    private void trackDiscarded(final IMessage message, final int length) {
        // NB: these aren't currently thread safe
        ++discardedCount;
        discardedBytes += length;
        ++discardedCountSinceLastLog;
        discardedBytesSinceLastLog += length;

        final long now = System.currentTimeMillis();
        // Example: a discard at t=100000 logs and resets; one at 130000 only counts; one at 160001
        // is more than 60000 ms after the last log, so it logs numDiscarded=2 with the bytes of
        // both.
        if (now - lastDiscardedLogTz > DISCARDED_LOG_INTERVAL) {
            log.warn(
                    "MESSAGE DISCARDED: numDiscarded={}, bytesDiscarded={}, lastDiscardedLogTz={}, "
                            + "totalNumDiscarded={}, totalBytesDiscarded={}, {}: {}", new Object[] { discardedCountSinceLastLog,
                            discardedBytesSinceLastLog, lastDiscardedLogTz, discardedCount, discardedBytes, message.getClass(),
                            this });
            lastDiscardedLogTz = now;
            discardedCountSinceLastLog = 0;
            discardedBytesSinceLastLog = 0L;
        }
    }

    public void sendRequest(IRequestMessage msg) throws MessageException {
        // Delegates with a null application context.
        sendRequest(msg, null);
    }

    public void sendRequest(IRequestMessage msg, Object appContext) throws MessagingClosed, MessageException {
        // The context is stored under the request id as a Long before sending; getMessageContext
        // and removeMessageContext look it up with the same boxed key.
        MessageContext msgCtx = new MessageContext(msg, appContext);
        put(new Long(msg.getRequestId()), msgCtx);
        sendMessage(msg);
    }

    public void sendRequest(IRequestMessage msg, Object receiver, Object appContext) throws MessagingClosed,
            MessageException {
        // Same as the two-argument form, except the context also records the given receiver
        // object.
        MessageContext msgCtx = new MessageContext(msg, receiver, appContext);
        put(new Long(msg.getRequestId()), msgCtx);
        sendMessage(msg);
    }

    // Session lifecycle management
    public void close() {
        // Logged on every call for a direct session, even one that is already closed.
        if (isDirect()) {
            log.debug("Closing direct session {}", this);
        }
        // Only the first caller runs the teardown; closed must already be true when unauthenticate
        // runs, otherwise it throws IllegalStateException.
        if (closed.compareAndSet(false, true)) {
            blacklisted = false;
            // A missing provider is only logged; the sender is still closed and receivers are
            // still cleared.
            if (messageProvider != null) {
                messageProvider.closeSession(this);
            }
            else {
                log.warn("Unable to close session, no message provider reference! {}", this);
            }
            if (sender != null) {
                sender.close();
            }
            unauthenticate();
        }

    }

    /*** Session I/O data attributes ***/
    public void put(Object key, Object value) {
        this.container.put(key, value);
    }

    public void putAll(Map<Object, Object> map) {
        this.container.putAll(map);
    }

    public Object get(Object key) {
        return container.get(key);
    }

    public MessageContext getMessageContext(long requestId) {
        // Throws ClassCastException if a value other than a MessageContext was stored under the
        // same Long key.
        return (MessageContext) get(new Long(requestId));
    }

    public void removeMessageContext(long requestId) {
        remove(new Long(requestId));
    }

    public boolean containsKey(Object key) {
        return container.containsKey(key);
    }

    public Object remove(Object key) {
        return container.remove(key);
    }

    public RemotePeer getRemotePeer() {
        // Null until setRemotePeer has been called.
        return (RemotePeer) get("REMOTE_PEER");
    }

    public void setRemotePeer(RemotePeer remote) {
        // A null peer cannot be stored, because the ConcurrentHashMap rejects null values.
        put("REMOTE_PEER", remote);
    }

    public void setSessionCipherPair(ICipherPair cipherPair) {
        this.cipherPair = cipherPair;
    }

    public ICipherPair getSessionCipherPair() {
        return cipherPair;
    }

    public void setHeaderCipherPair(ICipherPair cipherPair) {
        this.headerCipherPair = cipherPair;
    }

    public ICipherPair getHeaderCipherPair() {
        return headerCipherPair;
    }

    @VisibleForTesting
    protected IMessageReceiver findReceiver(final IMessage message) {
        // first, check the cache for the assigned message receiver
        Class<?> type = null;        
        // A ProtoWrapper is looked up by the class of the protobuf message it carries, so
        // receivers registered for protobuf Message types get the wrapper.
        if (message instanceof ProtoWrapper) {
            type = ((ProtoWrapper) message).getMessage().getClass();
        }
        else {
            type = message.getClass();
        }
        IMessageReceiver receiver = getCachedReceiver(type);
        // A cached miss returns null without rescanning.
        if (receiver == NULL_RECEIVER_OBJECT) {
            return null;
        }
        if (receiver == null) {
            log.debug("Message type was not cached. Type = {}", type);
            // cache miss:  iterate through the various types of messages assigned
            receiver = findReceiverHelper(type);
            // Hits and misses are both cached per concrete class; a miss is stored as the sentinel
            // because the map forbids null values.
            cachedReceivers.put(type, (receiver == null) ? NULL_RECEIVER_OBJECT : receiver);
        }
        return receiver;
    }

    private IMessageReceiver findReceiverHelper(final Class<?> type) {
        // Locate the assigned receiver for this message.   Iterate backwards through the list of receivers for this session
        // so that later-assigned receivers can override the receivers for the larger range types.  
        int size = messageTypes.size();
        // Backward scan: the first assignable pair from the end wins, which, given how
        // setMessageReceiver inserts, reaches a registered subtype before its supertype.
        for (int i = size - 1; i >= 0; --i) {
            final Pair pair = messageTypes.get(i);
            if (pair.type.isAssignableFrom(type)) {
                return pair.receiver;
            }
        }
        return null;
    }

    /**
     * Finds a cached {@link IMessageReceiver} for a given message type.
     * 
     * @param type
     * @return {@link IMessageReceiver} or null if none cached for this message type.
     */
    @VisibleForTesting
    protected IMessageReceiver getCachedReceiver(final Class<?> type) {
        return cachedReceivers.get(type);
    }

    public Location getLocalLocation() {
        return localLocation;
    }

    public void setLocalLocation(Location location) {
        this.localLocation = location;
    }

    public ILocation getRemoteLocation() {
        return remoteLocation;
    }

    public void setRemoteLocation(Location remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Synchronized, so a start failure recorded by one thread is visible to another thread reading
     * it.
     */
    public synchronized Exception getStartException() {
        return startException;
    }

    public synchronized void setStartException(Exception en) {
        this.startException = en;
    }

    public void setSiteLocal(boolean siteLocal) {
        this.siteLocal = Boolean.valueOf(siteLocal);
    }

    public boolean isSiteLocal() {
        // An explicit setSiteLocal value takes precedence over the address check.
        if (siteLocal != null) {
            return siteLocal.booleanValue();
        }
        // Without a remote location the answer is false; otherwise the remote address string is
        // parsed and tested as site-local.
        boolean lan = false;
        if (remoteLocation != null) {
            try {
                final InetAddress addr = InetAddressUtil.forString(remoteLocation.getAddress());
                lan = InetAddressUtil.isSiteLocal(addr);
            } catch (UnknownHostException e) {
                // treat an unresolvable address as non-LAN
                return false;
            }
        }

        return lan;
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }
    
    public void setHasEncryptedHeaders(final boolean headersEncrypted) {
    	hasEncryptedHeaders = headersEncrypted;
    }
    
    public boolean hasEncryptedHeaders() {
    	return hasEncryptedHeaders;
    }

    public void setUsingProtoMoverHeaders(final boolean usingProtoMoverHeaders) {
    	log.trace("Session: {} setUsingProtoMoverHeaders = {}", sessionId, usingProtoMoverHeaders);
    	this.usingProtoMoverHeaders = usingProtoMoverHeaders;
    }
    
    public boolean isUsingProtoMoverHeaders() {
    	return usingProtoMoverHeaders;
    }

    public NonceManager getSendingNonceManager() {
        return this.sendingNonceManager;
    }

    public NonceManager getReceivingNonceManager() {
        return this.receivingNonceManager;
    }

    public byte[] getClientWriteMacSecret() {
        return this.clientWriteMacSecret;
    }

    public void setClientWriteMacSecret(byte[] clientSecret) {
        // Exactly 16 bytes required; null or any other length throws DebugRuntimeException and
        // leaves the current secret as it was.
        if (clientSecret == null || clientSecret.length != 16)
            throw new DebugRuntimeException("Could not set client write mac secret. The given secret is invalid.");
        this.clientWriteMacSecret = clientSecret;
    }

    public byte[] getServerWriteMacSecret() {
        return this.serverWriteMacSecret;
    }

    public void setServerWriteMacSecret(byte[] serverSecret) {
        // Same 16-byte rule as the client secret.
        if (serverSecret == null || serverSecret.length != 16)
            throw new DebugRuntimeException("Could not set server write mac secret. The given secret is invalid.");
        this.serverWriteMacSecret = serverSecret;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }

    public PeerEntity getRemoteIdentity() {
        return this.remoteIdentity;
    }

    public void setRemoteIdentity(PeerEntity identity) {
        // Null is rejected so that getRemoteIdentity and toString always have an identity.
        if (identity != null) {
            this.remoteIdentity = identity;
        }
        else {
            throw new IllegalArgumentException("Cannot set session remote identity to null");
        }
    }

    public void completedAuthentication() {
        this.completedAuthentication.set(true);
    }

    public boolean hasCompletedAuthentication() {
        return completedAuthentication.get();
    }

    private void unauthenticate() {
        // Allowed only once closed is set; it resets authentication and empties the receiver list
        // and cache, so later lookups find no receiver.
        if (closed.get()) {
            completedAuthentication.set(false);

            // Cleared under the same lock that setMessageReceiver holds while checking closed, so
            // no receiver can be added after this clear.
            synchronized (messageTypes) {
                messageTypes.clear();
            }
            this.cachedReceivers.clear();
        }
        else {
            log.warn("Refusing to unauthenticate a non-closed session", this);
            throw new IllegalStateException("Session must be closed to unauthenticate");
        }
    }

    @VisibleForTesting
    public List<IMessageReceiver> getRegisteredReceivers() {
        // Returns a copy in list order, so later registrations do not change it.
        return ImmutableList.copyOf(Collections2.transform(messageTypes, new Function<Pair, IMessageReceiver>() {

            @Override
            public IMessageReceiver apply(final Pair pair) {
                return pair.receiver;
            }
        }));
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("Session[id=");
        b.append(sessionId);
        b.append(", closed=").append(closed);
        b.append(", isAcceptor=").append(isAcceptor);
        b.append(", remoteIdentity=").append(getRemoteIdentity());
        b.append(", completedAuth=").append(hasCompletedAuthentication());
        // Queries the sender for times, pending count and activity on every call.
        b.append(", lat=").append(Time.getTimeString(getLastActivityTime()));
        b.append(", lrt=").append(Time.getTimeString(getLastReadTime()));
        b.append(", lwt=").append(Time.getTimeString(getLastWriteTime()));
        b.append(", #pending=").append(sender.getNumberPendingMessages());
        b.append(", enqueued=").append(isActive());

        if (direct) {
            b.append(", DIRECT");
        }
        else {
            b.append(", local=").append(localLocation);
            b.append(", remote=").append(remoteLocation);
        }
        b.append(", usingProtoHeaders=").append(usingProtoMoverHeaders);
        b.append(", usingEncryptedHeaders=").append(hasEncryptedHeaders);
        if (this.blacklisted) {
            b.append(", BLACKLISTED");
        }
        // Calls isSiteLocal, which may parse the remote address; -OVERRIDE marks a value fixed by
        // setSiteLocal.
        b.append(", ").append(isSiteLocal() ? "LAN" : "WAN").append(this.siteLocal != null ? "-OVERRIDE" : "");
        b.append("]");
        return b.toString();
    }
}
