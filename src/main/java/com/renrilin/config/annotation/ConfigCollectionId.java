package com.renrilin.config.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The xml element names of a config map and of each of its entries; alternativeItemId names the
 * child element whose text is the entry id when the entry has no id attribute.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface ConfigCollectionId {
    String id();

    String childId();

    String alternativeItemId() default "";
}
