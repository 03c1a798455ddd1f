/*
 * Base for plain messages whose toJson builds a new RestJsonBuilder on each call and serialises
 * the whole instance with no fields excluded.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.Message;

public abstract class JsonMessage extends Message implements IJsonMessage {

    private static final long serialVersionUID = 33884728999801864L;

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}
