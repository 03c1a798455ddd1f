package com.renrilin.messaging.security;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that specifies one or more valid sources for a received message
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD}) public

@interface MessageSources {
    /**
     * @return the valid message sources as a list {@link PeerEntity}s. Required, an empty list will render the annotated
     * receiver unable to receive any messages.
     */
    PeerEntity[] value();
}
