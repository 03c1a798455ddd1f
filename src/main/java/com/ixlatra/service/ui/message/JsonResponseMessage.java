/*
 * Base for response messages whose toJson builds a new RestJsonBuilder on each call and writes the
 * instance with no fields excluded, unless a subclass overrides it.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.ResponseMessage;

public abstract class JsonResponseMessage extends ResponseMessage implements IJsonMessage {

    private static final long serialVersionUID = -8914840603800056617L;

    @Override
    public String toJson() {
        return new RestJsonBuilder().create().toJson(this);
    }
}
