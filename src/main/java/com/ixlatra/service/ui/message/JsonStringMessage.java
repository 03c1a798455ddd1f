/*
 * Gives string-valued messages a JSON form: the constructors hand an optional value to
 * StringMessage, and toJson writes the message with no fields excluded.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.StringMessage;

/**
 * JSON base for string messages that writes every serializable field.
 */
public abstract class JsonStringMessage extends StringMessage implements IJsonMessage {

    private static final long serialVersionUID = -451923024449185374L;

    public JsonStringMessage() {
    }

    public JsonStringMessage(String value) {
        super(value);
    }

    @Override
    public String toJson() {
        // A new builder is created on every call, so nothing is reused between calls.
        return new RestJsonBuilder().create().toJson(this);
    }
}
