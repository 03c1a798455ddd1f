/*
 * Runs the life cycle of non-blocking socket connections: opening outgoing connections, listening
 * for and accepting incoming ones, moving bytes in and out, and closing them. Each connection is
 * an IConnection made by reflection and paired with a Context that holds its channel, handler and
 * selection key proxy. The selector engine hands ready keys to four inner listeners for accept,
 * connect, read and write. State changes are queued as contexts to the Notifier, whose thread
 * opens or closes each context by its connection's state byte. start must run before any traffic,
 * and writes can be throttled through the shared IOCounter.
 */
package com.renrilin.messaging.nio;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.IOCounter;
import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.utils.BlockingQueue;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConnectionLifeCycleManager {

    private final static Logger log = LoggerFactory.getLogger(ConnectionLifeCycleManager.class);

    /**
     * Maps each listen address to its server context, and is only touched inside blocks
     * synchronized on the map itself.
     */
    private final Map<InetSocketAddress, Context> activeListeners = new HashMap<InetSocketAddress, Context>();
    private final ISelectorEngine selectorEngine;
    /**
     * Replaceable through setChannelFactory; connect, listen and the accept path read whichever
     * factory is current at the time of the call.
     */
    private ChannelFactory channelFactory;
    private final Notifier notifier;
    /**
     * Stays null until setDefaultConnectionType is called, so it must be set before any accept or
     * any connect that uses the default type, since connection(Class) calls isAssignableFrom on
     * it.
     */
    private Class<?> defaultConnectionType;
    /**
     * Holds the totals across all connections and the global rate limits; WriteListener reads the
     * write limit from here to decide whether to throttle.
     */
    private final IOCounter counter = new IOCounter();
    /**
     * Message ids whose UnknownMessageTypeException is logged at trace instead of warn; the
     * connection is closed either way.
     */
    private final Set<Short> anticipatedUnknownMessageIds;

    public ConnectionLifeCycleManager(String name, Set<Short> anticipatedUnknownMessageIds) {
        // A null name falls back to the hash code as a string, which then names both the selector
        // engine and the notifier thread.
        if (name == null)
            name = "" + hashCode();

        // Guava's copyOf takes a snapshot, so later changes to the caller's set have no effect
        // here, and a null set or element fails at construction.
        this.anticipatedUnknownMessageIds = ImmutableSet.copyOf(anticipatedUnknownMessageIds);

        // The engine calls processKeys on the matching listener with each batch of ready keys.
        selectorEngine = new MultiSelectorEngine(name, new AcceptListener(), new ConnectListener(), new ReadListener(), new WriteListener());

        channelFactory = new ChannelFactory();
        notifier = new Notifier(name);

        channelFactory.setKeepAlive(true);
        channelFactory.setReuseAddress(true);
    }

    public final IConnection connection() {
        return connection(defaultConnectionType);
    }

    /**
     * Checks that the type implements IConnection, then calls its public no-argument constructor;
     * reflection failures come back as unchecked RuntimeExceptions that keep the cause.
     */
    private final IConnection connection(Class<?> type) {
        if (!IConnection.class.isAssignableFrom(type)) {
            throw new RuntimeException("Invalid connection type - " + type.getName());
        }

        try {
            return (IConnection) type.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("Unable to instantiate connection of type " + type.getName(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to instantiate connection of type " + type.getName(), e);
        }
    }

    /**
     * Loads the class by fully qualified name; if it is missing, ClassNotFoundException propagates
     * and the previous default stays in place.
     */
    public final void setDefaultConnectionType(String connectionType) throws ClassNotFoundException {
        setDefaultConnectionType(Class.forName(connectionType));
    }

    public final void setDefaultConnectionType(Class<?> connectionType) {
        if (IConnection.class.isAssignableFrom(connectionType)) {
            defaultConnectionType = connectionType;
        } else {
            throw new RuntimeException("Invalid connection type - " + connectionType.getName());
        }
    }

    public final IConnection connect(IConnectionHandler handler, String remoteAddress, int port) throws IOException {
        return connect(handler, new InetSocketAddress(remoteAddress, port));
    }

    public final IConnection connect(
        IConnectionHandler handler,
        InetSocketAddress remoteAddress) throws IOException {
        return connect(handler, remoteAddress, null);
    }

    public final IConnection connect(
        IConnectionHandler handler,
        InetSocketAddress remoteAddress,
        InetSocketAddress bindAddress) throws IOException {
        return connect(handler, remoteAddress, bindAddress, defaultConnectionType);
    }

    /**
     * Creates the socket, builds the connection and its context and links them, binds if asked,
     * then starts the connect and registers the channel for OP_CONNECT. The returned connection
     * may not be connected yet: ConnectListener later calls finishConnect, and the handler learns
     * the outcome through the notifier.
     */
    public final IConnection connect(
        IConnectionHandler handler,
        InetSocketAddress remoteAddress,
        InetSocketAddress bindAddress,
        Class<?> connectionType) throws IOException {

        // create socket and connectionproxy
        SocketChannel channel = null;
        try {
            // The remote address is passed so the factory can set up the channel for that peer
            // before it is used.
            channel = channelFactory.socketChannel(remoteAddress.getAddress());
            IConnection connection = connection(connectionType);
            Context ctxt = Context.instance(connection);
            ctxt.setChannel(channel);
            ctxt.setHandler(handler);
            connection.setContext(ctxt);

            // bind the socket if needed
            if (bindAddress != null) {
                bind(channel, bindAddress);
            }

            // Holding the context's monitor keeps the connect, the registration and the storing of
            // the key proxy together for any code that also locks this context.
            synchronized (ctxt) {
                // connect the socket
                channel.connect(remoteAddress);
                ISelectionKeyProxy proxy = selectorEngine.registerChannel(channel, SelectionKey.OP_CONNECT, ctxt);
                ctxt.setSelectionKey(proxy);
                log.trace("Registering channel for OP_CONNECT - channel={}, remoteAddress={}", channel, remoteAddress);
            }

            // On Solaris, a connect that has already completed is finished at once rather than
            // waiting for an OP_CONNECT event.
            if (SystemProperties.isOs(Os.Solaris) && channel.isConnected()) {
                finishConnect(ctxt);
            }

            return connection;

        } catch (SocketException e) {
            // The catch clauses map every failure to an IOException, with more specific types
            // first. A SocketException becomes a ClosedChannelException without its message, other
            // IOExceptions are logged and rethrown, and anything else is wrapped with its text.
            // Every path closes the channel, which is still null if socket creation failed.
            log.debug("Unable to connect to remoteAddress={}, SocketException={}", remoteAddress, e.getMessage());
            closeChannel(channel);
            throw new ClosedChannelException();
        } catch (ClosedChannelException e) {
            log.debug("Unable to connect to remoteAddress={}", remoteAddress);
            closeChannel(channel);
            throw e;
        } catch (IOException e) {
            log.error("IOException in ConnectionLifecycleManager:", e);
            closeChannel(channel);
            throw e;
        } catch (Exception e) {
            closeChannel(channel);
            throw new IOException("Unexpected Exception in connect() for remoteAddress=" + remoteAddress + ", " + e);
        }

    }

    /**
     * Retries a busy address up to 50 times, 20 ms apart. count++ <= 50 tests the old value, so
     * the attempts see count 1 through 50 and the 50th BindException is rethrown: 50 attempts and
     * 49 sleeps, about 980 ms in all.
     */
    private final void bind(SocketChannel channel, InetSocketAddress bindAddress) throws IOException {
        int count = 0;
        log.debug("socket.reuse={} for bindAddress={}", channel.socket().getReuseAddress(), bindAddress);
        while (count++ <= 50) {
            try {
                channel.socket().bind(bindAddress);
            } catch (BindException e) {
                if (count >= 50) {
                    throw e;
                }
                log.debug("BindException: wait 20ms and try again - count={}", count);
                try {
                    // An interrupt during the pause is swallowed; sleep clears the thread's
                    // interrupt flag and retrying goes on.
                    Thread.sleep(20);
                } catch (InterruptedException ie) {/**/
                }
                continue;
            }
            break;
        }
    }

    /**
     * Completes a pending connect, acting only while the connection is still in state 0. A true
     * finishConnect moves it to state 2; a false result or a null channel leaves state 0. Any
     * exception forces state 0 and records the failure on the context. Either way connect interest
     * is dropped, a context still in state 0 is reset, and the context is queued, so the notifier
     * opens it for state 2 and closes it for state 0.
     */
    private final void finishConnect(Context ctxt) {
        IConnection connection = ctxt.getConnection();
        if (connection != null) {
            byte origState = connection.getState();
            if (origState == 0) {
                try {
                    byte connectState = 0;
                    SocketChannel channel = ctxt.getChannel();
                    if (channel == null) {
                        log.trace("{} connect() Received null channel, canceling key", this);
                    } else {
                        if (channel.finishConnect()) {
                            connectState = 2;
                        }
                        connection.setState(connectState);
                    }
                } catch (Exception e) {
                    // IOException and NoConnectionPendingException are treated as ordinary connect
                    // failures at trace level; anything else is logged at warn with a
                    // DebugException that carries the stack.
                    if ((e instanceof IOException) || (e instanceof NoConnectionPendingException)) {
                        log.trace("{} connect() Error completing connection {}:{}, e=", this, ctxt, connection, e);
                    } else {
                        String msg = this + " connect() Exception completing connection " + ctxt + ":" + connection + ", e=" + e;
                        log.warn(msg, new DebugException(msg, e));
                    }
                    connection.setState((byte) 0);
                    // A non-IO failure is stored as a new IOException holding only the exception's
                    // text; cancelConnect later checks this field.
                    ctxt.setFailureException((e instanceof IOException ? (IOException) e : new IOException("" + e)));
                } finally {
                    ctxt.removeConnectInterest();
                    // State is read again here because the try or catch block may have changed it.
                    if (connection.getState() == 0) {
                        ctxt.reset();
                    }
                }
                notifier.handleContext(ctxt);
            } else {
                // A connection already past state 0 gets no state change and no notification.
                log.info("{} connect() Ignoring event for previously connected connection {}", this, connection);
            }
        } else {
            log.warn("Null connection. Cannot finishConnect(). context={}", ctxt);
        }
    }

    public final void listen(IConnectionHandler handler, String listenAddress, int listenPort) throws IOException {
        // A null host means the wildcard address on the given port.
        InetSocketAddress inetAddress = listenAddress != null ? new InetSocketAddress(listenAddress, listenPort) : new InetSocketAddress(listenPort);
        listen(handler, inetAddress);
    }

    /**
     * The server context carries only the handler, the server channel and the key, not a
     * connection; AcceptListener copies its handler onto each accepted socket. On any failure the
     * server channel is closed, and the address is recorded only after registration succeeds.
     */
    public final void listen(IConnectionHandler handler, InetSocketAddress inetAddress) throws IOException {
        Context ctxt = Context.instance();
        ctxt.setHandler(handler);
        ServerSocketChannel ssc = null;
        try {
            ssc = channelFactory.serverSocketChannel();
            ssc.socket().bind(inetAddress);
            ctxt.setServerChannel(ssc);
            ISelectionKeyProxy proxy = selectorEngine.registerChannel(ssc, SelectionKey.OP_ACCEPT, ctxt);
            ctxt.setSelectionKey(proxy);
            // put replaces any entry for an equal address, so cancelListen would then find only
            // this newer context.
            addListener(inetAddress, ctxt);
        } catch (IOException e) {
            closeServerChannel(ssc);
            throw (e);
        } catch (Exception e) {
            closeServerChannel(ssc);
            throw new IOException("Unexpected Exception in listen() for inetAddress=" + inetAddress + ", " + e);
        }
    }

    private final void addListener(InetSocketAddress inetAddress, Context ctxt) {
        synchronized (activeListeners) {
            activeListeners.put(inetAddress, ctxt);
        }
    }

    private final Context removeListener(InetSocketAddress address) {
        synchronized (activeListeners) {
            return activeListeners.remove(address);
        }
    }

    /**
     * Returns a copy, so the caller can reset the contexts after the lock is released.
     */
    private final Collection<Context> clearListeners() {
        synchronized (activeListeners) {
            Collection<Context> elements = new ArrayList<Context>(activeListeners.values());
            activeListeners.clear();
            return elements;
        }
    }

    /**
     * Accepts null and drops close errors, so failure paths can call it whether or not the channel
     * was created.
     */
    private static final void closeServerChannel(ServerSocketChannel ssc) {
        if (ssc != null) {
            try {
                ssc.close();
            } catch (IOException e) {/* ignored */
            }
        }
    }

    /**
     * Accepts null and drops close errors, so connect can call it from every failure path.
     */
    private static final void closeChannel(SocketChannel sc) {
        if (sc != null) {
            try {
                sc.close();
            } catch (IOException e) {/* ignored */
            }
        }
    }

    public final void close(IConnection connection) {
        // Only a connection in a non-zero state is disconnected and notified, so a second close of
        // the same connection does nothing while its state stays 0.
        if (connection != null && connection.getState() != 0) {
            disconnect(connection, true);
        }
    }

    /**
     * Cancels a connect attempt. The handler is notified only if no failure has been recorded for the connection yet.
     * 
     * @param connection
     */
    public final void cancelConnect(IConnection connection) {
        if (connection != null) {
            Context ctx = connection.getContext();
            // A recorded failure means finishConnect has already queued this context, so notifying
            // again would make the handler close it twice; only the first outcome is reported.
            if (ctx.getFailureException() == null) {
                ctx.setFailureException(new IOException("Disconnect before connected (timeout)"));
                disconnect(connection, true);
            } else {
                disconnect(connection, false);
            }
        }
    }

    /**
     * State 0 is set before the context is reset and queued, so when the notifier reads the state
     * it calls close. Once stop has closed the queue, enqueueing raises
     * BlockingQueue.ClosedException, which is logged here and the notification dropped.
     */
    private final void disconnect(IConnection connection, boolean notify) {
        connection.setState((byte) 0);
        Context ctx = connection.getContext();
        ctx.reset();
        if (notify) {
            try {
                notifier.handleContext(ctx);
            } catch (BlockingQueue.ClosedException e) {
                // ignore on shutdown
                log.info("disconnect(): BlockingQueue.ClosedException. connection={}, {}", connection, e);
            }
        }
    }

    public final void cancelListen(String listenAddress, int listenPort) {
        // Unlike listen(String, int), there is no branch for a null host; a wildcard listener can
        // be cancelled through the InetSocketAddress overload with an address built the same way.
        cancelListen(new InetSocketAddress(listenAddress, listenPort));
    }

    /**
     * The lookup uses InetSocketAddress equality, so the address must match the one given to
     * listen.
     */
    public final void cancelListen(InetSocketAddress address) {
        Context c = removeListener(address);
        if (c != null && c.getServerChannel() != null) {
            c.reset();
        } else {
            log.trace("cancelListen(): Context NOT FOUND for address={}", address);
        }
    }

    public final void start() {
        log.debug("{} start() Starting up", this);
        // The notifier thread starts first, so contexts the engine queues are taken from the queue
        // from the outset.
        notifier.start();
        selectorEngine.start();
    }

    public final void stop() {
        // The engine stops first so no further keys are processed, and closing the queue then ends
        // the notifier thread. Listening contexts are reset last; later disconnect notifications
        // are dropped by disconnect's ClosedException handling.
        selectorEngine.stop();
        notifier.stop();

        Collection<Context> listeners = clearListeners();
        if (listeners != null) {
            for (Context c : listeners) {
                if (c != null && c.getServerChannel() != null)
                    c.reset();
            }
        }
        String msg = this + "stop() Stopping";
        log.info(msg);
    }

    /**
     * The getter and setter both lock this instance, so they see each other's writes.
     */
    public final synchronized ChannelFactory getChannelFactory() {
        return channelFactory;
    }

    public final synchronized void setChannelFactory(ChannelFactory channelFactory) {
        this.channelFactory = channelFactory;
    }

    public final boolean isReadLimited() {
        // A limit of zero or less means unlimited.
        return counter.getReadRateLimit() > 0;
    }

    public final boolean isWriteLimited() {
        return counter.getWriteRateLimit() > 0;
    }

    /**
     * WriteListener treats this value as bytes per second.
     */
    public final long getWriteRateLimit() {
        return counter.getWriteRateLimit();
    }

    public final void setWriteRateLimit(long rate) {
        counter.setWriteRateLimit(rate);
    }

    public final long getReadRateLimit() {
        return counter.getReadRateLimit();
    }

    public final double getWriteRate() {
        return counter.getWriteCounter().getRate();
    }

    public final double getAverageWriteRate() {
        return counter.getWriteCounter().getAverageRate();
    }

    public final double getReadRate() {
        return counter.getReadCounter().getRate();
    }

    public final double getAverageReadRate() {
        return counter.getReadCounter().getAverageRate();
    }

    @Override
    public String toString() {
        // Gives, for example, "[ConnectionLifeCycleManager 12345]", the form the log lines embed
        // through "this".
        return '[' + getClass().getSimpleName() + ' ' + hashCode() + ']';
    }

    /**
     * For each valid key it accepts the socket, sets it up through the factory and builds a
     * context that takes the listening context's handler. It registers the channel with no
     * interest ops, sets state 1 and queues the context so the notifier opens it. The connection
     * is created before accept, so it needs defaultConnectionType.
     */
    private final class AcceptListener implements SelectorListener {
        @Override
        public void processKeys(Set<SelectionKey> keys) {
            for (SelectionKey key : keys) {
                if (key.isValid()) {
                    assert key.isAcceptable();
                    ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
                    IConnection connection = connection();
                    Context serverCtxt = (Context) key.attachment();
                    Context ctxt = null;
                    boolean reset = false;
                    try {
                        SocketChannel channel = ssc.accept();
                        channelFactory.init(channel, channel.socket().getInetAddress());
                        ctxt = Context.instance(connection);
                        ctxt.setHandler(serverCtxt.getHandler());
                        ctxt.setChannel(channel);
                        ctxt.setConnection(connection);
                        connection.setContext(ctxt);
                        // register with no interest ops yet
                        ISelectionKeyProxy proxy = selectorEngine.registerChannel(channel, 0, ctxt);
                        ctxt.setSelectionKey(proxy);
                        connection.setState((byte) 1);
                        notifier.handleContext(ctxt);
                    } catch (ClosedChannelException e) {
                        // A failed accept forces state 0 and resets any context already built, and
                        // nothing is queued, so the handler never hears of it.
                        reset = true;
                        log.debug("accept() ClosedChannelException - key={}, this={}", key, this);
                    } catch (IOException e) {
                        reset = true;
                        String logMsg = "accept() IOException - " + e + ", key=" + key + ", this=" + this;
                        String message = e.getMessage();
                        // Running out of file descriptors is logged at warn without a stack trace;
                        // other IO errors go to info with the trace.
                        if (message != null && message.indexOf("Too many open files") > -1) {
                            log.warn(logMsg);
                        } else {
                            log.info(logMsg, e);
                        }
                    } finally {
                        if (reset) {
                            connection.setState((byte) 0);
                            if (ctxt != null) ctxt.reset();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each valid key's attached context goes to finishConnect, which handles success, pending and
     * failure the same way as the Solaris shortcut in connect.
     */
    private final class ConnectListener implements SelectorListener {
        @Override
        public void processKeys(Set<SelectionKey> keys) {
            for (SelectionKey key : keys) {
                if (key.isValid()) {
                    assert key.isConnectable();
                    Context ctxt = (Context) key.attachment();
                    finishConnect(ctxt);
                }
            }
        }
    }

    private final class ReadListener implements SelectorListener {
        @Override
        public void processKeys(Set<SelectionKey> keys) {
            // for maintaining the rates
            long now = System.currentTimeMillis();
            for (SelectionKey key : keys) {
                if (key.isValid()) {
                    assert key.isReadable();
                    Context ctxt = (Context) key.attachment();
                    IConnection connection = ctxt.getConnection();
                    if (connection != null) {
                        try {
                            // The byte count from read is added to both the global counter and
                            // this context's counter.
                            int bytesRead = connection.read();
                            connection.setLastReadTime(now);
                            counter.addRead(bytesRead, now);
                            ctxt.getIoCounter().addRead(bytesRead, now);
                        } catch (IOException e) {
                            log.trace("read() IOException {}, {}", ctxt, this, e);
                            close(connection);
                        } catch (UnknownMessageTypeException e) {
                            if (anticipatedUnknownMessageIds.contains(e.getMessageId())) {
                                log.trace("read(): Received unknown message, but it's an ID that we anticipate to be sometimes received: {}", e.getMessage());
                            } else {
                                log.warn("read(): {}", e.getMessage());
                            }
                            close(connection);
                        } catch (InvalidHeaderException e) {
                            log.warn("Invalid message header, failed to build: {}", e.getMessage());
                            close(connection);
                        } catch (Exception e) {
                            log.warn("read() Exception {}, {}", ctxt, this, e);
                            close(connection);
                        }
                    } else {
                        log.trace("{} read() null connection for read op {}", this, key);
                    }
                }
            }
        }
    }

    /**
     * The fields carry the throttling window across calls, so a later processKeys within the same
     * second shares the remaining byte budget.
     */
    private final class WriteListener implements SelectorListener {

        /**
         * Length in milliseconds of one throttling window.
         */
        private static final long INTERVAL = 1000L;

        private boolean throttle;
        private long intervalEndTime;
        private int maxBps;
        private int quota;
        private int intervalBytesSent;
        private int pass;

        @Override
        public void processKeys(Set<SelectionKey> keys) {
            // The limit is read again on each call, so a changed rate takes effect at the next
            // batch.
            throttle = isWriteLimited();
            int numKeys = keys.size();

            // calculate available bandwidth for interval period
            if (throttle) {
                long now = System.currentTimeMillis();
                // A new window resets the byte count and splits the limit evenly over the ready
                // keys. With 100000 B/s and 4 keys, each connection may send 25000 bytes on this
                // pass.
                if (now > intervalEndTime) {
                    intervalEndTime = now + INTERVAL;
                    pass = 1;
                    intervalBytesSent = 0;
                    long bytesPerSec = getWriteRateLimit();
                    long mbps = bytesPerSec / 1L;
                    // Clamped so a limit beyond the int range, such as 5000000000, becomes
                    // Integer.MAX_VALUE.
                    maxBps = (mbps > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) mbps;
                    quota = maxBps / numKeys;
                    // At least one byte per key, so even a tiny limit spread over many keys still
                    // lets each write progress.
                    if (quota < 1)
                        quota = 1;
                } else {
                    pass++;
                    // Later passes share what is left. With 60000 of 100000 sent and 4 keys, quota
                    // is 10000. With 96000 sent it would be 1000, below 1284, so the thread sleeps
                    // out the window and writes nothing on this call.
                    quota = (maxBps - intervalBytesSent) / numKeys;
                    if (quota < 1284) {
                        long pauseTime = intervalEndTime - now;
                        if (pauseTime > 0) {
                            try {
                                Thread.sleep(pauseTime);
                            } catch (InterruptedException e) {
                                // ignore
                            }
                        }
                        // Zero makes the next call's now > intervalEndTime test true, so it opens
                        // a new window.
                        intervalEndTime = 0;
                        return;
                    }
                }
            }
            int bytesWritten = 0;

            // for maintaining the rates
            long now = System.currentTimeMillis();

            Iterator<SelectionKey> iterator = keys.iterator();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();
                // The attachment is read before the validity check; keys that are invalid or have
                // no connection are skipped.
                Context ctxt = (Context) key.attachment();
                IConnection connection = ctxt.getConnection();

                if (key.isValid() && connection != null) {
                    assert key.isWritable();
                    try {
                        GatheringByteChannel outChannel = ctxt.getChannel();
                        bytesWritten = write(outChannel, connection);
                        if (bytesWritten > 0) {
                            connection.setLastWriteTime(now);
                            counter.addWrite(bytesWritten, now);
                            IOCounter io = ctxt.getIoCounter();
                            io.addWrite(bytesWritten, now);

                            if (log.isTraceEnabled() && getWriteRateLimit() > 0) {
                                log.trace(
                                    "write(): Connection: {}, written={}, writeLimit={}; ConnectionLifeCycleManager writeLimit={}, rate={}, {}",
                                    connection.hashCode(),
                                    bytesWritten,
                                    io.getWriteRateLimit(),
                                    counter.getWriteRateLimit(),
                                    counter.getWriteCounter().getRate(),
                                    this);
                            }
                        }
                    } catch (IOException e) {
                        log.info("{} write() IOException, cancelling key={}, {}", this, key, e.getMessage());
                        log.debug("{} write{} IOException", this, e);
                        // The key is cancelled and dropped from the ready set through the
                        // iterator, and the connection is closed in finally so close runs even if
                        // cancelling fails.
                        try {
                            key.cancel();
                            iterator.remove();
                        } finally {
                            close(connection);
                        }
                    } catch (OutOfMemoryError oom) {

                        try {
                            log.error(
                                "write(): OutOfMemory error while writing data of size {}",
                                connection.getDataBufferList().getOriginalTotalBytes(),
                                oom);

                        } catch (IOException ioe) {
                            log.error("write(): OutOfMemory error while writing data and could not determine size");
                        }

                        // The buffer list being written is dropped before the error is rethrown to
                        // the engine.
                        connection.clearCurrentDataBufferList();
                        throw oom;
                    }
                }
            }
        }

        /**
         * Writes the connection's pending buffers to a channel, staying within the quota when throttled.
         */
        private final int write(GatheringByteChannel outChannel, IConnection connection) throws IOException {
            int bytesWritten = 0;
            int totalBytesWritten = 0;
            DataBufferList bufferList = null;
            // Each connection gets its own copy of the shared per-key quota, reduced as it writes;
            // intervalBytesSent grows across every connection.
            int myQuota = quota;
            // Buffer lists are drained one after another until one is left only partly written,
            // which means the channel or the quota is full.
            while ((bufferList = connection.getDataBufferList()) != null) {
                DataBuffer[] buffers = bufferList.array();
                if (throttle) {
                    int numBytes = 0;
                    int endPos = 0;
                    // Buffers are counted until the total passes the quota. With quota 1000 and
                    // remaining sizes 400, 500 and 300, the totals run 400, 900, 1200, giving
                    // endPos 3 and numBytes 1200.
                    while (endPos < buffers.length && numBytes <= myQuota) {
                        numBytes += buffers[endPos++].getBuffer().remaining();
                    }
                    if (numBytes > myQuota) {
                        DataBuffer dataBuffer = buffers[endPos - 1];
                        ByteBuffer bbuf = dataBuffer.getBuffer();
                        int remainingBefore = bbuf.remaining();
                        numBytes -= remainingBefore;
                        assert (bbuf.limit() == dataBuffer.getOriginalLimit()) : "LIMIT DOESN'T MATCH! dataBuffer=" + dataBuffer;
                        // In that example numBytes drops to 900 and the last buffer's limit
                        // becomes position + 100, so exactly 1000 bytes can go out. With myQuota
                        // 0, the first buffer is limited to zero bytes, nothing is written and the
                        // list still has data, so the loop ends.
                        int newlimit = bbuf.position() + myQuota - numBytes;
                        try {
                            bbuf.limit(newlimit);
                            bytesWritten = writeToChannel(outChannel, buffers, endPos);
                        } finally {
                            // buffer will end up not having an updated position
                            // since it was limited, but the original limit is
                            // restored via this call
                            dataBuffer.resetLimit();
                        }
                    } else {
                        bytesWritten = writeToChannel(outChannel, buffers, endPos);
                    }
                    intervalBytesSent += bytesWritten;
                    myQuota -= bytesWritten;
                } else {
                    bytesWritten = writeToChannel(outChannel, buffers, buffers.length);
                }
                totalBytesWritten += bytesWritten;
                if (bufferList.hasRemaining()) {
                    break;
                }
            }

            return totalBytesWritten;
        }

        /*
         * Writes to the channel and frees DataBuffers fully written. NOTE: this method may write as little as 1 byte if the stream will not accept more. WARNING: calling this method when
         * the channel is full but politely waiting for more data could result in an overall spin that does not time out. Call this method only when the channel is ready for writing.
         */
        private final int writeToChannel(GatheringByteChannel outChannel, DataBuffer[] buffers, int numBuffers) throws IOException {
            int totalBytesWritten = 0;
            int bytesWritten = 0;
            DataBuffer dataBuffer = null;
            ByteBuffer byteBuffer = null;
            for (int index = 0; index < numBuffers; index++) {
                dataBuffer = buffers[index];
                byteBuffer = dataBuffer.getBuffer();
                int remaining = byteBuffer.remaining();

                if (remaining > 0) {
                    bytesWritten = outChannel.write(byteBuffer);
                    totalBytesWritten += bytesWritten;

                    if (bytesWritten < remaining) {
                        // did not write all bytes, return
                        return totalBytesWritten;

                    } else if (dataBuffer.isEmpty()) {
                        dataBuffer.free();
                    }
                }
            }

            return totalBytesWritten;
        }

        @Override
        public String toString() {
            // Shows the throttling state for trace logging.
            StringBuilder buffer = new StringBuilder();
            buffer.append("WriteListener[");
            buffer.append("throttle = ").append(throttle);
            buffer.append(", intervalEndTime = ").append(intervalEndTime);
            buffer.append(", maxBps = ").append(maxBps);
            buffer.append(", quota = ").append(quota);
            buffer.append(", intervalBytesSent = ").append(intervalBytesSent);
            buffer.append(", pass = ").append(pass);
            buffer.append(']');
            return buffer.toString();
        }
    }

    /**
     * Moves handler callbacks off the selector threads onto one daemon thread that handles queued
     * contexts in order.
     */
    private final class Notifier implements Runnable {

        final String name;
        /**
         * With one thread, callbacks for all connections are handled one at a time in queue order.
         */
        final int numNotifiers = 1;
        private final BlockingQueue queue = new BlockingQueue();

        Notifier(String name) {
            this.name = name;
        }

        public final void start() {
            for (int i = 0; i < numNotifiers; i++) {
                // Threads are named from the class, the manager name and an index, for example
                // ConnectionLifeCycleManager$Notifier-name0; as daemons they do not keep the JVM
                // alive.
                Thread t = new Thread(this, ConnectionLifeCycleManager.class.getSimpleName() + "$" + getClass().getSimpleName() + "-" + name + i);
                t.setDaemon(true);
                t.start();
            }

        }

        public final void stop() {
            queue.close();
        }

        @Override
        public final void run() {
            // Blocks on the queue until stop closes it, and the ClosedException then ends the
            // thread.
            while (true) {
                try {
                    Context c = (Context) queue.dequeue();
                    handle(c);
                } catch (BlockingQueue.ClosedException e) {
                    break;
                }
            }
        }

        private final void handle(Context c) {
            IConnection connection = c.getConnection();
            // The state is read when the context is taken off the queue, not when it was queued.
            // States 1 and 2 open the context, state 0 closes it, and any other value is ignored.
            switch (connection.getState()) {
                case 1:
                case 2:
                    c.open();
                    break;
                case 0:
                    c.close();
                    break;
            }
        }

        public final void handleContext(Context c) {
            queue.enqueue(c);
        }
    }
}
