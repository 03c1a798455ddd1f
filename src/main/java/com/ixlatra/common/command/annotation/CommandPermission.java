/*
 * Documented, runtime-retained field annotation listing a command's permission strings; the array
 * has no default, so every use must supply it.
 */
package com.ixlatra.common.command.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface CommandPermission {
    String[] value();
}
