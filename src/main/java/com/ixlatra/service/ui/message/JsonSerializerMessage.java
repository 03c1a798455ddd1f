/*
 * Base for serializer messages whose toJson builds a new RestJsonBuilder on each call and writes
 * the instance with no fields excluded, unless a subclass overrides it.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.SerializerMessage;

public abstract class JsonSerializerMessage extends SerializerMessage implements IJsonMessage {

    private static final long serialVersionUID = 338847283191801864L;

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}
