/*
 * Decides whether a backup source is out of space and starts archive reduction when storage runs
 * low. On a hosted destination with zero allotted capacity, the answer is read straight from the
 * source's stats. Otherwise checkClientCapacity refreshes usage and disk space at most every five
 * minutes, or on reset. It then compares estimated free space with a minimum and usage with the
 * allotted capacity, records the outcome on the source, and may enqueue a reduction. Enqueue
 * attempts are limited to one per 24 hours per instance.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.DiskSpace;

import java.io.File;
import java.io.IOException;

public class CapacityManager {

	private static final Logger log = LoggerFactory.getLogger(CapacityManager.class);

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, which fits in int arithmetic.
	 */
	private static final long ENQUEUE_DELAY = 24 * 3600 * 1000;//enqueue once per day

	private final BackupServer source;
	private boolean hostedDestination;
	/**
	 * Only values above 0 are enforced as a limit, so -1 means unlimited; hosted instances start
	 * at 0, which routes checkCapacity to the hosted path.
	 */
	private long allotted = -1L;
	private boolean allottedForAllRelated = true;
	private long lastReset;
	private long usage = -1L;
	private long lastEnqueued;

	public CapacityManager(BackupServer source, boolean hostedDestination) {
		super();

		this.source = source;
		this.hostedDestination = hostedDestination;
		if (hostedDestination) {
			allotted = 0;
		}
	}

	public void setAllottedCapacity(long newAllotted, boolean allRelated) {

		// On non-hosted sources, any value other than -1 below 1 GB is raised to 1 GB, so 0 or 500
		// MB both become 1,000,000,000. A changed value forces a fresh check.
		if (!hostedDestination && newAllotted != -1L && newAllotted < 1000000000L) {
			newAllotted = 1000000000L;
		}

		long old = this.allotted;

		this.allotted = newAllotted;

		this.allottedForAllRelated = allRelated;

		if (newAllotted != old) {
			checkCapacity(true);
		}
	}

	/**
	 * @return True if the source has ample space. False if out of space.
	 */
	public boolean hasSpace() {
		return checkCapacity(false) == null;
	}

	public void checkCapacity() {
		checkCapacity(true);
	}

	/**
	 * @return OutOfSpaceStats if out of space, null otherwise.
	 */
	public OutOfSpaceStats checkCapacity(boolean reset) {
		// A hosted destination with a positive allotment uses the client path instead.
		final boolean checkHosted = hostedDestination && allotted == 0;

		if (checkHosted) {
			return checkHostedCapacity(reset);
		}

		return checkClientCapacity(reset);
	}

	private OutOfSpaceStats checkHostedCapacity(boolean reset) {
		assert hostedDestination;

		final BackupStats stats = source.getStats();
		return stats.getOutOfSpace();
	}

	private OutOfSpaceStats checkClientCapacity(boolean reset) {

		BackupServerStats stats = source.getStats();

		long now = System.currentTimeMillis();
		if (reset || now - lastReset > 5 * 60 * 1000L) {
			lastReset = now;

			setCurrentUsage();

			setSpace(stats);
		}

		// During the compact-blocks reduction step this returns early, without updating the
		// source's out-of-space state.
		if (stats.isOutOfSpace()) {
			ArchiveMaintenanceStats archiveMaintenanceStats = source.getStats().getArchiveMaintenanceStats();
			if (archiveMaintenanceStats != null
					&& archiveMaintenanceStats.getReduceState() == BackupArchiveProperties.ReduceState.STEP_4_COMPACT_BLOCKS) {
				return new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
			}
		}

		OutOfSpaceStats oos = null;
		try {
			// Once out of space, only a reset re-evaluates; otherwise the stored result is
			// reapplied.
			if (!stats.isOutOfSpace() || reset) {
				long estFreeSpace = stats.getEstimatedFreeSpace();

				long minFreeSpace = stats.getMinimumFreeSpace();
				// -1 means free space is unknown and skips this check.
				if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
					// In case the estimated free space wasn't accurate.
					// Attempt to refresh the free space stat once we are almost out.
					setSpace(stats);
					estFreeSpace = stats.getEstimatedFreeSpace();

					if (estFreeSpace > -1 && estFreeSpace < minFreeSpace) {
						log.warn(msg("Estimated free space is less than the minimum allowed...indicating full! - estFreeSpace="
								+ estFreeSpace + ", minFreeSpace=" + minFreeSpace));
						oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.FREE_SPACE_LIMIT_REACHED);
						enqueueForReduction(oos.getReason());
					}
				}

				if (oos == null) {
					if (allotted > 0 && usage > -1) {
						// Adds bytes sent in the running session. Example: allotted 10 GB and
						// usage 9.7 GB plus 150 MB sent gives 9.85 GB. That passes the 98% mark of
						// 9.8 GB and triggers reduceIfNecessary without reporting full.
						long bytesUsed = usage + (stats.isBackingUp() ? stats.getSessionActualBytesSent() : 0);
						if (bytesUsed >= allotted) {
							log.warn(msg("Allotted capacity reached...indicating full! - bytesUsed="
									+ bytesUsed + ", allotted=" + allotted));
							oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
							oos.setAllotted(allotted);
							reduceIfNecessary(bytesUsed);
						} else {
							if (bytesUsed >= allotted * 0.98) {
								reduceIfNecessary(bytesUsed);
							}
						}
					}
				}

				// Passing null clears any earlier out-of-space state on the source.
				source.setOutOfSpace(oos);
			} else {
				oos = stats.getOutOfSpace();
				source.setOutOfSpace(oos);
				log.info(msg("Already out of space, skipping..."));
			}

		} catch (IOException e) {
			log.warn(msg("Exception checking capacity" + e), e);
		}
		return oos;
	}

	public long getEstimatedFreeSpace() {
		BackupServerStats stats = source.getStats();
		setSpace(stats);
		return stats.getEstimatedFreeSpace();
	}

	private void setSpace(BackupServerStats stats) {
		if (hostedDestination) {
			return;
		}

		DiskSpace ds;
		try {

			// Free space is measured on the volume holding the manifest path.
			ds = DiskSpace.getDiskSpace(new File(source.getManifestMgr().getManifestPath()));

			stats.setEstimatedFreeSpace(ds.getFreeSpace());

			long minFreeSpace = -1;
			long totalSpace = ds.getTotalSpace();
			if (totalSpace > -1) {
				// A 500 GB volume gives min(5 GB, 1 GB) = 1 GB; a 50 GB volume gives 500 MB.
				minFreeSpace = Math.min((long) (totalSpace * 0.01), 1000000000L); // min(1% of total, 1 GB)
			}
			stats.setMinimumFreeSpace(minFreeSpace);

		} catch (Exception e) {
			log.warn(msg("Exception getting/setting free space! " + e), e);

		}
	}

	private void setCurrentUsage() {
		try {
			usage = getCurrentUsage();
		} catch (IOException e) {
			log.warn("Exception setting current usage " + e + ", " + this, e);
			usage = -1L;
		}
	}

	private long getCurrentUsage() throws IOException {
		// Chooses between the size of all related manifests and this manifest alone, per the flag
		// passed to setAllottedCapacity.
		if(allottedForAllRelated) {
			return source.getSizeOfAllRelatedManifests();	
		} else {
			return source.getManifestMgr().getManifestSize();	
		}		
	}

	private void reduceIfNecessary(long usage) throws IOException {
		if (!source.getBackupManager().isHostedDestination()) {
			ManifestManager<?, ?, ?> mm = source.getManifestMgr();

			if (allotted > 0 && usage >= allotted * 0.98) {
				BackupArchiveProperties.ReduceState reduceState = mm.getProperties().getReduceState();
				if (reduceState == BackupArchiveProperties.ReduceState.OFF) {
					ClientManifest2 manifest = mm.openManifest();
					if (manifest != null) {
						try {
							long backupSize = manifest.getBlockArchive().getTotalBackupLength();
							long thisManifestSize = mm.getManifestSize();

							// Estimates usage if this manifest shrank to its backup length.
							// Example: with 100 GB allotted, usage 99, manifest 40 and backup 35
							// give 94 GB, below 98 GB, so nothing is enqueued.
							long sizeAfterReduction = usage - thisManifestSize + backupSize;

							if (sizeAfterReduction >= allotted * 0.98) {
								enqueueForReduction(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED);
							}
						} finally {
							mm.closeManifest(manifest);
						}
					} else {
						log.warn(msg("Unabled to open the Manifest, skipping reduceIfNecessary"));
					}
				}
			}

		} else {
			log.debug(msg("Hosted destinations do not reduce based on capacity"));
		}
	}

	private void enqueueForReduction(OutOfSpaceStats.OutOfSpaceReason reason) throws IOException {
		boolean okToEnqueue = false;
		// The check-and-set runs under the lock so only one concurrent caller claims the window;
		// the window is consumed even when reduceState turns out not to be OFF.
		synchronized (this) {
			long now = System.currentTimeMillis();
			if (now - lastEnqueued > ENQUEUE_DELAY) {
				okToEnqueue = true;
				lastEnqueued = now;
			}
		}
		if (okToEnqueue) {
			BackupArchiveProperties props = source.getManifestMgr().getProperties();
			BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
			if (reduceState == BackupArchiveProperties.ReduceState.OFF) {
				log.info(msg("Enqueuing for reduction. " + reason));
				props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
				source.setLastShouldRunMaintenanceTimestamp(0L);
				source.enqueueReduceJob(true);
			}
		}
	}

	private final String msg(String msg) {
		return "CM:: " + msg + "; " + this;
	}

    @Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("CapacityManager[").append(source.getIdPair());
		b.append(", hostedDestination = ").append(hostedDestination);
		b.append(", allotted = ").append(this.allotted);
		b.append(", allottedForAllRelated = ").append(this.allottedForAllRelated);
		b.append(", lastReset = ").append(this.lastReset);
		b.append("]");
		return b.toString();
	}
}
