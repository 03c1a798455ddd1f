package com.renrilin.xml.annotation;

import com.renrilin.xml.IXmlTransformer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The transformer that converts a field's value to and from xml.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface XmlTransformer {
    Class<? extends IXmlTransformer> value();
}
