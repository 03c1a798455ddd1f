/*
 * Scans every entry of a client manifest's file manifest, counting removed entries and file
 * histories that contain duplicate versions. diagnose walks the entries in order, checks each with
 * diagnoseEntry and throttles between them, and toString and the getters report the counters it
 * fills. Duplicate checking runs only when enabled with setVerifyDuplicateVersions. A restore tool
 * lets it confirm a duplicate by verifying a restore of the first duplicate version. The setters
 * have to be called before diagnose.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.maintenance.RestoreVerifier;
import com.renrilin.exception.DebugException;
import com.renrilin.io.IOIterator;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.ThrottlerManager;

import java.io.IOException;
import java.util.List;

public final class FileManifestDiagnostics 
{
	
	private static final Logger log = LoggerFactory.getLogger(FileManifestDiagnostics.class);
	
	private final long guid;
	private final ClientManifest2 manifest;
	private final FileManifest fmf;

	/**
	 * Comes from the manifest's reported count, not from counting the iterated entries.
	 */
	private long numEntries;
	private int numRemoved;
	private long numDuplicatesVersions;
	/**
	 * Confirmed counts duplicates where no versions would be left or where a restore check failed;
	 * the second counter covers only the failed restores.
	 */
	private long numDuplicatesVersionsConfirmed, numDuplicatesVersionsFailedToRestore;
	
	private boolean verifyDuplicateVersions;
	private ThrottlerManager.ThrottlerInstance throttlerInstance;
	private RestoreTool restoreTool;
	
	public FileManifestDiagnostics(long guid, ClientManifest2 manifest) {
		this.guid = guid;
		this.manifest = manifest;
		this.fmf = manifest.getFileManifest();
	}

	public void setThrottlerInstance(ThrottlerManager.ThrottlerInstance throttlerInstance) {
		this.throttlerInstance = throttlerInstance;
	}
	
	/**
	 * Does nothing when no throttler was set.
	 */
	private final void throttle() {
		if (this.throttlerInstance != null) {
			this.throttlerInstance.throttle();
		}
	}

	public void setVerifyDuplicateVersions(boolean verifyDuplicateVersions) {
		this.verifyDuplicateVersions = verifyDuplicateVersions;
	}

	public void setRestoreTool(RestoreTool restoreTool) {
		this.restoreTool = restoreTool;
	}
	
	/**
	 * An IOException stops the scan and is logged, not thrown, so the counters then reflect only
	 * the entries seen so far.
	 */
	public void diagnose() {
		try {
			log.debug(ld("Start diagnosing FMF"));
			final Stopwatch st = new Stopwatch();
			this.numEntries = this.fmf.getNumEntries();
			log.debug(ld("numEntries=" + this.numEntries));
			
			final IOIterator<FileManifest.FileManifestEntry> iter = this.fmf.fileManifestEntryIterator(true);
			while (iter.hasNext()) {
				final FileManifest.FileManifestEntry entry = iter.next();
				diagnoseEntry(entry);
				throttle();
			}
			
			st.stop();
			log.info(ld("DONE diagnosing FMF! " + st + " * " + this + "; " + fmf));
		} catch (IOException e) {
			final DebugException d = new DebugException("Exception diagnosing FMF! " + this.fmf + ", " + e, e);
			log.warn(d.getMessage(), d);
		}
	}
	
	private void diagnoseEntry(FileManifest.FileManifestEntry entry) throws IOException {
		if (entry.isRemoved()) {
			this.numRemoved++;
			// nothing to diagnose for a removed entry
			return;
		}
		
		// With this flag off, diagnose only counts removed entries.
		if (this.verifyDuplicateVersions) {
			{
				final FileHistory fh = this.fmf.getFileHistory(entry.getFileHistoryPointer());
				if (fh != null) {
					final FileHistory.DuplicateVersionResult result = fh.getDuplicateVersionDatas();

					if (result.hasDuplicate()) {
						final List<VersionData> toRemove = result.getToRemove();
						this.numDuplicatesVersions++;
						final Version duplicateVersion = result.getDuplicateVersion();
						
						boolean confirmed = false;
						// A null list means every version would be removed, which counts as
						// confirmed without a restore.
						if (toRemove == null) {
							log.info(ld("WARNING> NO VERSIONS LEFT! " + entry));
							this.numDuplicatesVersionsConfirmed++;
							confirmed = true;
						}
						else if (this.restoreTool != null) {
							// restore file version
							assert(duplicateVersion.getTimestamp() == toRemove.get(0).getTimestamp()); // check for first removable version
							final RestoreVerifier verifier = new RestoreVerifier(this.throttlerInstance, this.restoreTool);
							final RestoreBlockHandler blockHandler = new RestoreBlockHandler(false, false); 
							// The restore is checked against the first duplicate version; a failed
							// check confirms the duplicate, while a passing one leaves it
							// unconfirmed.
							final boolean ok = verifier.verify(manifest, entry.getSecureFileVersion().getBackupFile(), duplicateVersion, fh, blockHandler);
							if (!ok) {
								log.info(ld("WARNING> FILE RESTORE CHECKSUM FAILED! " + entry));
								this.numDuplicatesVersionsConfirmed++;
								this.numDuplicatesVersionsFailedToRestore++;
								confirmed = true;
							}
						}
						else {
							// Without a restore tool the duplicate is counted but never confirmed.
							log.debug(ld("Unable to confirm duplicate fails, no restore tool! " + entry));
						}
						
						log.info(ld("WARNING> DUPLICATE VERSIONS FOUND! " + 
								((confirmed) ? "CONFIRMED" : "NOT confirmed") + " " + entry + 
								", #toRemove=" + (toRemove != null ? toRemove.size() : null)) + 
								", DUPLICATE VERSION: " + duplicateVersion);
						
					}
				}
			}
		}
	}
	
	public long getNumEntries() {
		return this.numEntries;
	}
	
	public long getNumDuplicatesVersionsFailedToRestore() {
		return this.numDuplicatesVersionsFailedToRestore;
	}
	
	/**
	 * Prefixes messages with the guid so that output from different manifests can be told apart.
	 */
	private final String ld(String msg) {
		return "FMF:Diagnostics: " + this.guid + "; " + msg;
	}

	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("FileManifestDiagnostics[");
		buffer.append("guid = ").append(this.guid);
		buffer.append(", numEntries = ").append(this.numEntries);
		buffer.append(", numRemoved = ").append(this.numRemoved);
		buffer.append(", numDuplicatesVersions = ").append(this.numDuplicatesVersions);
		buffer.append(", numDuplicatesVersionsConfirmed = ").append(this.numDuplicatesVersionsConfirmed);
		buffer.append(", numDuplicatesVersionsFailedToRestore = ").append(this.numDuplicatesVersionsFailedToRestore);
		buffer.append("]");
		return buffer.toString();
	}
	
}
