/*
 * Lets one field carry several PropertyDefault entries; PropertyPopulator adds them to any single
 * PropertyDefault present.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Wrapper for multiple PropertyDefault values.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyDefaults {
    PropertyDefault[] value();
}
