/*
 * Runtime-retained field annotation declaring a command: its visibility, the ICommand class that
 * implements it, an optional impl string and optional aliases.
 */
package com.ixlatra.common.command.annotation;

import com.ixlatra.common.command.ICommand;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.FIELD })
public @interface Command {
    boolean visible();

    String impl() default "";

    Class<? extends ICommand> cls();

    String[] aliases() default {};
}
