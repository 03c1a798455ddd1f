/*
 * Reacts to volumes being attached or detached by asking each backup server whose manifest lives
 * on such a volume to recheck its manifest initialization. The watcher calls changedVolumes, which
 * sends the root of every added and every removed volume through checkManifests; initialVolumes
 * only logs.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;

import java.io.File;
import java.util.Collection;
import java.util.List;

public class ManifestVolumeHandler implements VolumeWatcher.IVolumeHandler {
    private static final Logger log = LoggerFactory.getLogger(ManifestVolumeHandler.class);
    private final TargetBackupManager backup;

    public ManifestVolumeHandler(TargetBackupManager backup) {
        this.backup = backup;
    }

    /**
     * A server is rechecked only when it is in use for backup and rootPath.contains reports its
     * manifest path inside the volume root; all other servers are skipped.
     */
    private void checkManifests(File volume) {
        Path rootPath = new Path(FileUtility.getSafePath(volume), true);
        List<BackupServer> sources = backup.getBackupServers();
        for (BackupServer source : sources) {
            if (!source.isUsingForBackup()) {
                continue;
            }

            Path manifestPath = new Path(source.getManifestMgr().getManifestPath(), true);
            if (rootPath.contains(manifestPath)) {
                source.checkManifestInitialization();
            }
        }
    }

    @Override
    public void initialVolumes(Collection<Volume> volumes) {
        log.info("Initial volumes=" + volumes);
    }

    @Override
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        for (Volume volume : added) {
            log.debug("Checking sources for added volume=" + volume);
            checkManifests(volume.getRootDir());
        }
        // Removed volumes go through the same check, so servers whose manifests sat on a volume
        // that has gone away also recheck.
        for (Volume volume : removed) {
            log.debug("Checking sources for removed volume=" + volume);
            checkManifests(volume.getRootDir());
        }
    }
}
