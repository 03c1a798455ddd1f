package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Property annotation is used to declare properties to be managed.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
    /** Constant that is used to determine if the default value for a property has been set. */
    public static final String DEFAULT_VALUE = "ThisIsADefaultValue";

    /**
     * The name of the property.
     * 
     * @return the name of the property.
     */
    String name();

    /**
     * The default value of the property. A default value must be set unless <code>defaultToNull</code> is set to
     * true.
     * 
     * @return The default value.
     */
    String defaultValue() default DEFAULT_VALUE;

    /**
     * Whether the property value requires application restart to take effect or not.
     * 
     * @return <code>true</code> if the property should require application restart.
     */
    boolean requiresRestart();

    /**
     * Whether the property should allow null default values.
     */
    boolean defaultToNull() default false;

    /**
     * Whether this property should be exposed in certain applications.
     */
    boolean exposed() default true;

    /******** WEB properties ************/
    /**
     * Whether this property should ever be requested in the web context.
     */
    boolean webRequestable() default false;

}
