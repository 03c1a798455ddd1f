/*
 * Base for request messages whose toJson builds a new RestJsonBuilder on each call and writes the
 * instance with no fields excluded, unless a subclass overrides it.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.RequestMessage;

public abstract class JsonRequestMessage extends RequestMessage implements IJsonMessage {

    private static final long serialVersionUID = -5037449059036816134L;

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}
