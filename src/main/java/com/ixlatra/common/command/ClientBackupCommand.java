/*
 * Base for commands that act on a client's backup: init keeps the app as an IClientBackupApp, and
 * helpers look up a backup entity or backup server through it by source and target GUIDs,
 * returning null when no app is set.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IClientBackupApp;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Arrays;

public abstract class ClientBackupCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(ClientBackupCommand.class);

    protected IClientBackupApp app;

    @Override
    public void init(IBackupApp app) {
        // An app of another type throws ClassCastException here.
        this.app = (IClientBackupApp) app;
    }

    /**
     * Reads args as target, sourceGuid, targetGuid: 'true 12 34' looks up target=true, source 12,
     * target 34, and extra arguments are ignored. Any text but 'true' in any case gives false, and
     * a non-numeric GUID throws NumberFormatException. With fewer than three args or no match it
     * logs and returns null.
     */
    protected final BackupEntity<?, ?, ?> getBackupEntity(String[] args) {
        if (args.length >= 3) {
            final boolean target = Boolean.parseBoolean(args[0]);
            final long sourceGuid = Long.parseLong(args[1]);
            final long targetGuid = Long.parseLong(args[2]);

            final BackupEntity<?, ?, ?> be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                return be;
            }

            log.info("BackupEntity NOT FOUND running " + this + "! target=" + target
                + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
        } else {
            log.info("BackupEntity NOT FOUND. Invalid args=" + Arrays.toString(args));
        }

        return null;
    }

    protected BackupEntity<?, ?, ?> getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
        if (app == null) {
            return null;
        }

        return app.getBackup().getBackupEntity(target, sourceGuid, targetGuid);
    }

    protected BackupServer getBackupSource(long sourceGuid, long targetGuid) {
        if (app == null) {
            return null;
        }

        return app.getBackup().getBackupServer(sourceGuid, targetGuid);
    }

}
