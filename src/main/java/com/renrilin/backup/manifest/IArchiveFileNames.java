/*
 * Names the files kept in an archive folder, each built from the shared "cp" prefix, so changing
 * PREFIX renames every one of them. File manifest side files add one letter to the file manifest
 * name; for example, FMF_INDEX_NAME is "cpfmfx" and FMF_STATS_NAME is "cpfmfs".
 */
package com.renrilin.backup.manifest;

public interface IArchiveFileNames {
    static final String PREFIX = "cp";
    static final String SEALED = PREFIX + "sealed";
    static final String TX_LOG_NAME = PREFIX + "tl";
    static final String FILE_MANIFEST_NAME = PREFIX + "fmf";
    static final String FMF_INDEX_NAME = FILE_MANIFEST_NAME + "x";
    static final String FMF_PARENT_CHILD_NAME = FILE_MANIFEST_NAME + "p";
    static final String FMF_STATS_NAME = FILE_MANIFEST_NAME + "s";
    static final String HISTORY_DATA_FILE_NAME = PREFIX + "hdf";
    static final String BLOCK_MANIFEST_NAME = PREFIX + "bmf";
    static final String BLOCK_DATA_FILE_NAME = PREFIX + "bdf";
    static final String BACKUP_PATHS_NAME = PREFIX + "bp";
    static final String RETENTION_POLICY_NAME = PREFIX + "rp";
    static final String MULTI_FOLDER_PREFIX = PREFIX + "bf";
    /**
     * PROPERTIES_NAME and LOG_NAME put a dot after the prefix, giving "cp.properties" and
     * "cp.log", unlike the other names, which append letters directly.
     */
    static final String PROPERTIES_NAME = PREFIX + ".properties";
    static final String RELATED_PATHS_PREFIX = PREFIX + "sbfp.";
    static final String LOG_NAME = PREFIX + ".log";
    static final String FILE_TODOS_NAME = PREFIX + "ft";
    static final String GLOBAL_FILE_TODOS_NAME = PREFIX + "gft";
    static final String SCAN_STATS_NAME = PREFIX + "ss";
    static final String EVENT_TODOS_PREFIX = PREFIX + "ets_";

    /** For persisting the source manifest version */
    static final String MANIFEST_VERSION = "MANIFEST_VERSION";

}
