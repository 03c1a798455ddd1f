/*
 * Turns incoming WebSocket text into typed messages and acts on them. getMessageFromJson expects a
 * JSON object with exactly one entry: the key is a class name in the package of
 * LoginTokenRequestMessage and the value is that class's body. dispatchMessage then routes by
 * type: a login token request may mark the WebSocketEventSession authenticated, a keep-alive is
 * only logged, and any other type is refused. Every failure is caught and logged inside
 * dispatchMessage, so nothing is thrown back to the socket handler and the connection stays open.
 */
package com.ixlatra.service.ui.ws;

import com.ixlatra.service.ui.http.AuthTokenStore;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.ws.message.IWebSocketEventMessage;
import com.ixlatra.service.ui.ws.message.KeepAliveMessage;
import com.ixlatra.service.ui.ws.message.LoginTokenRequestMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Map;
import java.util.Set;

public class WebSocketEventController {
    private static final Logger log = LoggerFactory.getLogger(WebSocketEventController.class, "WS:: ");

    private final Gson gson;
    private final HttpTokenAuthorizer tokenAuthorizer;

    public WebSocketEventController(HttpTokenAuthorizer tokenAuthorizer) {
        this.tokenAuthorizer = tokenAuthorizer;
        this.gson = new RestJsonBuilder().create();
    }

    public void dispatchMessage(String json, WebSocketEventSession wsSession) {
        try {
            IWebSocketEventMessage message = getMessageFromJson(json);
            if (message instanceof LoginTokenRequestMessage) {
                handleMessage((LoginTokenRequestMessage)message, wsSession);

            } else if (message instanceof KeepAliveMessage) {
                log.debug("Received keep alive message");

            } else {
                // A message whose class loads and casts but has no branch here is logged as an
                // unknown message type.
                throw new UnknownMessageException("No handler for message={}", message);
            }
        } catch (InvalidMessageException ime) {
            log.error("Invalid message", ime);
        } catch (UnknownMessageException ume) {
            log.error("Unknown message type", ume);
        } catch (MessageException me) {
            log.debug("Exception while sending message", me);
        } catch (Exception e) {
            // Also catches runtime errors, such as the failed cast in getMessageFromJson.
            log.error("Unexpected error while handling message", e);
        }
    }

    private IWebSocketEventMessage getMessageFromJson(String json) throws InvalidMessageException, UnknownMessageException {
        // Parse JSON to validate and give better error message if invalid
        IWebSocketEventMessage message = null;
        JsonParser parser = new JsonParser();
        JsonElement jsonElement;
        try {
            jsonElement = parser.parse(json);
        } catch (JsonSyntaxException jse) {
            throw new InvalidMessageException("Request message contained invalid JSON", jse);
        }

        JsonObject jsonObject = null;
        // Arrays, primitives and JSON null are not JsonObject, so they fall through to the generic
        // invalid-message error at the end.
        if (jsonElement instanceof JsonObject) {
            jsonObject = (JsonObject) jsonElement;
            Set<Map.Entry<String, JsonElement>> fields = jsonObject.entrySet();
            // Example: {"KeepAliveMessage":{}} passes this check, while {} or an object with two
            // keys is rejected.
            if (fields.size() != 1) {
                throw new InvalidMessageException("Invalid message: expecting only one param but contained {}", fields.size());
            }

            // Get the message name and attempt to find the class with same name
            Map.Entry<String, JsonElement> messageEntry = fields.iterator().next();
            String messageName = messageEntry.getKey();
            try {
                Class<?> messageClass = getMessageClass(messageName);

                // Deserialize message with this class
                JsonElement messageBody = messageEntry.getValue();
                // Gson fills the named class from the entry's value; if that class is not an
                // IWebSocketEventMessage, the cast throws ClassCastException, which escapes to
                // dispatchMessage.
                message = (IWebSocketEventMessage) gson.fromJson(messageBody, messageClass);
                return message;

            } catch (ClassNotFoundException e) {
                throw new UnknownMessageException("Unknown message type, messageName={}", messageName, e);
            }
        }

        throw new InvalidMessageException("Request message was invalid");
    }

    @VisibleForTesting
    void handleMessage(LoginTokenRequestMessage request, WebSocketEventSession session) throws MessageException {
        log.info("Handling request={}", request);
        final String token = request.getToken();

        // An invalid token changes nothing and sends no reply, so the session keeps whatever
        // authentication state it already had.
        final boolean validToken = tokenAuthorizer.isTokenValid(token);
        if (validToken) {
            session.setAuthenticated(new AuthTokenStore.AuthToken(token));
        }
    }

    private static Class<?> getMessageClass(String name) throws ClassNotFoundException {
        // Example: the name KeepAliveMessage resolves to
        // com.ixlatra.service.ui.ws.message.KeepAliveMessage, the package LoginTokenRequestMessage
        // is imported from; a name with no matching class raises ClassNotFoundException.
        StringBuilder msg = new StringBuilder();
        msg.append(LoginTokenRequestMessage.class.getPackage().getName());
        msg.append(".");
        msg.append(name);
        return Class.forName(msg.toString());
    }
}
