package com.ixlatra.service.ui.http.messageHandler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that allows the binding of a response handler implementation to a response message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResponseMessageHandler {
    /**
     * Must extend the abstract base, which implies a constructor taking CPService.
     */
    Class<? extends AResponseMessageHandler> value();
}
