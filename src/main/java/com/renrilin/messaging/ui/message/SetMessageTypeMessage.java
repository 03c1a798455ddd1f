/*
 * Carries a message type name and a client session id. The two-argument constructor hands both to
 * the superclass as an object array, and fromBytes reads them back as the first two tokens in that
 * same order.
 */
package com.renrilin.messaging.ui.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public class SetMessageTypeMessage extends TokenMessage implements IMessage {

    private static final long serialVersionUID = -1517857925123433717L;

    private String messageType;
    private long clientSessionId;

    public SetMessageTypeMessage() {
        super();
    }

    public SetMessageTypeMessage(String value, long clientSessionId) {
        super(new Object[] { value, clientSessionId });
    }

    public String getMessageType() {
        return messageType;
    }

    public long getClientSessionId() {
        return clientSessionId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        StringTokenizer tokens = getTokenizer();
        if (tokens == null) {
            return;
        }
        // Tokens are read without hasMoreTokens checks, so a payload with no tokens left makes
        // nextToken throw NoSuchElementException.
        messageType = tokens.nextToken();
        clientSessionId = getLong(tokens);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
