/*
 * Null-safe view of the backup-server stats for the computer whose guid is the backup source;
 * accessors return 0 or false until setStats supplies a snapshot.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.save.BackupServerStats;

import java.text.MessageFormat;

public class BackupServerStatsModel extends BackupStatsModel<BackupServerStats> {

    public BackupServerStatsModel(long guid) {
        // Passing true marks this model as a source, so setStats asserts that the snapshot's
        // source id equals the guid.
        super(guid, true);
    }

    public long getNumRemainingFilesToBackup() {
        return !isEmpty() ? stats.getNumRemainingFilesToBackup() : 0;
    }

    public long getNumRemainingSourceBytesAdjustedWithTodo() {
        return !isEmpty() ? stats.getNumRemainingSourceBytesAdjustedWithTodo() : 0;
    }

    public long getNumBytesScanned() {
        return !isEmpty() ? stats.getNumBytesScanned() : 0;
    }

    public int getNumFilesScanned() {
        return !isEmpty() ? stats.getNumFilesScanned() : 0;
    }

    @Override
    public int getNumFilesBackedUp() {
        return !isEmpty() ? stats.getNumFilesBackedUp() : 0;
    }

    public boolean isScanning() {
        return !isEmpty() ? stats.isScanning() : false;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        if (isEmpty()) {
            // The empty case mirrors the client model with the guid on the source side, for
            // example "(42 --> ?) , EMPTY"; the next line closes the bracket the base left open.
            buffer.append(MessageFormat.format("({0} --> ?) , EMPTY", getGuid()));
        }
        buffer.append(" ]");
        return buffer.toString();
    }

}
