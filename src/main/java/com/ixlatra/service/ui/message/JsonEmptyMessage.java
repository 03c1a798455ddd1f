/*
 * Base for messages with no body, whose toJson returns the empty JSON object {} whatever state a
 * subclass holds, unless a subclass overrides it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.EmptyMessage;

public abstract class JsonEmptyMessage extends EmptyMessage implements IJsonMessage {

    private static final long serialVersionUID = -4811130458197820220L;

    @Override
    public String toJson() {
        return "{}";
    }

}
