/*
 * Computes config file paths from the folder of a given config XML file and moves the files found
 * there to the paths CpsFolders reports. moveConfigFiles builds a temporary instance and returns
 * early if its conf file does not exist. Otherwise it moves the conf, login-key, model and copier
 * files in that order. A move is skipped when source and target resolve to the same absolute path,
 * and failures are logged rather than thrown, so one failed move does not stop the rest.
 * CpsFolders.init must have run first, because its getters call verifySetup.
 */
package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;

public class CpsFoldersDeprecated {

    private static final Logger log = LoggerFactory.getLogger(CpsFoldersDeprecated.class);

    private final String name;

    private File configXmlFile;

    /**
     * The passed configXmlFile is stored only long enough for getConfPath to take its parent
     * folder; it is then replaced by conf's XML file name inside that folder. For example
     * "/a/b/x.xml" with a conf file name of "c.xml" gives "/a/b/c.xml".
     */
    private CpsFoldersDeprecated(File configXmlFile, ServiceConfig conf) {
        this.name = conf.getConfigId();

        final String filename = conf.getConfigXmlFile().getName();
        this.configXmlFile = configXmlFile;

        final String confPath = getConfPath();

        File myConfigFile = new File(confPath + filename);
        this.configXmlFile = myConfigFile;
    }

    /**
     * Returns the parent of configXmlFile with a trailing slash, or the relative "conf/" when the
     * field is null.
     */
    public String getConfPath() {
        String path = null;
        if (configXmlFile != null) {
            path = configXmlFile.getParent();
        } else {
            path = "conf";
        }

        if (!path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }

    /**
     * Returns the file path to the config file.
     * 
     * @return The path to the config file.
     */
    public String getConfFile() {
        // HARDCODED
        return configXmlFile.getPath();
    }

    public String getModelFile() {
        // HARDCODED
        return getConfPath() + name + ".model";
    }

    public String getLoginKeyFile() {
        // HARDCODED
        return getConfPath() + name + ".login";
    }

    public String getFileCopierFile() {
        // HARDCODED
        return getConfPath() + name + ".copier";
    }

    public static void moveConfigFiles(File configXmlFile, ServiceConfig conf) {
        final CpsFoldersDeprecated oldFolders = new CpsFoldersDeprecated(configXmlFile, conf);

        // Only the conf file's existence decides whether to proceed; once it exists, all four
        // moves are attempted whether or not the other source files are present.
        final File confFile = new File(oldFolders.getConfFile());
        if (!confFile.exists()) {
            log.info("CpsFoldersMigrate is not necessary. " + confFile.getAbsolutePath() + " file does not exists.");
            return;
        }

        moveConfigFile(oldFolders.getConfFile(), CpsFolders.getConfFile());
        moveConfigFile(oldFolders.getLoginKeyFile(), CpsFolders.getLoginKeyFile());
        moveConfigFile(oldFolders.getModelFile(), CpsFolders.getModelFile());
        moveConfigFile(oldFolders.getFileCopierFile(), CpsFolders.getFileCopierFile());
    }

    private static void moveConfigFile(String oldFileStr, String newFileStr) {
        final File oldFile = new File(oldFileStr).getAbsoluteFile();
        final File newFile = new File(newFileStr).getAbsoluteFile();

        // Compares absolute paths, so a relative and an absolute name for the same file still
        // count as equal and nothing is moved.
        if (oldFile.equals(newFile)) {
            return;
        }

        boolean success = false;
        try {
            FileUtility.ensurePath(newFile);

            // renameTo reports most failures by returning false rather than throwing, so both
            // outcomes end in a warning and the method never throws.
            success = oldFile.renameTo(newFile);
            if (success) {
                log.info("CpsFoldersMigrate: MOVED " + oldFile + " TO " + newFile);
            } else {
                log.warn("CpsFoldersMigrate: Unable to move " + oldFile + " TO " + newFile);
            }
        } catch (Throwable e) {
            log.warn("CpsFoldersMigrate: Unable to move " + oldFile + " TO " + newFile, e);
        }

    }
}
