/*
 * Server side of UI connections that accepts inbound sessions from many clients once start has
 * made UISession listen. Each session is added to a shared set when the session-created hook fires
 * and removed when it ends, and that set is guarded by locking on the set itself. Send paths copy
 * the set under the lock and send outside it. Every outgoing message goes through the private
 * sendMessage, which delivers it only if it is an instance of the type the client registered under
 * MESSAGE_TYPE_KEY. That key is stored by UISession's inbound listener when the client's
 * SetMessageTypeMessage arrives. Responses get the request's id copied onto them and go back on
 * the session the request came from.
 */
package com.renrilin.messaging.ui;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Server end of UI connections; accepts inbound sessions from multiple UI clients.
 */
public class UIServer extends UISession {
    private static final Logger log = LoggerFactory.getLogger(UIServer.class);

    /**
     * Every read and write synchronizes on this set; being a HashSet, each session is held once.
     */
    private final Set<Session> clientSessions = new HashSet<Session>();

    public UIServer(final IMessageProvider provider, final IServerReceiver receiver, final ILocation location) {
        super(provider, receiver, location);
    }

    @Override
    public void start() throws IOException {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    protected void inboundSessionCreated(final Session session) {
        // The base hook runs first, then the session becomes visible to lookups and broadcasts.
        super.inboundSessionCreated(session);

        synchronized (this.clientSessions) {
            this.clientSessions.add(session);
        }
    }

    @Override
    protected void sessionEnded(final Session session) {
        // After removal, id lookups for this session return null or log a warning.
        super.sessionEnded(session);
        synchronized (this.clientSessions) {
            this.clientSessions.remove(session);
        }
    }

    /**
     * Sends to the first session in the snapshot whose id matches; if none matches, only a warning
     * is logged.
     */
    public void sendMessage(final long sessionId, final IMessage msg) {
        // The copy lets the sends run without holding the lock, so they do not block sessions
        // being added or removed meanwhile.
        Set<Session> sessions = new HashSet<Session>();
        synchronized (this.clientSessions) {
            sessions.addAll(this.clientSessions);
        }

        for (final Session clientSession : sessions) {
            if (clientSession.getSessionId() == sessionId) {
                sendMessage(clientSession, msg);
                return;
            }
        }
        log.warn("Unable to send message, session not found. session=" + sessionId + ", message=" + msg);
    }

    /**
     * Linear search under the lock; returns null when no current session has this id.
     */
    public Session getSession(final long sessionId) {
        synchronized (this.clientSessions) {
            for (final Session clientSession : this.clientSessions) {
                if (clientSession.getSessionId() == sessionId) {
                    return clientSession;
                }
            }
            return null;
        }
    }

    public boolean isSession() {
        synchronized (this.clientSessions) {
            if (this.clientSessions.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * A null or valueless appCode returns false at once; otherwise true when any session's
     * APP_CODE property equals it exactly.
     */
    public boolean isConnected(final String appCode) {
        boolean connected = false;

        if (!LangUtils.hasValue(appCode)) {
            return connected;
        }

        synchronized (this.clientSessions) {
            if (this.clientSessions.isEmpty()) {
                return connected;
            } else {

                for (final Session clientSession : this.clientSessions) {
                    // APP_CODE values are read as Strings; a session without the property gives
                    // null and is skipped by hasValue.
                    final String clientAppCode = (String) clientSession.get(UISession.Property.APP_CODE);
                    if (LangUtils.hasValue(clientAppCode) && clientAppCode.equals(appCode)) {
                        connected = true;
                        break;
                    }
                }
            }
        }
        return connected;
    }

    /**
     * A session matches when its registered type is desiredType or a supertype of it; e.g.
     * registered ISessionMessage with desiredType a class implementing it gives true, while the
     * reverse gives false. Sessions with no registered type are skipped.
     */
    public boolean isConnected(final Class<?> desiredType) {
        boolean connected = false;
        synchronized (this.clientSessions) {
            if (this.clientSessions.isEmpty()) {
                return connected;
            } else {
                for (final Session clientSession : this.clientSessions) {
                    final Class<?> sessionType = (Class<?>) clientSession.get(UISession.Property.MESSAGE_TYPE_KEY);
                    if (sessionType != null) {
                        if (sessionType.isAssignableFrom(desiredType)) {
                            connected = true;
                            break;
                        }
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Every current session is offered the message, but the type filter in the private sendMessage
     * drops it for sessions whose registered type it is not an instance of.
     */
    public void sendBroadcast(final IMessage message) {
        Set<Session> sessions = new HashSet<Session>();
        synchronized (this.clientSessions) {
            sessions.addAll(this.clientSessions);
        }

        if (!sessions.isEmpty()) {
            for (final Session clientSession : sessions) {
                sendMessage(clientSession, message);
            }
        }
    }

    /**
     * The request id is copied only when the request is an IRequestMessage and the response an
     * IResponseMessage; otherwise the response is sent unchanged. requestMessage is dereferenced,
     * so it must not be null.
     */
    public void sendResponse(final IMessage requestMessage, final IMessage responseMessage) {
        if ((responseMessage instanceof IResponseMessage) && (requestMessage instanceof IRequestMessage)) {
            final IRequestMessage request = (IRequestMessage) requestMessage;
            final IResponseMessage response = (IResponseMessage) responseMessage;
            response.setRequestId(request.getRequestId());
        }
        sendMessage(requestMessage.getSession(), responseMessage);
    }

    /**
     * A null request means the message is broadcast to all sessions instead of answered.
     */
    public void sendMessage(final IMessage request, final IMessage response) {
        if (request != null) {
            sendResponse(request, response);
        } else {
            sendBroadcast(response);
        }
    }

    /**
     * Messages go out only to sessions with a registered type that the message is an instance of;
     * a session without a type gets a warning and nothing is sent.
     */
    private void sendMessage(final Session session, final IMessage message) {
        try {
            final Class clientType = (Class) session.get(UISession.Property.MESSAGE_TYPE_KEY);
            if (clientType != null) {
                if (clientType.isInstance(message)) {
                    if (log.isTraceEnabled()) {
                        // The message is serialized only when trace logging is on, to report its
                        // size; a null byte array counts as 0.
                        final byte[] bytes = message.toBytes();
                        final long byteCount = (bytes == null) ? 0 : bytes.length;
                        log.trace("SENDING {} ({} bytes) to UI - {}", message.getClass().getSimpleName(), byteCount,
                                message);
                    } else if (log.isTraceEnabled()) {
                        log.trace("SENDING " + message.getClass().getSimpleName() + " to UI - " + message);
                    }
                    session.sendMessage(message);
                } else {
                    log.debug("Ignoring message, not the correct type for session! - message=" + message + ", session="
                            + session + ", expectedType=" + clientType.getSimpleName());
                }
            } else {
                log.warn("Missing message type key in session! - message=" + message + ", session=" + session);
            }
        } catch (final MessagingClosed e) {
            log.debug("UI connection closed sending " + message);
        } catch (final Exception e) {
            log.info("Exception sending message to UI!" + e + ", " + this, e);
        }
    }
}
