/*
 * Runtime-retained field annotation holding a command's usage text as its one required value.
 */
package com.ixlatra.common.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface CommandUsage {
    String value();
}
