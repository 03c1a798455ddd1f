/*
 * Interface for the services a backup set relies on: rescanning after a change or an error,
 * checking a set with an optional forced delete check, sending events, and keeping watch paths
 * current. It also gives access to the metadata handler, ciphers, root paths and a backup client
 * looked up by code, and it can wake the scanner or the selector.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.os.RootPaths;
import com.renrilin.os.metadata.IMetadataHandler;

import java.io.File;

public interface IBackupSetResource {

    public String getCachePath();

    public void rescanDueToChange(BackupSet backupSet);

    public void rescanDueToError(BackupSet backupSet);

    public void check(BackupSet backupSet, boolean forceCheckForDeletes) throws ControlException;

    public void sendEvent(IBackupEvent event);

    public void updateWatchPaths();

    public IBackupPathsListener getBackupPathsListener();

    public void addBackupFileToManualWatcher(File file) throws Exception;

    public IMetadataHandler getMetadataHandler();

    public BackupCiphers getBackupCiphers();

    public RootPaths getRootPaths();

    public void wakeupBackupScanner();

    public void wakeupBackupSelector(WakeupCode wakeupCode);

    public void updateBackupFrequency(BackupSet backupSet, long curTime);

    public BackupClient getBackupClient(long code);

    public void updateBackupSets();
}
