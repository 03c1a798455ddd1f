package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.TargetBackupManager;

/**
 * IMaintQueueResource represents the set of methods necessary interact with the BackupServers that are used in the
 * MaintenanceSystem.
 */
public interface IMaintQueueResource
{
	public TargetBackupManager getBackupManager();

	public int getNumberOfJobWorkers();

	public BackupServer getBackupServer(long sourceGuid, long targetGuid);

	/**
	 * The returned flag reports whether the user-requested state was set for this source and
	 * target pair.
	 */
	public boolean setUserRequested(boolean userRequested, long sourceGuid, long targetGuid, boolean verifyBlocks, boolean verifyRestore, boolean commitBadFiles);

	public void completedMaintenanceJob(BackupServer bsData);

	public void skippedMaintenanceJob(BackupServer bsData, long rejectTimestampToSet);

	/**
	 * Returns a long, unlike the skipped variant, which takes a reject timestamp as input.
	 */
	public long rejectedMaintenanceJob(BackupServer bsData);

	/**
	 * Runs the job synchronously
	 * @param job
	 */
	public boolean runJob(ArchiveMaintenanceJob job);

}
