/*
 * Holds fixed sizes and load factors for backup data files and block lookup caches, and checks
 * which reduce states count as uninterruptible.
 */
package com.renrilin.backup;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class BackupConstants {

    public static final float DEFAULT_VERIFY_BLOCKS_LOAD_FACTOR = .8f;

    public static final long DEFAULT_MAX_DATA_FILE_SIZE = 4242538496L;

    public static final long SMALL_MAX_DATA_FILE_SIZE = 1021313024L;

    /**
     * Immutable, so the set of uninterruptible states cannot change at run time.
     */
    private static final Set<BackupArchiveProperties.ReduceState> UNINTERRUPTIBLE_STATES = ImmutableSet.of(
							    		BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS, 
							    		BackupArchiveProperties.ReduceState.STEP_3_COMPACT_FILES
							    	);

    public static interface BlockLookupCacheDefaults {
        static final float weakLoadFactor = .8f;
        static final float strongLoadFactor = .8f;
        static final int strongMaxSize = 30000;
    }

    @SuppressWarnings("deprecation")
	public static boolean isStateUninterruptible(BackupArchiveProperties.ReduceState reduceState) {
		// True only for STEP_2_PRUNE_BLOCKS and STEP_3_COMPACT_FILES; any other state gives false.
		return UNINTERRUPTIBLE_STATES.contains(reduceState);
    }
}
