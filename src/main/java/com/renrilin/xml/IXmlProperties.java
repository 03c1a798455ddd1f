package com.renrilin.xml;

/** Options handed to the transformers that accept them. */
public interface IXmlProperties {
}
