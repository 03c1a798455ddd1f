/*
 * Only in a development environment, picks the first existing test data directory and makes it the
 * single backup path of every backup set. The search tries each name in turn. It works on the
 * config from getConfigClone and publishes the result through Services.updateConfig. If no
 * directory matches, it sets a system error on the result.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ConfigModel;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.List;

public class SelectTestDataCommand implements IDesktopCommand {
    private static final Logger log = LoggerFactory.getLogger(SelectTestDataCommand.class);

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // used only in dev!
        if (!SystemProperties.isDevEnv()) {
            return;
        }

        log.info("Changing selection to /testdata");
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        String userhome = null;
        String root = SystemProperties.isOs(Os.Windows) ? "C:/" : "/";
        // Order sets priority: the "selected" subdirectories are tried before the plain testdata
        // ones. For each name the "~/" form is checked before the root-prefixed form, and the
        // first existing directory ends the search.
        String[] dirs = { "testdata/selected", "cp/testdata/selected", "work/testdata/selected", "testdata",
                "cp/testdata", "work/testdata" };
        for (String name : dirs) {
            File dir = new File("~/" + name);
            if (dir.exists() && dir.isDirectory()) {
                userhome = dir.getAbsolutePath();
                break;
            }
            dir = new File(root + name);
            if (dir.exists() && dir.isDirectory()) {
                userhome = dir.getAbsolutePath();
                break;
            }
        }
        if (LangUtils.hasValue(userhome)) {
            // we found first file
            PathSet pathSet = new PathSet();
            pathSet.addPath(new Path(userhome, true));
            List<BackupSetConfig> sets = sc.serviceBackup.backup.backupSets.values();
            for (BackupSetConfig set : sets) {
                // Every backup set receives the same PathSet instance, holding just the found
                // directory.
                set.backupPaths.pathSet.setValue(pathSet);
            }
            Services.getInstance().updateConfig(sc, null);
        } else {
            result.setSystemError("Unable to find testdata.");
        }
    }

    @Override
    public void init(IBackupApp app) {
        // do nothing
    }

}
