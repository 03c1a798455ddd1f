/*
 * Moves the UI properties file from its older location to the one CpdFolders now returns. The old
 * file is "conf/my.ui.properties" under the working directory when that exists and is writable,
 * and otherwise "my.ui.properties" in the app's library folder. moveConfigFile calls
 * CpdFolders.getConfFile, so CpdFolders.init must have run first, or it throws.
 */
package com.ixlatra.desktop;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * CpdFoldersDeprecated is used to migrate configuration parameters from CpdFoldersDeprecated to CpdFolders.
 */
@Deprecated
public class CpdFoldersDeprecated {

    private static final Logger log = LoggerFactory.getLogger(CpdFoldersDeprecated.class);

    private static final String MY_PROPERTIES_PREFIX = "my.";
    private static final String INSTALLED_CONF_PATH = "conf";
    private static final String NAME = "ui";

    private CpdFoldersDeprecated() {
    }

    public String getConfFile() {
        String confPath;
        // Only an existing, writable file in the working-directory conf folder counts; otherwise
        // the library folder is used, even if no file is there.
        if (isConfExistsAndWritable()) {
            confPath = INSTALLED_CONF_PATH;
        } else {
            confPath = ClientCommonFolders.getLibrary(CPDesktop.getAppBaseName());
        }
        confPath = FileUtility.fixSeparators(confPath);
        return confPath + "/" + MY_PROPERTIES_PREFIX + NAME + ".properties";
    }

    private boolean isConfExistsAndWritable() {
        final String filename = INSTALLED_CONF_PATH + "/" + MY_PROPERTIES_PREFIX + NAME + ".properties";
        final File myPropsFile = new File(filename);
        return myPropsFile.exists() && myPropsFile.canWrite();
    }

    /**
     * Move CpdFoldersDeprecated files to new location.
     */
    public static void moveConfigFile() {
        // Development runs are never migrated.
        if (SystemProperties.isDevEnv()) {
            return;
        }
        final CpdFoldersDeprecated oldFolders = new CpdFoldersDeprecated();
        final File confFile = new File(oldFolders.getConfFile());
        if (!confFile.exists()) {
            log.info("CpdFoldersMigrate is not necessary. " + confFile + " file does not exists.");
            return;
        }
        moveFile(oldFolders.getConfFile(), CpdFolders.getConfFile());
    }

    private static void moveFile(String oldFileStr, String newFileStr) {
        final File oldFile = new File(oldFileStr).getAbsoluteFile();
        final File newFile = new File(newFileStr).getAbsoluteFile();
        // Nothing is done when both paths resolve to the same file or the old file is gone.
        if (oldFile.equals(newFile) || !oldFile.exists()) {
            return;
        }

        boolean success = false;
        try {
            // renameTo reports failure by returning false. That and any thrown error are logged as
            // warnings, not passed on, and the method returns normally.
            success = oldFile.renameTo(newFile);
            if (success) {
                log.info("CpdFoldersMigrate: MOVED " + oldFile + " TO " + newFile);
            } else {
                log.warn("CpdFoldersMigrate: Unable to move " + oldFile + " TO " + newFile);
            }
        } catch (final Throwable e) {
            log.warn("CpdFoldersMigrate: Unable to move " + oldFile + " TO " + newFile, e);
        }
    }
}
