/*
 * Sends outgoing messages to one WebSocket client as JSON text frames. The public sendMessage
 * drops the message if its WebSocketEventSession is closed and then asks isMessageAuthorized. That
 * check passes everything when CpsProperty.HttpServer.DISABLED is true, passes
 * IHttpNoAuthLegacyMessage types such as UsersMessage, and otherwise requires an authenticated
 * session. The JSON-writing sendMessage wraps each body under its simple class name, the same
 * single-key shape the incoming controller parses, and writes it asynchronously. The closed flag,
 * timestamps and IO counter serve the IMessageSender interface.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.CpsProperty;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.ui.message.IHttpNoAuthLegacyMessage;
import com.ixlatra.service.ui.message.IWebSocketEventMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageSender;
import com.renrilin.messaging.MessageException;
import com.renrilin.net.IOCounter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.WriteCallback;

public class WebSocketEventSender implements IMessageSender {
    private static final Logger log = LoggerFactory.getLogger(WebSocketEventSender.class, "WS:: ");

    private final RemoteEndpoint wsEndpoint;
    private final IOCounter ioCounter = new IOCounter();
    private boolean closed = false;

    /**
     * Both timestamps start at construction time and change only through their setters.
     */
    private long lastReadTime = System.currentTimeMillis();
    private long lastWriteTime = System.currentTimeMillis();

    private UIController ui;

    public WebSocketEventSender(RemoteEndpoint wsEndpoint, UIController ui) {
        this.wsEndpoint = wsEndpoint;
        this.ui = ui;
    }

    @Override
    public void sendMessage(IMessage message) throws MessageException {
        // The assert runs only when assertions are enabled; the cast below needs getSession to
        // return a WebSocketEventSession.
        assert (message instanceof IWebSocketEventMessage);
        final WebSocketEventSession session = (WebSocketEventSession) message.getSession();
        // Checks the session's closed state, not this sender's own closed flag.
        if (session.isClosed()) {
            log.debug("Unable to send message, socket is closed. messageName={}", message.getClass().getSimpleName());
            return;
        }

        boolean authorized = isMessageAuthorized(message);
        if (authorized) {
            sendMessage((IWebSocketEventMessage)message);

        } else {
            if (message instanceof UpdateLicenseMessage) {
                // Unauthenticated clients get the application status instead of the license update
                ApplicationStatusMessage authMsg = ui.buildApplicationStatusMessage();
                sendMessage((IJsonMessage) authMsg);

            } else {
                // Any other unauthorized message is dropped with only a debug log, and the caller
                // gets no exception.
                log.debug("Ignoring message, client is not authenticated. messageName={}", message.getClass().getSimpleName());
            }
        }
    }

    private boolean isMessageAuthorized(IMessage message) {
        final boolean authDisabled = CpsProperty.HttpServer.DISABLED.getValue();
        if (authDisabled) {
            return true;
        }
        if (message instanceof IHttpNoAuthLegacyMessage) {
            return true;
        }
        final WebSocketEventSession session = (WebSocketEventSession) message.getSession();
        return session.isAuthenticated();
    }

    private void sendMessage(IJsonMessage message) throws MessageException {
        String msgJsonString = message.toJson();

        // Wrap message type field to indicate message body type
        JsonObject jsonObject = new JsonObject();
        // getAsJsonObject throws IllegalStateException if toJson produced something other than a
        // JSON object, such as an array.
        JsonElement jsonMessage = new JsonParser().parse(msgJsonString).getAsJsonObject();
        final String messageName = message.getClass().getSimpleName();
        // Example: a UsersMessage goes out as {"UsersMessage":{...}}, so the client reads the
        // message type from the single key.
        jsonObject.add(messageName, jsonMessage);

        // Jetty reports the write outcome here after sendString has returned, so failures are only
        // logged and never reach the caller of sendMessage.
        final WriteCallback writeCallback = new WriteCallback() {
            @Override
            public void writeFailed(Throwable t) {
                log.debug("Message failed to send, message={}", messageName, t);
                log.warn("Message failed to send, message={}, reason: {}", messageName, t.getMessage());
            }

            @Override
            public void writeSuccess() {
                log.trace("Message sent successfully, message={}", messageName);
            }
        };

        log.trace("Sending message: messageName={}", message.getClass().getSimpleName());
        // sendString with a callback returns without waiting for the frame to be written.
        wsEndpoint.sendString(jsonObject.toString(), writeCallback);
    }

    @Override
    public void close() {
        // Only sets the flag; it does not touch the Jetty endpoint, and the public sendMessage
        // checks the session's state rather than this flag.
        this.closed = true;
    }

    @Override
    public boolean isActive() {
        return !closed;
    }

    @Override
    public long getLastReadTime() {
        return lastReadTime;
    }

    @Override
    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    @Override
    public long getLastWriteTime() {
        return lastWriteTime;
    }

    @Override
    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }

    @Override
    public IOCounter getIoCounter() {
        return ioCounter;
    }

    @Override
    public double getReadRateInBytesPerSec() {
        // These rates come from ioCounter's read and write counters; nothing in this class adds
        // bytes to those counters.
        return ioCounter.getReadCounter().getRate();
    }

    @Override
    public double getAverageReadRateInBytesPerSec() {
        return ioCounter.getReadCounter().getAverageRate();
    }

    @Override
    public double getWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getRate();
    }

    @Override
    public double getAverageWriteRateInBytesPerSec() {
        return ioCounter.getWriteCounter().getAverageRate();
    }

    @Override
    public int getNumberPendingMessages() {
        // Messages are not queued here
        return 0;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

}
