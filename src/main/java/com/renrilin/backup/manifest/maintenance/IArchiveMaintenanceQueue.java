package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.DataKeyInfo;

import java.util.Date;
import java.util.List;

/**
 * The public interface for an archive maintenance queue, used by resources that consume jobs from the master client
 * archive maintenance queue
 */
public interface IArchiveMaintenanceQueue
{
	/**
	 * A fixed timestamp constant, expressed in epoch milliseconds.
	 */
	public static final Date REQUIRED_DATE = new Date(315554400000L);

	/**
	 * @return true if this is used with requested queues, false if this one is meant for periodic only jobs
	 */
	public boolean isUserQueue();

	/**
	 * @return the rate (in intervals).
	 */
	public int getRate();

	/**
	 * Start the queue, {@code resume} should only be set true when a server is first starting and jobs are to be loaded
	 * from disk.
	 * @param resume
	 */
	public void start(boolean resume);

	/**
	 * Stop the queue, pending work will not be lost. If this queue is restarted, pending work will be immediately
	 * processed.
	 */
	public void stop();

	/**
	 * @return true if the queue is started and is processing jobs.
	 */
	public boolean isStarted();

	/**
	 * Add a job to be processed by the AMQ according to the queue's priority type (user or periodic).
	 * @param sourceGuid the source client to be maintained.
	 * @param targetGuid the target archive of the source client to be maintained.
	 * @param userRequested <code>true</code> if this a user requested job.
	 * @param oneTimeJob <code>true</code> if this is a one time job.
	 * @param dataKeyInfo the data key info for the job.
	 */
	public void addJob(long sourceGuid, long targetGuid, boolean userRequested, boolean oneTimeJob, DataKeyInfo dataKeyInfo);

	/**
	 * Determine if the source and target client maintenance job is in the AMQ
	 * @param sourceGuid
	 * @param targetGuid
	 * @return whether or not the job is in the queue.
	 */
	public boolean containsJob(long sourceGuid, long targetGuid);

	/**
	 * @return A List of Pending Maintenance Queue Jobs
	 */
	public List<MaintQueueJob> getPendingJobs();

	/**
	 * Removes the job matching the sourceGuid and targetGuid that is identified to be pending
	 * @param sourceGuid
	 * @param targetGuid
	 * @return whether or not the job was able to be removed
	 */
	public boolean removePendingJob(long sourceGuid, long targetGuid);

	/**
	 * @return A List of Active Maintenance Queue Jobs
	 */
	public List<MaintQueueJob> getCurrentJobs();

	/**
	 * Determine if the job matching the sourceGuid and targetGuid is running.
	 * @param sourceGuid
	 * @param targetGuid
	 * @return whether or not the job is running
	 */
	public boolean isRunningJob(long sourceGuid, long targetGuid);

	/**
	 * @param sourceGuid
	 * @param targetGuid
	 * @return whether or not the job was able to be interrupted.
	 */
	public boolean interruptJob(long sourceGuid, long targetGuid);

	/**
	 * @param sourceGuid
	 * @param targetGuid
	 * @return whether or not the job was able to be cancelled.
	 */
	public boolean cancelJob(long sourceGuid, long targetGuid);

	/**
	 * Removes the job matching the guid that is identified as completed
	 * @param guid
	 * @return whether or not the job was able to be removed
	 */
	public boolean removeCompletedJob(long guid);

	/**
	 * @return A List of Completed Maintenance Queue Jobs
	 */
	public List<MaintQueueJob> getCompletedJobs();

	/**
	 * Log current state of the AMQ.
	 */
	public void log();

}
