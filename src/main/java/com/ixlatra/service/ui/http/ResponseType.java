/*
 * Annotation for types, kept at runtime so reflection can read it, that names one or more
 * IHttpMessage classes.
 */
package com.ixlatra.service.ui.http;

import com.ixlatra.service.ui.message.IHttpMessage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface ResponseType {
    Class<? extends IHttpMessage>[] value();
}
