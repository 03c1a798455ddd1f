package com.renrilin.backup.selector;

import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker that periodically picks the one target set to back up next and starts or stops backups to
 * match. A user request wins first, then the current selection if it is still worth keeping, then
 * the priority rule.
 */
public class BackupSelector extends AWorker {
	private static final Logger log = LoggerFactory.getLogger(BackupSelector.class);
	/**
	 * Default sleep between passes is 15 minutes, which is 900,000 ms.
	 */
	private static final long DEFAULT_DELAY = 15 * 60 * 1000L;

	// keep working on a set so we don't do too much switching and hurt throughput
	private static final long MIN_TODO_TIME = 30 * 60 * 1000L;

	// common rule logic
	private final BackupSelectorRule<TargetSet> rule = new BackupSelectorRule<TargetSet>();

	private final BackupManager bm;
	private TargetSet selected;
	private RequestedTargetSet requested;
	private boolean wakeup;
	private WakeupCode wakeupCode;
	/**
	 * Shortest wakeup asked for during this pass. 0 means none was asked for. It is reset after
	 * every wait.
	 */
	private long nextBackupWakeupInterval = 0;

	public BackupSelector(BackupManager bm) {
		super("BckpSel");
		this.bm = bm;
	}

	/**
	 * Set a source as requested to run next. This will preempt anything happening with other targets.
	 */
	public void setRequestedTarget(long targetGuid, Long backupSetId) {
		// Callers must pass a set id. A request with a null set id would be cleared by any clear
		// call for the same target.
		assert backupSetId != null;
		// Only one request is kept, so a newer request replaces the older one.
		this.requested = new RequestedTargetSet(targetGuid, backupSetId);
	}

	/**
	 * Clear any requested targets - the requested target has been backed up or removed
	 */
	public void clearRequestedTarget(long targetGuid, Long backupSetId) {
		if (requested != null && requested.getTargetGuid() == targetGuid) {
			// A null on either side acts as a wildcard and clears the request for every set of
			// that target.
			if (backupSetId == null || requested.getBackupSetId() == null || requested.getBackupSetId().equals(backupSetId)) {
				requested = null;
			}
		}
	}

	@Override
	protected void doWork() throws Exception {

		// Every Throwable is caught here so that a failed selection still reaches the wait below
		// and the worker loop keeps running.
		try {
			// figure out recommended target to backup
			select();
		} catch (Throwable e) {
			handleException(e);
		}

		// If no targets are selected and scan up to date is
		// pending, wake up more often to check if up-to-date.
		boolean updateInProgress = bm.getBackupSetsManager().isUpdateInProgress();
		synchronized (this) {
			// If wakeup() was called while select() ran, skip the wait and select again right away
			// so the signal is not lost.
			if (!wakeup) {
				long delay = DEFAULT_DELAY;
				// if next backup interval is less than default delay, then we need to wake up more often
				if (nextBackupWakeupInterval > 0 && nextBackupWakeupInterval < delay) {
					delay = nextBackupWakeupInterval;
				} else if (selected == null && updateInProgress) {
					delay = 30 * 1000L; // 30 sec
				}
				ThreadUtils.wait(this, delay);
			}
			wakeup = false;
		}
		// Cleared outside the lock. The getters fill it again on the next pass only if they still
		// need an early wakeup.
		nextBackupWakeupInterval = 0;
	}

	@Override
	public void wakeup() {
		this.wakeup(WakeupCode.SelectorStopped);
	}

	/**
	 * Holds this object's monitor so the flag, code and notify are set together with the wait in
	 * doWork.
	 */
	public void wakeup(WakeupCode wakeupCode) {
		synchronized (this) {
			wakeup = true;
			this.wakeupCode = wakeupCode;
			if (finer()) {
				log.trace(msg("wakeup() " + wakeupCode));
			}
			super.wakeup();
		}
	}

	private void select() {
		if (finer()) {
			log.trace(msg("select()...entering - " + bm));
		}

		//
		// STOP EVERYTHING
		//

		// If backup is not started then stop everything
		if (!bm.isStarted()) {
			// Stops both the tracked selection and every client, so a client started some other
			// way does not keep running.
			log.info(msg("select(): Backup is no longer started, stopping all targets - " + bm));
			stopSelectedBackup(BackupStopCode.DISABLED);
			Collection<BackupClient> targets = bm.getBackupClients();
			for (BackupClient target : targets) {
				target.stop(BackupStopCode.DISABLED);
			}
			return;
		}

		// Validation runs before restore and backup checks, and it stops any target that needs it.
		startValidation();

		// update and check restore status, start restores where available
		boolean restoring = startRestoreJobs();

		// Restore job starting controls backups
		if (restoring) {
			// stop whatever is in progress and let restore proceed
			if (isTargetSelected()) {
				stopSelectedBackup(BackupStopCode.RESTORING);
			}
			return;
		}

		// Stop outbound backup if busy
		boolean systemBusy = bm.isSystemBusy();
		// Busy and battery only stop the current backup. Selection still goes on so the choice is
		// kept, and the start is guarded further down.
		if (systemBusy) {
			stopSelectedBackup(BackupStopCode.BUSY);
		}

		boolean battery = bm.isBatteryBlocked();
		if (battery) {
			stopSelectedBackup(BackupStopCode.BATTERY);
		}

		//
		// RUN ONLY IF ELIGIBLE: we are not restoring
		//

		// get and use recommended source if available, checking priority and fairness
		TargetSet recommended = null;
		// Without the data key nothing is recommended, so the else branch at the end stops the
		// selected backup.
		if (bm.hasDataKey()) {
			recommended = getRecommendedTargetSet();
			if (recommended != null
					&& (recommended.getStats().isFileUpdateActivity() || recommended.getStats().getNumRemainingFilesToBackup() > 0)) {
				if (finer()) {
					log.trace("select(): recommended=" + recommended.toId());
				}
			} else {
				if (finer())
					log.trace("select(): recommended=none");
				recommended = null;
			}
		} else {
			log.debug(msg("select(): Backup is missing the private key, stopping outbound backup - " + bm));
		}

		if (recommended != null) {
			// Calling isTargetSelected() may clear `selected` if its client has disconnected, so
			// `selected` is only dereferenced after it returns true.
			boolean changingSelected = !isTargetSelected() || !selected.equals(recommended);

			// stopping current selected because recommended is different -- e.g., pause or less preferred source
			if (isTargetSelected() && changingSelected) {
				if (finer()) {
					log.trace(msg("Stopping backup target and using another."));
				}
				stopSelectedBackup(BackupStopCode.USING_ANOTHER);
			}
			selected = recommended;
			if (changingSelected && selected.getStats().getNumRemainingFilesToBackup() > 0) {
				log.info(msg("select() SELECTED - " + selected.toId()));
			}

			// now make sure the recommended source is actually running, starting it if necessary
			if (bm.isStarted()) {
				bm.setCurrentBackupEntitySiteLocal(selected.getBackupTarget().isSiteLocal(), "Outbound backup for " + selected);

				// don't restart if system is busy or battery blocked
				if (!bm.isSystemBusy() && !bm.isBatteryBlocked()) {
					// don't bother if already complete
					if (selected.getStats().getNumRemainingFilesToBackup() > 0) {
						selected.getBackupTarget().startBackup(selected.getBackupSetId());
					} else {
						if (finer()) {
							log.trace(msg("select() Stopping selected (nothing todo) - " + selected.toId()));
						}
						// The selection was kept only because of file update activity, and there
						// is nothing to send yet.
						stopSelectedBackup(BackupStopCode.NORMAL);
					}
				}
			}
		} else {
			// nothing selected so make sure nothing is running
			if (finer()) {
				log.trace(msg("select() NOTHING SELECTED."));
			}
			stopSelectedBackup(BackupStopCode.NORMAL);
		}

		if (finer()) {
			log.trace(msg("select()...exiting"));
		}
	}

	/**
	 * Stops and revalidates the manifest of any connected, authorized, backup-ready target that
	 * needs validation.
	 */
	private void startValidation() {
		// only validate with the encryption key.
		if (bm.hasDataKey()) {
			Collection<BackupClient> targets = bm.getBackupClients();
			for (BackupClient target : targets) {
				// only validate if enabled for backup
				// only validate if already connected and authorized
				// only validate if ready for backup
				if (target.isValidationNeeded() && target.isUsingForBackup() && target.isConnected() && target.isAuthorized()
						&& target.isBackupReady()) {
					target.stop(BackupStopCode.VALIDATION_NEEDED);
					target.validateManifest();
				}
			}
		} else {
			if (finer()) {
				log.trace(msg("startValidation(): Backup is missing the private key, skipping validation. " + bm));
			}
		}
	}

	/**
	 * Starts restores for all targets that have a restore pending -- no need to find the current target and do anything special because each
	 * target restores independently.
	 * 
	 * @return whether restores are in progress
	 */
	private boolean startRestoreJobs() {
		if (finer()) {
			log.trace("BackupSelector", "startRestoreJobs");
		}
		StringBuilder b = new StringBuilder();
		boolean restoreJobExists = false;
		boolean restoring = false;
		Collection<BackupClient> targets = bm.getBackupClients();
		for (BackupClient target : targets) {
			// Start any restore job if the job and the target are available
			RestoreJob job = target.getRestoreJob();
			if (job == null)
				continue;
			restoreJobExists = true;
			if (!job.isAvailable(b))
				continue;
			if (!target.isAvailable(b, true))
				continue;
			// Placeholder {1} is the restore id and {0} is the target id, so the labels in this
			// log line are swapped.
			b.append(MessageFormat.format("    START - job={1,number,#}, target={0,number,#}\n", job.getTargetId(), job.getRestoreId()));
			target.startRestore();
			restoring |= target.isSelectedForRestore();
		}
		if (finer() && restoreJobExists && b.length() > 0) {
			log.trace(msg("Start Restores:") + "\nStart Restores:\n" + b);
		}
		if (finer()) {
			log.trace(getClass().getName(), "startRestoreJobs", "restoring=" + restoring);
		}
		return restoring;
	}

	/**
	 * The order of precedence is: a live user request, then the current selection if it is still
	 * eligible, then the priority rule.
	 */
	private TargetSet getRecommendedTargetSet() {
		if (finer()) {
			log.trace("BackupSelector", "getRecommendedTargetSet");
		}
		StringBuilder logBuffer = new StringBuilder();

		TargetSet requestedTarget = getRequested(logBuffer);
		if (requestedTarget != null) {
			return requestedTarget;
		}

		// isTargetSelected() may set `selected` to null as a side effect.
		TargetSet existing = isTargetSelected() ? selected : null;
		if (existing != null) {
			if (finer()) {
				logBuffer.append("    RECOMMENDED (already selected) - " + existing.toId() + "\n");
			}
			existing = getAndUseSelected(existing, logBuffer);
			if (existing != null) {
				return existing;
			}
		}

		// get a sorted list of backup sets and their available targets, in priority order
		SortedBackupSets<TargetSet> backupSets = getSortedBackupSets();
		try {
			return rule.getRecommended(backupSets, logBuffer);

		} finally {
			// log selection results
			if (finer()) {
				if (!backupSets.getSets().isEmpty() && logBuffer.length() > 0) {
					log.trace(msg("Select Backup:") + "\nSelect Backup:\n" + logBuffer);
				}
			}
		}
	}

	private SortedBackupSets<TargetSet> getSortedBackupSets() {
		SortedBackupSets<TargetSet> backupSets = new SortedBackupSets<TargetSet>();

		Map<Long, BackupClient> targets = getTargets();

		List<BackupSetConfig> prioritySortedBackupSets = bm.getConfig().backupSets.values();
		for (BackupSetConfig set : prioritySortedBackupSets) {
			BackupSet backupSet = new BackupSet(this, set);
			backupSets.add(backupSet);

			List<DestinationConfig> dests = set.destinations.values();
			// The maximum counts configured destinations, including ones without a client, so the
			// rule may run passes that find nothing.
			backupSets.updateMax(dests.size());
			for (DestinationConfig dest : dests) {
				BackupClient target = targets.get(dest.getId());
				if (target != null) {
					backupSet.add(new TargetSet(target, set.getId()));
				}
			}
		}

		return backupSets;
	}

	private Map<Long, BackupClient> getTargets() {
		Map<Long, BackupClient> map = new HashMap<Long, BackupClient>();

		Collection<BackupClient> targets = bm.getBackupClients();
		for (BackupClient target : targets) {
			// If two clients share a target id, the last one wins.
			map.put(target.getTargetId(), target);
		}

		return map;
	}

	/**
	 * Returns the requested set only if it is available and has work. An expired request, or one
	 * with nothing left to do, is cleared. An unavailable request is kept for later passes.
	 */
	private TargetSet getRequested(StringBuilder logBuffer) {
		RequestedTargetSet requested = this.requested;
		if (requested == null) {
			// select based on rules below
		} else {
			boolean expired = requested.isExpired();
			if (expired) {
				// clear requested source
				if (finer()) {
					log.trace("BSEL::isRequested() CLEARING REQUESTED; EXPIRED - " + requested);
				}
				clearRequestedTarget(requested.getTargetGuid(), requested.getBackupSetId());
				// target is not being used but it's okay - rules below will specify bigger job or progress job to use
			} else {
				BackupClient target = bm.getBackupClient(requested.getTargetGuid());
				if (target == null) {
					// doesn't exist anymore, normal rules will select another one
				} else {
					boolean available = isAvailableForBackup(target, logBuffer);
					if (!available) {
						// doesn't matter why, it's not available - don't touch this requested - normal rules will select another one
					} else {
						TargetSet targetSet = new TargetSet(target, requested.getBackupSetId());
						FileTodoStats fts = targetSet.getStats();
						if (fts.isFileUpdateActivity() || fts.getNumRemainingFilesToBackup() > 0) {
							// available, so select it
							if (finer()) {
								logBuffer
										.append("    RECOMMENDED (requested by user) - " + targetSet.toId() + ", fileUpdateActivity=" + fts.isFileUpdateActivity()
												+ ", numRemaining=" + fts.getNumRemainingFilesToBackup() + "\n");
							}
							return targetSet;
						} else {
							// clear requested as absorbed
							if (finer()) {
								log.trace("BSEL::isRequested() CLEARING REQUESTED; NOTHING TODO - " + target.getTargetId());
							}
							clearRequestedTarget(requested.getTargetGuid(), requested.getBackupSetId());
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the current selection if it should stay selected, otherwise null so the rule can
	 * pick a different set.
	 */
	private TargetSet getAndUseSelected(TargetSet targetSet, StringBuilder logBuffer) {
		BackupClient tgt = targetSet.getBackupTarget();
		FileTodoStats ftStats = targetSet.getStats();

		boolean available = isAvailableForBackup(targetSet.getBackupTarget(), logBuffer);
		if (!available) {
			return null;
		}

		boolean ok = isOkToRecommendForBackup(targetSet, logBuffer);
		if (!ok) {
			return null;
		}

		// If target is still validating, then keep this target selected
		if (tgt.isValidating()) {
			logBuffer.append("    RECOMMENDED (keep using selected that is still validating) - " + targetSet.toId() + "\n");
			return targetSet;
		}

		// if lots of file activity then keep the recommended selected - don't throttle back to prioritized target selection
		if (ftStats.isFileUpdateActivity() && ftStats.getNumRemainingFilesToBackup() > 0) {
			// available, so select it
			logBuffer.append("    RECOMMENDED (keep using selected because scan in progress and has remaining todos) - " + targetSet.toId() + ", " + ftStats
					+ "\n");
			return targetSet;
		}

		// if target is backing up, keep working on it for a while
		if (tgt.isBackingUp()) {
			FileTodo currentTodo = ftStats.getSendingFileTodo();
			// use currently sending or analyzing todo to figure out starting time
			if (currentTodo == null) {
				currentTodo = ftStats.getAnalyzingFileTodo();
			}
			if (currentTodo != null) {
				long todoStartTime = currentTodo.getStartTime();

				// if ((todoStartTime > frequency ago) && started todo before trying something else (e.g., 30 mins)
				// then select this target (not frequency so that selection is more responsive to higher priority changes)
				// note that the "file update activity" and "backupSet complete" checks above handle the other modes
				long duration = System.currentTimeMillis() - todoStartTime;
				if (duration > bm.getConfig().backupSets.get(targetSet.getBackupSetId()).retentionPolicy.backupFrequency.getValue() && duration < MIN_TODO_TIME) {
					// available so select it
					@SuppressWarnings("all")
					String msg = "    RECOMMENDED (keep using selected to make more progress) - " + targetSet.toId() + ", duration=" + duration + ", wakeupCode="
							+ wakeupCode;
					logBuffer.append(msg + "\n");
					log.debug(msg); // debug instead of trace in case it persists over 15 minute wait
					// Re-check in 30 seconds so the selection is released soon after the 30-minute
					// limit.
					setNextBackupWakeupInterval(30000); // 30 sec.
					return targetSet;
				}
			}
		}
		return null;
	}

	/**
	 * Determine if target is available for backup, logging to buffer
	 */
	boolean isAvailableForBackup(BackupClient target, StringBuilder logBuffer) {
		boolean available = target.isAvailable(logBuffer, false);
		if (!available) {
			return false;
		}

		// permission check
		if (!bm.getLicense().isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
			String msg = "SKIP (backup denied, no permission to backup) - permission=" + C42PermissionBackup.Backup.BACKUP + ", target=" + target;
			if (finer()) {
				logBuffer.append("    " + msg + "\n");
			}
			return false;
		}

		// permission check for hosted
		if (target.isHosted() && !bm.getLicense().isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
			String msg = "SKIP (backup denied, no permission to backup to CPC) - permission=" + C42PermissionBackup.Backup.HOSTED + ", target=" + target;
			if (finer()) {
				logBuffer.append("    " + msg + "\n");
			}
			return false;
		}

		// check free space
		BackupClientStats stats = target.getStats();
		if (stats.isOutOfSpace()) {
			if (finer()) {
				logBuffer.append("    SKIP (out of space) - " + target + "\n");
			}
			return false;
		}
		return true;
	}

	/**
	 * Checks that the target is in use, the set is not paused, the time is within the run window
	 * and the next-backup time has passed. It may also shorten the next wakeup.
	 */
	boolean isOkToRecommendForBackup(TargetSet targetSet, StringBuilder logBuffer) {
		// check pause
		if (!targetSet.getBackupTarget().isUsingForBackup()) {
			return false;
		}
		BackupClientStats stats = targetSet.getBackupTarget().getStats();
		FileTodoStats fts = stats.getFileTodoStats(targetSet.getBackupSetId());
		if (fts.isPaused()) {
			if (finer()) {
				logBuffer.append("    SKIP (backup paused) - " + targetSet.toId() + "\n");
			}
			return false;
		}

		// check run window
		RunWindow runWindow = bm.getConfig().backupSets.get(targetSet.getBackupSetId()).backupRunWindow.getValue();
		try {
			// TODO: performance - no need to parse every time - only on backupRunWindow change
			if (!runWindow.within()) {
				if (finer()) {
					logBuffer.append("    SKIP (not within backup run window) - " + targetSet.toId() + ", " + runWindow + "\n");
				}
				return false;
			}
		} catch (ParseException e) {
			// log parse error, but allow backup to continue to occur
			log.warn(msg("Unable to parse " + runWindow));
		}

		// check misc throttle
		long now = System.currentTimeMillis();

		long nextBackupTimestamp = fts.getNextBackupTimestamp();
		if (nextBackupTimestamp > now) {
			long delay = nextBackupTimestamp - now;
			// For example, if the next backup is 5 minutes away, the wakeup is set to 300,000 ms.
			// Delays of 15 minutes or more simply wait for the default.
			if (delay < DEFAULT_DELAY) {
				setNextBackupWakeupInterval(delay);
			}
			if (finer()) {
				logBuffer.append("    SKIP (next backup not OK until " + new Date(nextBackupTimestamp) + ") - " + targetSet.toId() + "\n");
			}
			return false;
		}
		return true;
	}

	/**
	 * Keeps the smallest positive delay requested during a pass.
	 */
	private void setNextBackupWakeupInterval(final long delay) {
		if (nextBackupWakeupInterval > 0) {
			nextBackupWakeupInterval = Math.min(nextBackupWakeupInterval, delay);
		} else {
			nextBackupWakeupInterval = delay;
		}
	}

	private void stopSelectedBackup(BackupStopCode stopCode) {
		if (selected != null) {
			selected.getBackupTarget().stopBackup(stopCode);
			selected = null;
		}
	}

	@Override
	protected boolean handleException(Throwable e) {
		try {
			if (e instanceof OutOfMemoryError) {
				this.bm.sendEvent(new OutOfMemoryEvent(this, (OutOfMemoryError) e, "OutOfMemoryError in BackupSelector!"));
				// Sleeps one hour after running out of memory so the next pass does not fail again
				// right away.
				ThreadUtils.wait(this, 60 * 60 * 1000L);
			} else {
				log.warn(msg("Exception in BackupSelector " + e), e);
			}
		} catch (Throwable e1) {
			log.info(msg("UNEXPECTED Exception in BackupSelector while logging another exception - e1=" + e1 + ", e=" + e));
		}
		// Always returns true, whatever the exception was.
		return true;
	}

	/**
	 * Returns true if a source is selected, asynchronous check of active.
	 */
	private boolean isTargetSelected() {
		// The selection is dropped when its client disconnects or is closing. It is kept but
		// reported as not selected when the client is not marked selected.
		if (selected != null && (!selected.getBackupTarget().isConnected() || selected.getBackupTarget().isClosing())) {
			// clean up unused source when not connected or closing
			selected = null;
		}
		return selected != null && selected.getBackupTarget().isSelected();
	}

	protected static final boolean finer() {
		return log.isTraceEnabled();
	}

	private final String msg(String m) {
		return "BSEL:: " + m + "; " + this;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", wakeup = ").append(wakeup);
		buffer.append(", wakeupCode = ").append(wakeupCode);
		buffer.append(", nextBackupWakeupInterval = ").append(nextBackupWakeupInterval);
		buffer.append(", selectedTarget = ").append(selected);
		buffer.append(", requestedTarget = ").append(requested);
		buffer.append("]");
		return buffer.toString();
	}

}
