package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The {@link PropertyNoDefaultAllowed} is used to mark that a property does not allow defaults. This annotation must be
 * used in conjunction with {@link Property} where the {@link PropertyDefaults} does not exist.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyNoDefaultAllowed {}
