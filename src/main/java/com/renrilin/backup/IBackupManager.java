/*
 * Contract for starting, stopping and enabling backup, and exposing ciphers.
 */
package com.renrilin.backup;

public interface IBackupManager {

    public void start();

    public void stop();

    public void enableBackup(boolean enable, BackupNotReadyCode reason);

    public BackupCiphers getBackupCiphers();

}
