package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.handler.BlockChecksumFailedException;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.ClientManifest2;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Helper class to assist in file verification.
 */
public class FileVerifier
{
	private static final Logger log = LoggerFactory.getLogger(FileVerifier.class);

	private final String id;
	private final boolean isBackupTarget;
	private final ArchiveMaintenanceJob.IArchiveMaintenanceResource resource;
	private final ClientManifest2 manifest;
	private final FileManifest.FileManifestEntry entry;
	private final FileManifest.FMFEntryBuffer entryBuffer;
	private final VerifyBlocksProcedure verifyBlocksProcedure;
	private final boolean verifySourceLength;
	private final boolean verifyRestore;
	private final RestoreTool restoreTool;
	private final boolean commitBadFiles;
	private final Control control;

	public FileVerifier(String id, boolean isBackupTarget, ArchiveMaintenanceJob.IArchiveMaintenanceResource resource, ClientManifest2 manifest, FileManifest.FileManifestEntry entry, FileManifest.FMFEntryBuffer entryBuffer, VerifyBlocksProcedure verifyBlocksProcedure, boolean verifySourceLength, boolean verifyRestore, RestoreTool restoreTool, boolean commitBadFiles, Control control)
	{
		this.id = id;
		this.isBackupTarget = isBackupTarget;
		this.resource = resource;
		this.manifest = manifest;
		this.entry = entry;
		this.entryBuffer = entryBuffer;
		this.verifyBlocksProcedure = verifyBlocksProcedure;
		this.verifySourceLength = verifySourceLength;
		this.verifyRestore = verifyRestore;
		this.restoreTool = restoreTool;
		this.commitBadFiles = commitBadFiles;
		this.control = control;
	}

	/**
	 * Verify the entire file's version history. This is to catch issues early, before going down our deep verification
	 * paths
	 */
	public VerifyFileHistoryResult verifyFileHistory() throws Exception
	{
		// Each early return below leaves fileHistory null, so callers must check isTruncated()
		// before using getFileHistory().
		VerifyFileHistoryResult result = new VerifyFileHistoryResult();

		FileManifest fm = manifest.getFileManifest();
		SecureFileVersion svf = entry.getSecureFileVersion();

		// Decrypt the path first, if a restore tool was supplied
		if (restoreTool != null)
		{
			// Always call toBackupFile cause it verifies the decrypted byte lengths decode equal to the byte lengths we
			// wrote originally
			try
			{
				svf.getBackupFile().toBackupFile(restoreTool.getCiphers());
			}
			catch (CryptoException e)
			{
				// A path that fails to decrypt makes the whole file unusable, so the file is
				// truncated instead of having single versions dropped.
				log.warn(msg("FAILED to decrypt file path! Truncating " + svf.getBackupFile() + ", " + e));
				manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);

				result.truncated = true;
				return result;
			}
		}

		// Load the file history; the entry may already have been removed
		FileHistory fileHistory;
		try
		{
			fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
		}
		catch (FileManifest.FileManifestEntryRemovedException e)
		{
			log.warn(msg("Bad FMF entry was removed while verifying, already truncated - entry=" + entry));

			result.truncated = true;
			return result;
		}

		// Verify the entry checksum
		MD5Value fileManifestEntryChecksum = fileHistory.getFileManifestEntryChecksum();
		// A null stored checksum means there is nothing to compare against, so the check is
		// skipped rather than failed.
		if (!MD5Value.isNull(fileManifestEntryChecksum))
		{
			// Check the new way of hashing first but also check the old way - if an older client was used, it'll match
			// the old way of hashing
			boolean checksumsMatch = true;
			// The entry is hashed in two layouts, the first with true and the fallback with false.
			// The checksum fails only if neither layout matches the stored value.
			ByteBuffer buf = entryBuffer.getWriteBuf(entry);
			entry.toChecksumByteBuffer(buf, true);
			byte[] checksum = MD5.generateChecksum(buf);
			checksumsMatch = fileManifestEntryChecksum.equals(checksum);
			if (!checksumsMatch)
			{
				// The buffer is cleared so the second layout does not append to the first one's
				// bytes.
				buf.clear();
				entry.toChecksumByteBuffer(buf, false);
				checksum = MD5.generateChecksum(buf);
				checksumsMatch = fileManifestEntryChecksum.equals(checksum);
			}

			if (!checksumsMatch)
			{
				log.warn(msg("Truncating a backup file that failed its entry checksum! " + svf.getBackupFile() + ", fileManifestEntryChecksum=" + fileManifestEntryChecksum + ", checksum=" + new MD5Value(checksum)));
				manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);

				result.truncated = true;
				return result;
			}
		}

		// A history with no versions has nothing to restore, so the file is truncated.
		if (fileHistory.getNumVersions() == 0)
		{
			log.warn(msg("Truncating a backup file that has an empty file history! " + svf.getBackupFile()));
			manifest.truncateBackupFile(svf.getBackupFile().getFileId(), true);

			result.truncated = true;
			return result;
		}

		// Check to make sure there aren't duplicate versions in the file history.
		fileHistory.setControl(control);
		// This runs before block verification so that a duplicate version is refreshed away before
		// its blocks are checked.
		boolean dupConfirmed = checkForDuplicateVersions(svf.getBackupFile(), fileHistory);
		if (dupConfirmed)
		{
			result.versionsRemoved = true;
		}

		// Everything is verified, here's the result
		result.fileHistory = fileHistory;
		return result;

	}

	/**
	 * Check if a file history has 2 identical versions. This check should be done before checking for bad blocks.
	 */
	private boolean checkForDuplicateVersions(SecureBackupFile backupFile, FileHistory fileHistory) throws IOException
	{
		// Only checked when this is not a backup target
		if (!isBackupTarget)
		{
			FileHistory.DuplicateVersionResult dupResult = fileHistory.getDuplicateVersionDatas();
			if (dupResult != null && dupResult.hasDuplicate())
			{
				boolean confirmedFailedToRestore = false;
				Version duplicateVersion = dupResult.getDuplicateVersion();

				if (restoreTool != null)
				{
					RestoreVerifier verifier = new RestoreVerifier(control, restoreTool);
					RestoreBlockHandler blockHandler = new RestoreBlockHandler(true, true);

					boolean ok = verifier.verify(manifest, backupFile, duplicateVersion, fileHistory, blockHandler);
					if (ok)
					{
						// alls good, it restored
						log.info(msg("Duplicate version restored successfully, skip. " + backupFile + ", duplicateVersion=" + duplicateVersion));
						// A duplicate that restores cleanly is left in place and no refresh is
						// committed.
						return false;
					}
					else
					{
						log.info(msg("Confirmed that duplicate version fails to restore! " + backupFile + ", duplicateVersion=" + duplicateVersion));
						confirmedFailedToRestore = true;
					}
				}
				else
				{
					log.info(msg("Unable to confirm that duplicate version fails to restore, no restore tool! " + backupFile + ", duplicateVersion=" + duplicateVersion));
				}

				// Confirmed it was a bad version, or it couldn't be confirmed but was a duplicate version entry,
				// refresh this file to kill that version
				manifest.getTxLog().commitTransaction(new FileRefresh(System.currentTimeMillis(), backupFile.getFileId()));

				return confirmedFailedToRestore;
			}
		}
		return false;
	}

	/**
	 * Verify the blocks given the file history.
	 */
	public VerifyBlocksResult verifyBlocks(FileHistory fileHistory) throws Exception
	{
		VerifyBlocksResult result = new VerifyBlocksResult();

		SecureFileVersion svf = entry.getSecureFileVersion();
		// A null set means the history could not list its blocks, and the helper has already
		// truncated the file.
		TLongHashSet blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
		if (blockNumbers == null)
		{
			result.truncated = true;
			return result;
		}

		// This check is to determine if we need to verify the checksums of the blocks that possibly stored this file
		// remotely.
		// This may delete some bad versions
		if (!isBackupTarget && verifyBlocksProcedure != null && blockNumbers.size() > 0)
		{
			// The procedure is reset for each file because its good and bad block sets are read
			// back after forEach.
			verifyBlocksProcedure.resetMyBlocks(true, blockNumbers.size());
			blockNumbers.forEach(verifyBlocksProcedure);

			// forEach cannot throw a checked exception, so the procedure stores any failure and it
			// is rethrown here.
			Exception e = verifyBlocksProcedure.getException();
			if (e != null)
			{
				throw e;
			}

			// Some bad blocks were found, make sure we keep verifying the rest of the file and keep tabs of the bad
			// blocks.
			TLongHashSet myBadBlocks = verifyBlocksProcedure.getMyBadBlocks();
			if (myBadBlocks.size() > 0)
			{
				processBadBlocks(result, svf, fileHistory, myBadBlocks);
				if (result.truncated)
				{
					return result;
				}
			}

			// The blocks have been verified now. Verify the actual data

			int numVersions = fileHistory.getNumVersions();
			SecureBackupFile backupFile = svf.getBackupFile();
			Version lastVersion = fileHistory.getLastVersionData();

			// This check is to ensure that the sum(source block lengths) == total file length
			boolean ok = verifySourceLength(manifest, backupFile, lastVersion, fileHistory);
			if (!ok)
			{
				result.versionsRemoved = true;
			}
			if (ok)
			{
				// This loop walks back through versions from the newest. Every failed check
				// removes the current last version, and the next pass tests the new last version.
				// The loop stops when a version passes, when the history empties, or after
				// numVersions + 1 passes.
				int count = 0;
				do
				{
					// This check is to ensure that the sum(source block checksums) == file checksum saved in the file
					// history
					TLongObjectHashMap<byte[]> goodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
					ok = verifySourceChecksum(manifest, backupFile, lastVersion, fileHistory, goodBlocks);
					if (ok)
					{
						// This is the "deep" check before finally reporting back to the user that your data is all good
						VerifyRestoreHandler restoreHandler = verifyRestore(manifest, backupFile, lastVersion, fileHistory);
						ok = restoreHandler.ok;
						// A restore failure caused by a bad block also drops every other version
						// that uses that block. That can change which version is last.
						if (!ok && restoreHandler.removedBlockNumber != null)
						{
							// If there was a block removed, remove the versions using that block (possibly "lastVersion"
							// is affected, if so, loop around again)
							result.numBadBlocks++;
							// The bad block set is reused so that only the newly removed block is
							// processed, not blocks already handled.
							myBadBlocks.clear();
							myBadBlocks.add(restoreHandler.removedBlockNumber);
							processBadBlocks(result, svf, fileHistory, myBadBlocks);

							if (result.truncated)
							{
								return result;
							}
						}
					}

					// if still not ok, move on to the new last version and loop around; stop if it didn't change
					if (!ok)
					{
						result.versionsRemoved = true;
						Version prev = lastVersion;
						lastVersion = fileHistory.getLastVersionData();
						if (lastVersion == null)
						{
							log.warn(msg("Truncating a backup file that has no restorable versions! " + backupFile + ", count=" + count));
							manifest.truncateBackupFile(backupFile.getFileId(), true);

							result.truncated = true;
							return result;
						}
						else
						{
							// If removal did not change the last version, looping again would
							// retest the same version forever, so iteration stops.
							if (prev.getTimestamp() == lastVersion.getTimestamp())
							{
								lastVersion = null;
							}
						}
					}
					count++;
				} while (!ok && lastVersion != null && count <= numVersions);
			}
		}

		// Return the latest list of blocks
		if (result.versionsRemoved)
		{
			// Versions were removed, so the block set is rebuilt to drop blocks that only those
			// versions used.
			blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
			if (blockNumbers == null)
			{
				result.truncated = true;
			}
		}
		result.distinctBlocks = blockNumbers;

		return result;
	}

	/**
	 * Helper method to cleanly remove bad versions due to bad blocks
	 */
	private void processBadBlocks(VerifyBlocksResult result, SecureFileVersion svf, FileHistory fileHistory, TLongHashSet myBadBlocks) throws IOException
	{
		boolean truncated = removeBadVersions(manifest, svf.getBackupFile(), fileHistory, myBadBlocks);
		if (truncated)
		{
			result.truncated = true;

		}
		else
		{
			result.versionsRemoved = true;
		}
	}

	/**
	 * Ensure the sum(block lengths) for all source blocks that stored this data has the same length (bytes) as what is
	 * saved in the file history.
	 * Will remove the latest version if it the check fails.
	 */
	private boolean verifySourceLength(ClientManifest2 manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory) throws Exception
	{
		boolean ok = true;
		if (verifySourceLength)
		{
			SourceLengthVerifier verifier = new SourceLengthVerifier(control);
			ok = verifier.verify(manifest, backupFile, version, fileHistory);
			if (!ok)
			{
				// Can only handle removing the latest version, not dealing with older versions that have the same length
				// check issue
				// We leave it up to the caller to deal with the rest of it (if some versions are good, some versions
				// aren't good)
				log.info(msg("verifySourceLength(): Removing latest version because block src lengths don't match! " + backupFile + ", " + version));
				manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
			}
		}
		return ok;
	}

	/**
	 * Ensure the sum(block MD5 checksums) for all source blocks matches the file checksum that we have for the file in
	 * the file history. Will remove the latest version if the check fails.
	 */
	private boolean verifySourceChecksum(ClientManifest2 manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory, TLongObjectHashMap<byte[]> goodBlocks) throws IOException
	{
		boolean ok = true;
		if (!isBackupTarget && verifyBlocksProcedure != null)
		{
			SourceChecksumVerifier verifier = new SourceChecksumVerifier(control);
			ok = verifier.verify(manifest, backupFile, version, fileHistory, goodBlocks);
			if (!ok)
			{
				// Can only handle removing the latest version, not dealing with older versions that have the same
				// checksum check issue
				// We leave it up to the caller to deal with the rest of it (if some versions are good, some versions
				// aren't good)
				log.warn(msg("verifySourceChecksum(): Removing version because source blocks checksum failed! " + backupFile + ", " + version));
				manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
			}
		}
		return ok;
	}

	/**
	 * Ensure that for a particular version of a file, that we can restore the data perfectly. Remove the version if the
	 * restore actually fails. Remove blocks that fail to restore due to checksum, decrypt or inflate failures.
	 */
	private VerifyRestoreHandler verifyRestore(ClientManifest2 manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory) throws IOException
	{
		// The handler starts as ok, so when restore checking is disabled the result counts as
		// passing.
		VerifyRestoreHandler handler = new VerifyRestoreHandler(true, true);
		if (!isBackupTarget && verifyRestore && restoreTool != null)
		{
			RestoreVerifier verifier = new RestoreVerifier(control, restoreTool);

			handler.ok = verifier.verify(manifest, backupFile, version, fileHistory, handler);
			if (!handler.ok)
			{
				log.warn(msg("verifyRestore(): Removing version because file checksum failed! " + backupFile + ", " + version));
				manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
			}
		}
		return handler;
	}

	/**
	 * Returns null after truncating the file when the history cannot produce its block list.
	 */
	private TLongHashSet getDistinctBlockNumbers(ClientManifest2 manifest, FileHistory fileHistory, FileId fileId, boolean includeMetadata) throws IOException
	{
		TLongHashSet blockNumbers = fileHistory.getDistinctBlockNumbers(includeMetadata);
		if (blockNumbers == null)
		{
			// A null list means there was a problem getting a list of blocks from the file history
			log.warn(msg("Truncating a backup file that has bad blocks in the file history! fileId=" + fileId));
			manifest.truncateBackupFile(fileId, true);
		}
		return blockNumbers;
	}

	/**
	 * Remove all versions that have 1 or more of the blocks listed in badBlocks
	 */
	private boolean removeBadVersions(ClientManifest2 manifest, SecureBackupFile backupFile, FileHistory fileHistory, TLongHashSet badBlocks) throws IOException
	{
		boolean truncated = false;

		// If there were blocks that were bad, it will remove any version using a bad block.
		if (!badBlocks.isEmpty())
		{
			Stopwatch st = new Stopwatch();

			// A null result means the lookup failed, and the file is truncated. An empty list
			// means no version uses a bad block, and nothing is done.
			List<VersionData> versions = fileHistory.getVersionDatasWithBadBlocks(badBlocks);

			// Error case - we had bad blocks and the version lookup failed, need to truncate this file
			if (versions == null || versions.size() > 0)
			{
				String preMsg = "BAD BLOCKS! #badBlocks=" + badBlocks.size();
				// reverseOrder is false, and commitBadFiles decides whether the change is
				// committed.
				truncated = removeVersions(manifest, backupFile, fileHistory, versions == null ? null : versions, false, st, preMsg);
			}
		}
		return truncated;
	}

	private boolean removeVersions(ClientManifest2 manifest, SecureBackupFile backupFile, FileHistory fileHistory, List<VersionData> toRemove, boolean reverseOrder, Stopwatch st, String preMsg) throws IOException
	{
		boolean truncated = false;

		// A null list means we had problems getting the bad versions, so the file is truncated; an empty list does
		// nothing
		if (toRemove == null || toRemove.size() > 0)
		{
			boolean truncate = toRemove == null;
			String msg = preMsg + ", truncate=" + truncate + ", lookup.time(ms)=" + st.getElapsed() + (toRemove != null ? ", #toRemove=" + toRemove.size() : "") + ", fileId=" + backupFile.getFileId() + ", " + backupFile + ", " + fileHistory + (commitBadFiles ? ", commitBadFiles=" + commitBadFiles : "");
			if (truncate)
			{
				truncated = true;
				manifest.truncateBackupFile(backupFile.getFileId(), commitBadFiles);
				log.warn(msg("File truncated! overall.time(ms)=" + st.stop() + ", " + msg));
			}
			else
			{
				manifest.removeVersions(backupFile, fileHistory, toRemove, reverseOrder, commitBadFiles);
				log.warn(msg("Version(s) removed! overall.time(ms)=" + st.stop() + ", " + msg + ", FH after=" + fileHistory));
			}

			// Mark the file as needing a retry backup so it gets uploaded again
			if (isBackupTarget)
			{
				try
				{
					resource.addForRetry(backupFile);
				}
				catch (CryptoException e)
				{
					// Not fatal if we couldn't encrypt the file path...
					log.warn(msg("CryptoException adding file for retry! " + backupFile + ", " + e));
				}
			}
		}
		return truncated;
	}

	/**
	 * Every log line is prefixed with the verifier id, with no separator added.
	 */
	private String msg(String s)
	{
		return id + s;
	}

	public final static class VerifyFileHistoryResult
	{
		private FileHistory fileHistory;
		private boolean truncated;
		private boolean versionsRemoved;

		public FileHistory getFileHistory()
		{
			return fileHistory;
		}

		public boolean isTruncated()
		{
			return truncated;
		}

		public boolean isVersionsRemoved()
		{
			return versionsRemoved;
		}
	}

	public final static class VerifyBlocksResult
	{
		private TLongHashSet distinctBlocks;
		private boolean truncated;
		private boolean versionsRemoved;

		/** The number of bad blocks we detected ONLY for restore errors, not any other kind of bad block error */
		private int numBadBlocks;

		public VerifyBlocksResult()
		{
		}

		public TLongHashSet getDistinctBlocks()
		{
			return distinctBlocks;
		}

		public boolean isTruncated()
		{
			return truncated;
		}

		public boolean isVersionsRemoved()
		{
			return versionsRemoved;
		}

		public int getNumBadBlocks()
		{
			return numBadBlocks;
		}
	}

	/**
	 * Records the last block that failed during restore and commits its removal. The superclass
	 * method still runs after this, so its own failure handling is kept.
	 */
	private final class VerifyRestoreHandler extends RestoreBlockHandler
	{
		private boolean ok = true;
		private Long removedBlockNumber;

		public VerifyRestoreHandler(boolean validateBackupChecksum, boolean validateSourceChecksum)
		{
			super(validateBackupChecksum, validateSourceChecksum);
		}

		@Override
		public void backupBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum) throws BlockChecksumFailedException
		{
			removeBlock(backupData, "Backup Checksum Failed");
			super.backupBlockChecksumFailed(backupData, checksum);
		}

		@Override
		public void sourceBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum) throws BlockChecksumFailedException
		{
			removeBlock(backupData, "Source Checksum Failed");
			super.sourceBlockChecksumFailed(backupData, checksum);
		}

		@Override
		public void restoreDecryptFailed(RestorableBlock backupData, CryptoException e)
		{
			removeBlock(backupData, "Decrypt Failed");
			super.restoreDecryptFailed(backupData, e);
		}

		@Override
		public void restoreInflateFailed(RestorableBlock backupData, CompressionIOException e)
		{
			removeBlock(backupData, "Inflate Failed");
			super.restoreInflateFailed(backupData, e);
		}

		private void removeBlock(RestorableBlock backupData, String reason)
		{
			// Just remove the block, this way we track the removal in the manifest transaction log
			try
			{
				log.warn(msg("Removing block that failed to restore for reason=" + reason + ", " + backupData));

				// The block is removed through the transaction log, so the removal is tracked in
				// the manifest.
				manifest.getTxLog().commitTransaction(new BlockRemoved(System.currentTimeMillis(), backupData.getBlockNumber()));
			}
			catch (IOException e)
			{
				// Not worrying about short-term transaction log problems, but log it
				DebugException d = new DebugException(msg("Exception removing block! " + backupData + ", " + e), e);
				log.warn(d.getMessage(), d);
			}

			// This is set even if the commit failed, so the caller still drops the versions that
			// use this block.
			this.removedBlockNumber = backupData.getBlockNumber();
		}
	}

}
