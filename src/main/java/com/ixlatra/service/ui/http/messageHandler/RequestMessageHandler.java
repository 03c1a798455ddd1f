package com.ixlatra.service.ui.http.messageHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that allows the binding of a request handler implementation to a request message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestMessageHandler {
    /**
     * The named handler class is read at runtime, hence RUNTIME retention.
     */
    Class<? extends IRequestMessageHandler> value();
}
