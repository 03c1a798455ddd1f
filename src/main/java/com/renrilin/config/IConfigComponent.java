package com.renrilin.config;

import java.io.Serializable;

/**
 * A group of config items; its public ConfigItem, ConfigMap and IConfigComponent fields are read
 * and written by ConfigXmlTransformer.
 */
public interface IConfigComponent extends Serializable {
}
