package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A config kept in an xml file: save() writes it there and fromXml(properties) reads it back.
 */
public abstract class AConfigFile extends AConfig {

    private static final long serialVersionUID = -1791180788530425296L;

    private static final Logger log = LoggerFactory.getLogger(AConfigFile.class);

    private File configXmlFile;

    public AConfigFile(String logId) {
        super(logId);
    }

    /**
     * The folder that holds the config files.
     */
    public abstract String getConfPath();

    public File getConfigXmlFile() {
        return configXmlFile;
    }

    public void setConfigXmlFile(File configXmlFile) {
        this.configXmlFile = configXmlFile;
    }

    /**
     * Removes the config file, so the next load starts from the other layers.
     */
    public boolean delete() {
        return configXmlFile.delete();
    }

    public void fromXml(ConfigProperties properties) throws Exception {
        fromXml(configXmlFile, properties);
    }

    public void fromXml(File file, ConfigProperties properties) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            fromXml(in, properties);
        }
    }

    /**
     * Writes the whole config to a temporary file beside the config file, then moves it into
     * place, so a failed write leaves the previous file as it was. Failures are logged.
     */
    public synchronized void save() {
        File file = configXmlFile;
        File tmp = new File(file.getPath() + ".tmp");
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(tmp)) {
                toXml(out, new ConfigProperties());
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            log.warn("Unable to save config " + getLogId() + " to " + file + ", " + e, e);
            tmp.delete();
        }
    }
}
