package com.renrilin.config.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The xml element name of a config item or component.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface ConfigId {
    String value();
}
