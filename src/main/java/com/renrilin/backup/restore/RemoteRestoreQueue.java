package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServer;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.message.restore.FileRestoreFailedMessage;
import com.renrilin.backup.message.restore.RestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.path.FileId;

public class RemoteRestoreQueue extends RestoreQueue {

	public RemoteRestoreQueue(BackupServer backupSource, ManifestManager manifestManager,
			SecureRestoreJob secureRestoreJob) {
		super(backupSource, manifestManager, secureRestoreJob);
	}


	@Override
	protected RestoreResult processRestoreTodo(RestoreHandler restoreHandler) throws QueueNotRunning, Exception {
		return restoreHandler.executeRemoteRestore();
	}


	@Override
	protected boolean isOk() {
		// This queue counts as OK only while the backup server reports itself authorized, unlike
		// the local queue, which always returns true.
		return backupSource.isAuthorized();
	}


	@Override
	protected void kill(String msg, Throwable e) {
		super.kill(msg, e);
		backupSource.stopRemoteRestore(false, 0);
	}


	@Override
	protected void restoreStarted(RestoreJob job) throws Exception {
		backupSource.restoreStarted(job);
		backupSource.sendMessage(new RestoreStartedMessage());
	}


	@Override
	protected void restoreStopped(boolean completed, boolean error) throws Exception {
		RestoreStats rs = backupSource.getRemoteRestoreStats();
		// The stats come from the server, not from this queue; the job's totals are copied before
		// the server is told the restore stopped and the stop message is sent.
		restoreJob.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());
		restoreJob.setNumFilesRestored(rs.getNumFilesRestored());
		restoreJob.setNumBytesRestored(rs.getNumBytesRestored());
		backupSource.restoreStopped(restoreJob);
		// The stop message carries the completed and error flags together with the job's session
		// timestamp.
		backupSource.sendMessage(new RestoreStoppedMessage(completed, error, restoreJob.getSessionTimestamp()));
	}


	@Override
	protected void notifyFileRestoreStarted(SecureFileVersion secureFileVersion) throws Exception {
		backupSource.fileRestoreStarted(secureFileVersion);
	}


	@Override
	public void trackRestoreData(BackupData backupData) {
		backupSource.restoreBackupData(backupData);
	}


	@Override
	protected void notifyFileRestoreDone(SecureFileVersion secureFileVersion) throws Exception {
		backupSource.fileRestoreDone(secureFileVersion);
	}


	@Override
	protected void notifyFileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) throws Exception {
		backupSource.fileRestoreFailed(secureFileVersion, result);
		backupSource.sendMessage(new FileRestoreFailedMessage(secureFileVersion));
	}


	public void remoteRestoreFileHardlinked(FileId fileId) {
		RestoreHandler currentHandler = getCurrentHandler();
		// With no current handler the notice is dropped, and a notice for any other file id is
		// ignored as well.
		if (currentHandler != null) {
			if (fileId.equals(currentHandler.getSecureFileVersion().getFileId())) {
				currentHandler.setRestoreHardlinked();
			}
		}
	}


	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("RemoteRestoreQueue@").append(this.hashCode()).append("[ ");
		buffer.append(super.toString());
		buffer.append("]");
		return buffer.toString();
	}

}
