/*
 * Operations on a whole backup manifest: dumping with optional checksum verification, producing
 * report entries for a DataKey through a callback, reading the total backup length and block
 * verification count, storing IndexingStats and clearing the search index.
 */
package com.renrilin.backup.manifest;

import com.renrilin.archive.IndexingStats;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;

import java.io.IOException;

public interface IManifest {
    
    void dump(long limit, boolean verifyChecksums, BackupCiphers backupCiphers) throws IOException;

    long generateReportEntries(ArchiveMetadataEntryHandler callback, DataKey dataKey) throws IOException;

    long getTotalBackupLength() throws IOException;

    long getBlockVerificationCount() throws IOException;
    
    void setIndexingStats(IndexingStats stats) throws IOException;
    
    IndexingStats getIndexingStats() throws IOException;

    void clearSearchIndex() throws IOException;
    
}
