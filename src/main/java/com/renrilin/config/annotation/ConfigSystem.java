package com.renrilin.config.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The System property that mirrors a config item's value.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface ConfigSystem {
    String value();
}
