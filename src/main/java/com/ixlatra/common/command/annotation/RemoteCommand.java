package com.ixlatra.common.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation defines a field as a command.
 * This field/command represents a command that will only be sent/received remotely.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface RemoteCommand {
    // Unlike Command, impl has no default here and there is no cls element, so every use must name
    // impl.
    boolean visible();

    String impl();

    String[] aliases() default {};
}
