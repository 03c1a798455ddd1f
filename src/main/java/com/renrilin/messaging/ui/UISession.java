/*
 * Shared base for UIClient and UIServer that wraps an IMessageProvider, building an NIO provider
 * with two workers and security off when none is given, and starts it in the constructor. On the
 * server side, start listens at the location, and the inbound listener wires each new session to
 * handle type registration, log forwarding, the default receiver and any extra receivers. A
 * client's type registration loads the named class, stores it and the client's id on the session,
 * and replies with a result message. On the client side, connect opens a remote session carrying
 * the message type. When that session is ready the outbound listener sends a
 * SetMessageTypeMessage, and on the reply it calls connected(); when the session ends it calls
 * disconnected(). Subclasses follow sessions through the three protected hooks, which the
 * listeners call.
 */
package com.renrilin.messaging.ui;

import com.ixlatra.service.ui.message.SetMessageTypeMessage;
import com.ixlatra.service.ui.message.SetMessageTypeResultMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.messaging.ui.message.LogMessage;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base manager of connections between UI clients and services
 *
 */
public abstract class UISession {
    private static final Logger log = LoggerFactory.getLogger(UISession.class);

    /**
     * Keys for per-session properties, prefixed with this class's name so they do not clash with
     * other keys in a session's data.
     */
    public interface Property {
        final public static String MESSAGE_TYPE_KEY = UISession.class.getName() + ".messageTypeKey";
        final public static String APP_CODE = UISession.class.getName() + ".appCode";
        final public static String UICLIENT_SESSION_ID = UISession.class.getName() + ".uiClientSessionId";
        final public static String DISCONNECT_NORMALLY = UISession.class.getName() + ".disconnectNormally";
        final public static String PASSWORD = UISession.class.getName() + ".userEnteredPassword";
    }

    // this is the object that all received message go into (sort of a default subscriber)
    private IMessageReceiver messageReceiver;
    /**
     * Null when no receiver could be found, in which case ISessionMessage registrations get a null
     * receiver.
     */
    private final MessageReceiverProxy proxyReceiver;
    private IMessageProvider provider;
    private final ILocation location;

    /**
     * One listener of each direction serves every session of that direction.
     */
    private final ISessionListener inboundListener = new InboundListener();
    private final ISessionListener outboundListener = new OutboundListener();
    /**
     * Keeps start from listening twice; stop resets it.
     */
    private boolean inboundListening = false;
    // extra receivers added through addMessageReceiver, registered on every inbound session
    private List<ReceiverEntry> receivers = new ArrayList<ReceiverEntry>();

    /**
     * The receiver is chosen in order: the given one, else this object if it implements
     * IMessageReceiver, else none with a warning.
     */
    public UISession(final IMessageProvider provider, final IMessageReceiver receiver, final ILocation location) {
        this.location = location;
        if (receiver != null) {
            this.messageReceiver = receiver;
        } else if (this instanceof IMessageReceiver) {
            this.messageReceiver = (IMessageReceiver) this;
        } else {
            log.warn("NO IMessageReceiver provided.");
        }

        if (this.messageReceiver != null) {
            this.proxyReceiver = new MessageReceiverProxy(this.messageReceiver);
        } else {
            this.proxyReceiver = null;
        }

        this.provider = provider;
        if (this.provider == null) {
            final MessageProviderOptions options = new MessageProviderOptions();
            options.name = "UI";
            options.numWorkers = 2;
            options.securityEnabled = false;
            this.provider = new MessageProvider(options);
        }
        // The provider is started here whether supplied or created, so start or connect can follow
        // construction directly.
        this.provider.start();
    }

    /**
     * Entries are read when an inbound session is created, so sessions that are already open do
     * not get receivers added later.
     */
    public synchronized void addMessageReceiver(final IServerReceiver messageReceiver, final Class messageType) {
        this.receivers.add(new ReceiverEntry(new MessageReceiverProxy(messageReceiver), messageType));
    }

    /**
     * A second call returns without listening again.
     */
    protected synchronized void start() throws IOException {
        if (this.inboundListening) {
            return;
        }
        this.provider.listen(this.inboundListener, this.location);
        this.inboundListening = true;
    }

    public boolean isListening() {
        return this.inboundListening;
    }

    public ILocation getLocation() {
        return this.location;
    }

    /**
     * With a null messageType no session data is passed, so sessionReady sends no registration and
     * connected() never fires for that session.
     */
    protected void connect(final Class<?> messageType) throws IOException {
        Map<Object, Object> sessionData = null;
        if (messageType != null) {
            sessionData = new HashMap<Object, Object>();
            sessionData.put(Property.MESSAGE_TYPE_KEY, messageType);
        }
        this.provider.openRemoteSession(this.outboundListener, this.location, sessionData);
    }

    /**
     * Closes the listening location, pauses 200 ms, then stops the provider; an interrupt during
     * the pause is swallowed and shutdown continues.
     */
    public void stop() {
        if (this.provider != null) {
            this.provider.closeLocal(this.location);
            try {
                Thread.sleep(200);
            } catch (final InterruptedException e) {}
            this.provider.stop();
        }
        this.inboundListening = false;
        log.info("UISession stopped.");
    }

    /**
     * These hooks do nothing here; UIClient and UIServer override them to track their sessions.
     */
    protected void outboundSessionCreated(final Session outgoing) {

    }

    protected void inboundSessionCreated(final Session session) {

    }

    protected void sessionEnded(final Session session) {

    }

    /**
     * Loads the class without initializing it, through this class's loader, so the registered type
     * names must be visible to that loader.
     */
    private static Class<?> loadMessageType(final String name) throws ClassNotFoundException {
        return Class.forName(name, false, UISession.class.getClassLoader());
    }

    private class InboundListener implements ISessionListener, IMessageReceiver {

        @Override
        public void sessionCreated(final Session incoming) {
            // Both SetMessageTypeMessage classes are accepted; the outbound listener sends the
            // renrilin one.
            incoming.setMessageReceiver(this, SetMessageTypeMessage.class);
            incoming.setMessageReceiver(this, com.renrilin.messaging.ui.message.SetMessageTypeMessage.class);
            incoming.setMessageReceiver(this, LogMessage.class);

            // Every ISessionMessage goes to the proxied default receiver.
            incoming.setMessageReceiver(UISession.this.proxyReceiver, ISessionMessage.class);

            for (final ReceiverEntry entry : UISession.this.receivers) {
                incoming.setMessageReceiver(entry.getProxy(), entry.getMessageType());
            }

            // The subclass hook runs last, so it sees a session whose receivers are already in
            // place.
            UISession.this.inboundSessionCreated(incoming);
        }

        @Override
        public void sessionReady(final Session session) {}

        @Override
        public void sessionEnded(final Session session) {
            UISession.this.sessionEnded(session);
        }

        /**
         * Handles a LogMessage by re-logging it under the sender's class name, prefixed with its
         * application name; a LogMessage without a class name is dropped.
         */
        @Override
        public void receiveMessage(final IMessage message) {
            if (message instanceof LogMessage) {
                final LogMessage logMsg = (LogMessage) message;
                final String loggerName = logMsg.getClassName();
                if (LangUtils.hasValue(loggerName)) {
                    final Logger logger = LoggerFactory.getLogger(loggerName);
                    logger.log(logMsg.getLevel(), "[" + logMsg.getApplicationName() + "] " + logMsg.getMessage());
                }
            } else if (message instanceof SetMessageTypeMessage) {
                final SetMessageTypeMessage msg = (SetMessageTypeMessage) message;
                final Session session = msg.getSession();
                final String messageType = msg.getMessageType();
                final long clientSessionId = msg.getClientSessionId();
                try {
                    // The stored Class is what UIServer uses to filter outgoing messages; an
                    // unknown class name stores nothing and sends no reply, so the client never
                    // gets connected().
                    session.put(Property.MESSAGE_TYPE_KEY, loadMessageType(messageType));
                    session.put(Property.UICLIENT_SESSION_ID, clientSessionId);
                    // The confirmation is sent only after both properties are stored, so the
                    // server can address the session by type as soon as the client is told.
                    session.sendMessage(new SetMessageTypeResultMessage());
                } catch (final ClassNotFoundException e) {
                    log.warn("Class not found for set message type! - messageType=" + messageType + ", session=" + session);
                } catch (final MessageException e) {
                    log.warn("Exception sending set message type result! - session=" + session);
                }
            } else if (message instanceof com.renrilin.messaging.ui.message.SetMessageTypeMessage) {
                final com.renrilin.messaging.ui.message.SetMessageTypeMessage msg = (com.renrilin.messaging.ui.message.SetMessageTypeMessage) message;
                final Session session = msg.getSession();
                final String messageType = msg.getMessageType();
                final long clientSessionId = msg.getClientSessionId();
                try {
                    session.put(Property.MESSAGE_TYPE_KEY, loadMessageType(messageType));
                    session.put(Property.UICLIENT_SESSION_ID, clientSessionId);
                    session.sendMessage(new com.renrilin.messaging.ui.message.SetMessageTypeResultMessage());
                } catch (final ClassNotFoundException e) {
                    log.warn("Class not found for set message type! - messageType=" + messageType + ", session=" + session);
                } catch (final MessageException e) {
                    log.warn("Exception sending set message type result! - session=" + session);
                }
            }
        }
    }

    private class OutboundListener implements ISessionListener, IMessageReceiver {
        /**
         * Milliseconds at the time this listener was created, one value per UISession, sent with
         * every type registration from this instance.
         */
        private final long clientSessionId = System.currentTimeMillis();

        @Override
        public void sessionCreated(final Session outgoing) {
            outgoing.setMessageReceiver(this, com.renrilin.messaging.ui.message.SetMessageTypeResultMessage.class);
            outgoing.setMessageReceiver(UISession.this.proxyReceiver, ISessionMessage.class);
            UISession.this.outboundSessionCreated(outgoing);
        }

        @Override
        public void sessionReady(final Session session) {
            // The type comes from the session data that connect passed to openRemoteSession.
            final Class<?> messageType = (Class<?>) session.get(Property.MESSAGE_TYPE_KEY);
            if (messageType != null) {
                try {
                    session.sendMessage(new com.renrilin.messaging.ui.message.SetMessageTypeMessage(messageType.getName(), this.clientSessionId));
                } catch (final MessageException e) {
                    log.warn("Exception sending message type message! - session=" + session, e);
                }
            }
        }

        @Override
        public void sessionEnded(final Session session) {
            UISession.this.sessionEnded(session);

            // The cast holds when the default receiver is an IClientReceiver, as UIClient's
            // constructors supply.
            final IClientReceiver receiver = (IClientReceiver) UISession.this.messageReceiver;
            receiver.disconnected();
        }

        @Override
        public void receiveMessage(final IMessage message) {
            // connected() runs once for each result message received; any other message is only
            // logged as a warning.
            if (message instanceof com.renrilin.messaging.ui.message.SetMessageTypeResultMessage) {
                final IClientReceiver receiver = (IClientReceiver) UISession.this.messageReceiver;
                receiver.connected();
            } else {
                log.warn("Unexpected message received by UISession's OutboundListener - " + message);
            }
        }

    }

    /**
     * Pairs an extra receiver's proxy with the message type it is registered for on each inbound
     * session.
     */
    private class ReceiverEntry {
        private final MessageReceiverProxy proxy;
        private final Class messageType;

        private ReceiverEntry(final MessageReceiverProxy proxy, final Class messageType) {
            this.proxy = proxy;
            this.messageType = messageType;
        }

        public MessageReceiverProxy getProxy() {
            return this.proxy;
        }

        public Class getMessageType() {
            return this.messageType;
        }

    }
}
