/*
 * Client side of a UI connection that opens a single outbound session through UISession.connect
 * and then sends messages and requests over it. The session is stored when the
 * outboundSessionCreated hook fires and cleared when the session ends, and every send method and
 * isConnected read that shared field. Before connect, or after the session ends or closes, each
 * send logs at trace and returns without sending. A closed-messaging error during a send is also
 * logged at trace, and any other MessageException is logged as a warning, so callers never get an
 * exception or a result from a send.
 */
package com.renrilin.messaging.ui;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;

import java.io.IOException;

/**
 * Client end of a UI connection; opens an outbound session and sends messages and requests over it.
 */
public class UIClient extends UISession {

    private static final Logger log = LoggerFactory.getLogger(UIClient.class);

    /**
     * Assigned by the outbound listener when the session is created and nulled when it ends; null
     * means not connected.
     */
    protected Session serverSession;
    private final String appCode;

    /**
     * Passes a null provider, so UISession builds its own default provider.
     */
    public UIClient(final String appCode, final IClientReceiver reciever, final ILocation location) {
        this(appCode, null, reciever, location);
    }

    public UIClient(final String appCode, final IMessageProvider provider, final IClientReceiver receiver,
                    final ILocation location) {
        super(provider, receiver, location);
        this.appCode = appCode;
    }

    public String getAppCode() {
        return appCode;
    }

    @Override
    protected void outboundSessionCreated(final Session session) {
        this.serverSession = session;
    }

    /**
     * Clears the session before running the base hook, so sends made after this point are dropped
     * instead of attempted.
     */
    @Override
    protected void sessionEnded(final Session session) {
        this.serverSession = null;
        super.sessionEnded(session);
    }

    @Override
    public void connect(final Class messageType) throws IOException {
        super.connect(messageType);
    }

    /**
     * Not connecting first is not an error: the message is dropped with only a trace log.
     */
    public void sendMessage(final IMessage message) {
        if (this.serverSession == null || this.serverSession.isClosed()) {
            log.trace("Session is closed.");
        } else {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("UI sending message... " + message);
                }
                this.serverSession.sendMessage(message);
            } catch (final MessagingClosed e) {
                log.trace("Session is closed.");
            } catch (final MessageException e) {
                log.warn("Exception sending to outgoing! - message=" + message + ", e=" + e, e);
            }
        }
    }

    /**
     * Passes null for both receiver and context, so this goes through the three-argument overload,
     * not the two-argument one.
     */
    public void sendRequest(final IRequestMessage request) {
        sendRequest(request, null, null);
    }

    public void sendRequest(final IRequestMessage request, final Object context) {
        if (this.serverSession == null || this.serverSession.isClosed()) {
            log.trace("Session is closed.");
        } else {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("UI sending message... " + request);
                }
                this.serverSession.sendRequest(request, context);
            } catch (final MessagingClosed e) {
                log.trace("Session is closed.");
            } catch (final MessageException e) {
                log.warn("Exception sending to outgoing! - message=" + request + ", e=" + e, e);
            }
        }
    }

    public void sendRequest(final IRequestMessage request, final Object receiver, final Object context) {
        if (this.serverSession == null || this.serverSession.isClosed()) {
            log.trace("Session is closed.");
        } else {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("UI sending message... " + request);
                }
                this.serverSession.sendRequest(request, receiver, context);
            } catch (final MessagingClosed e) {
                log.trace("Session is closed.");
            } catch (final MessageException e) {
                log.warn("Exception sending to outgoing! - message=" + request + ", e=" + e, e);
            }
        }
    }

    /**
     * True only after the outbound session has been created and not yet ended, and while it
     * reports itself open.
     */
    public boolean isConnected() {
        return this.serverSession != null && !this.serverSession.isClosed();
    }
}
