package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.xml.XmlTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A whole config: its id and version are the attributes of the xml root, and its fields are read
 * and written by ConfigXmlTransformer. The post steps run after a read when the properties ask for
 * them.
 */
public abstract class AConfig implements IConfigComponent {

    private static final long serialVersionUID = 4390846466958713373L;

    private static final Logger log = LoggerFactory.getLogger(AConfig.class);

    private final String logId;

    public AConfig(String logId) {
        this.logId = logId;
    }

    public abstract String getConfigId();

    public abstract long getVersion();

    public abstract void setVersion(long version);

    /**
     * The id that log lines name this config by; the config id when none was given.
     */
    public String getLogId() {
        return (logId != null) ? logId : getConfigId();
    }

    /**
     * Runs after a read when ConfigProperties.isApplyPost() is true.
     */
    public void fromXmlPost() {
    }

    /**
     * Runs after the default layer is read.
     */
    public void fromXmlPostDefault() {
    }

    /**
     * Runs before each write.
     */
    public void toXmlPre() {
    }

    public void fromXml(String xml) throws Exception {
        fromXml(xml, new ConfigProperties());
    }

    public void fromXml(String xml, ConfigProperties properties) throws Exception {
        fromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), properties);
    }

    protected void fromXml(InputStream in, ConfigProperties properties) throws Exception {
        XmlTool.fromXml(in, this, new ConfigXmlTransformer(properties));
        if (properties.isApplyPost()) {
            fromXmlPost();
        }
    }

    public void toXml(OutputStream out, ConfigProperties properties) throws Exception {
        toXmlPre();
        XmlTool.toXml(out, this, new ConfigXmlTransformer(properties), properties.isFormat());
    }

    public String toXmlString() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toXml(out, new ConfigProperties());
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public void log(ConfigProperties properties) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            toXml(out, properties);
            log.info("CONFIG XML:\n" + new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.warn("Exception logging config xml! " + e, e);
        }
    }

    public void log() {
        log(new ConfigProperties());
    }
}
