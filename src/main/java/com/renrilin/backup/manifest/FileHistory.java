/*
 * Keeps the ordered version history of one file as a list of VersionData entries, and converts it
 * to and from a zlib-compressed byte form. Entries store block info rather than full block lists:
 * the first entry's block info is its list, and each later entry's info is combined with the list
 * of the entry before it. So any version's block list is found by folding forward from the start.
 * Adding a version builds its instructions from the latest list, and removing a version from the
 * middle re-derives the instructions of the versions after it. An optional Control goes to the
 * block list utility and is polled by check() during long scans.
 */
package com.renrilin.backup.manifest;

import com.renrilin.archive.BlockListUtility;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class FileHistory extends AFileHistory {

	private static final long serialVersionUID = 8230312681412342134L;
	private static final Logger log = LoggerFactory.getLogger(FileHistory.class);
	
	/**
	 * Byte count of the header that toBytes writes before the version data: two shorts, the file
	 * id bytes and the checksum bytes. toBytesLength adds it to the entry lengths to size the
	 * buffer, so it has to match what toBytes actually puts.
	 */
	static final int HEADER_SIZE = 36;
	
	/**
	 * Entries in the order they were added; block lists are derived by folding over this order, so
	 * the order carries meaning and must not be changed.
	 */
	private final ArrayList<VersionData> versionDatas = new ArrayList<VersionData>();
	/**
	 * Passed through to BlockListUtility and polled by check(); may be null, in which case check()
	 * does nothing.
	 */
	private Control control;
	
	public FileHistory(FileId fileId) {
		super(fileId);
	}
	
	/**
	 * Parses a serialized history. An IOException is rethrown, but any other failure discards the
	 * entries parsed so far and parses the same bytes again in the version 0 layout, whose own
	 * failures propagate.
	 */
	public FileHistory(byte[] bytes) throws Exception {
		try {
			build(super.init(bytes));
		}
		catch (IOException e) {
			throw e;
		}
		catch (Throwable e) {
			// Fall back to the version 0 data format
			log.trace("FH:: Exception building FileHistory, build as version 0! e={}", e.toString());
			versionDatas.clear();
			build(super.initVersion0(bytes));
		}		
	}
	
	/**
	 * Reads entries in the given data format until the buffer is exhausted, so each VersionData
	 * constructor call has to consume exactly one entry's bytes for the loop to stay aligned.
	 */
	private void build(AFileHistory.Init init) throws Exception {
		ByteBuffer buf = init.buf;
		while (buf.hasRemaining()) {
			addVersionData(new VersionData(init.dataFormatVersion, buf));
		}
	}

	public void setControl(Control control) {
		this.control = control;
	}
	
	public synchronized VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum, 
			long[] thisBlockList) throws ControlException {
		return newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, thisBlockList, false);
	}

	public synchronized VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum, 
			long[] thisBlockList, boolean freshList) throws ControlException {
		// With freshList true no previous list is passed, so the instructions are built without
		// reference to the latest version.
		long[] prevBlockList = !freshList ? getLatestBlockList() : null;
		return newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, prevBlockList, thisBlockList);
	}
	
	private VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum, 
			long[] prevBlockList, long[] thisBlockList) throws ControlException {
		long[] blockInfo = BlockListUtility.buildInstructions(control, prevBlockList, thisBlockList);
		return new VersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, blockInfo);
	}

	/**
		Add block info and build block instructions.
	*/
	public synchronized void addVersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum, 
			long[] blockList) throws ControlException {
		// Instructions are built against the current latest list, so the preceding version has to
		// be added before this one.
		VersionData versionData = newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, blockList);
		addVersionData(versionData);
	}

	public synchronized VersionData addDeletedVersionData(Version version, short handlerId) {
		assert(version.isDeleted());
		// A deleted version has no metadata block (-1, which the metadata scans skip), no checksum
		// and empty block info.
		VersionData deleted = new VersionData(version, handlerId, -1/*metadataBlockNumber*/, null, new long[0]);
		addVersionData(deleted);
		return deleted;
	}
	
	/**
	 * Appends without any check; a repeated timestamp is accepted, and getVersionData then returns
	 * the first match.
	 */
	public synchronized void addVersionData(VersionData versionData) {
		versionDatas.add(versionData);
	}
	
	public synchronized VersionData getVersionData(long timestamp) {
		for (VersionData data : versionDatas) {
			if (data.getTimestamp() == timestamp)
				return data;
		}
		return null;
	}

	public synchronized VersionData getLastVersionData() {
		if (versionDatas.size() > 0) {
			try {
				return versionDatas.get(versionDatas.size()-1);
			}
			catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	public synchronized boolean contains(long timestamp) {
		return getVersionData(timestamp) != null;
	}
	
	/**
		Remove VersionData identified by timestamp, rebuild block list of remaining versions if necessary. 
	*/
	public synchronized void removeVersionData(long timestamp) throws IOException {
		if (contains(timestamp)) {
			// Quick check to see if the version can just be removed. It can be removed only if it is the
			// last one. If the version is not the last one, then we do the more expensive
			// removal + rebuild-of-block-lists
			Version last = getLastVersionData();
			// Removing the final entry needs no rebuild, because no other entry's instructions are
			// relative to it.
			if ((last != null) && (last.getTimestamp() == timestamp)) {
				log.trace("FH:: Remove of last version, simply remove it - fileId={}, timestamp={}", getFileId(), timestamp);
				versionDatas.remove(versionDatas.size()-1);
			} else {
				// Any other position needs the full rebuild, because the following entry's
				// instructions are relative to the one being removed.
				final TLongHashSet toRemove = new TLongHashSet(1);
				toRemove.add(timestamp);
				removeVersionDatas(toRemove);
			}
		} else {
			log.debug("FH:: Remove: VersionData NOT found - fileId={}, timestamp={}", getFileId(), timestamp);
		}
	}
	
	public synchronized void removeVersionDatas(Collection<VersionData> versionsToRemove) throws IOException {
		final TLongHashSet toRemove = new TLongHashSet(versionsToRemove.size());
		// Versions are matched by timestamp only, not by identity.
		for (VersionData version : versionsToRemove) {
			toRemove.add(version.getTimestamp());
		}
		removeVersionDatas(toRemove);
	}
	
	/**
	 * Rebuilds the list in place: each version's block list is folded forward from the original
	 * chain, and once a removed version is met, every later version gets new instructions built
	 * from the previous kept list. Versions before the first removal are kept as they are. On any
	 * exception versionDatas is restored to the versions it held before; a RuntimeException is
	 * only logged.
	 */
	private void removeVersionDatas(TLongHashSet timestampsToRemove) throws IOException {
		if (log.isTraceEnabled())
			log.trace("FH:: removeVersionData(): #timestampsToRemove={}; {}", timestampsToRemove.size(), this);
		boolean rebuild = false;
		long[] prevBlockList = null;
		long[] blockList = null;
		// For each versionData, if version is not being removed, or if we are already rebuilding the block lists,
		// then add the current versionData to the FileHistory. 
		Collection<VersionData> copy = new ArrayList<VersionData>(versionDatas);
		versionDatas.clear();
		try {
			for (VersionData vData : copy) {
				check();
				// blockList always follows the original chain, removed versions included, because
				// each original instruction set depends on the full list of the entry before it.
				blockList = buildBlockList(blockList, vData);
				
				if (timestampsToRemove.contains(vData.getTimestamp())) {
					// match; do not add - rebuild from now on
					if (log.isTraceEnabled())
						log.trace("FH:: removeVersionData(): Found version to remove - vData={}, rebuild set to TRUE; {}", vData, this);
					rebuild = true;
					// Skipping the update of prevBlockList keeps it at the last kept version's
					// list. Example: with A, B, C and B removed, A is kept unchanged,
					// prevBlockList stays A's list past B, and C gets new instructions from A's
					// list to C's full list.
					continue;
				}
				if (!rebuild) {
					if (log.isTraceEnabled())
						log.trace("FH:: removeVersionData(): DON'T rebuild - Adding vData={}; {}", vData, this);
					addVersionData(vData);
				} else {
					if (log.isTraceEnabled())
						log.trace("FH:: removeVersionData(): REBUILD - Adding vData={}, blockList.len={}, prevBlockList.len={}; {}", 
								vData, (blockList != null ? blockList.length : -1), (prevBlockList != null ? prevBlockList.length : -1), this);
					// vData is passed as the Version argument, so the new entry keeps the original
					// version's identity and only its block info changes.
					VersionData versionData = newVersionData(vData, vData.getHandlerId(), vData.getMetadataBlockNumber(), 
							vData.getSourceBlocksChecksum(), prevBlockList, blockList);
					addVersionData(versionData);
				}
				prevBlockList = blockList;
			}
		}
		catch (IOException e) {
			versionDatas.clear();
			versionDatas.addAll(copy);
			throw e;
		}
		catch (RuntimeException e) {
			final String msg = "FH:: Exception removing version data! " + e + ", " + this;
			log.warn(msg, new DebugException(msg, e));
			versionDatas.clear();
			versionDatas.addAll(copy);
		}
	}
	
	public synchronized int getNumVersions() {
		return versionDatas.size();
	}
	
	public synchronized ArrayList<VersionData> getAllVersionDatas() {
		return new ArrayList<VersionData>(versionDatas);
	}
	
	/**
	 * Returns null when there are no versions or when the fold fails.
	 */
	public synchronized long[] getLatestBlockList() throws ControlException {
		VersionData last = getLastVersionData();
		if (last != null)
			return getBlockList(last.getTimestamp());
		return null;
	}
	
	public synchronized long[] getBlockList(long timestamp) throws ControlException {
		return getBlockList(control, versionDatas, timestamp);
	}
	
	public static long[] getBlockList(List<VersionData> versionDatas, long timestamp) throws ControlException {
		return getBlockList(null, versionDatas, timestamp);
	}
	
	/**
	 * Folds forward from the first entry up to the one with the given timestamp and returns its
	 * full list. Returns null if no entry matches or a RuntimeException occurs; for an index error
	 * the log also carries the partial list and the failing entry's block info.
	 */
	public static long[] getBlockList(Control control, List<VersionData> versionDatas, long timestamp) throws ControlException {
		long[] blockList = null;
		long vTimestamp = 0;
		VersionData version = null;
		try {
			for (Iterator<VersionData> it=versionDatas.iterator(); it.hasNext(); ) {
				version = it.next();
				vTimestamp = version.getTimestamp();
				blockList = buildBlockList(control, blockList, version);
				if (version.getTimestamp() == timestamp) {
					return blockList;
				}
			}
		}
		catch (RuntimeException e) {
			final String msg = "FH:: Exception getting block list! " + e;
			StringBuilder b = new StringBuilder(msg);
			if (e instanceof ArrayIndexOutOfBoundsException) {
				b.append("; blockList=").append(Arrays.toString(blockList));
				b.append("; vTimestamp=").append(vTimestamp);
				b.append("; versionData=").append(version);
				if (version != null) {
					b.append("; versionData.blockInfo=").append(Arrays.toString(version.getBlockInfo()));
				}
			}
			log.warn(msg, new DebugException(b.toString(), e));
		}
		return null;
	}
	
	private long[] buildBlockList(long[] existingBlockList, VersionData versionData) throws ControlException {
		return buildBlockList(control, existingBlockList, versionData);
	}
	
	/**
	 * For the first entry its block info is taken as the full list; for later entries
	 * BlockListUtility combines that info with the list built so far.
	 */
	private static long[] buildBlockList(Control control, long[] existingBlockList, VersionData versionData) throws ControlException {
		long[] blockInfo = versionData.getBlockInfo();
		if (existingBlockList == null) {
			existingBlockList = blockInfo;
		} else {
			existingBlockList = BlockListUtility.buildBlockList(control, existingBlockList, blockInfo);
		}
		return existingBlockList;
	}
	
	public synchronized void clear() {
		versionDatas.clear();
	}

	/**
	    Retrieve distinct block numbers from the block lists of all versions.
	    
	    @param includeMetadataBlocks - if true, the metadata block numbers of non-deleted versions are included as well.
	*/
	public synchronized TLongHashSet getDistinctBlockNumbers(boolean includeMetadataBlocks) throws IOException {
		final float LOAD_FACTOR = 0.95f;
		// Stays null when there are no versions, so an empty history yields null rather than an
		// empty set.
		TLongHashSet distinctBlockNums = null;
		long[] blockList = null;
		try {
			for (VersionData versionData : versionDatas) {
				check();
				blockList = buildBlockList(blockList, versionData);
				final long[] blockNumbers = blockList;
				if (distinctBlockNums == null) {
					// Sized from the first version's list length; the set then grows as later
					// lists add new numbers.
					distinctBlockNums = new TLongHashSet(blockNumbers.length, LOAD_FACTOR);
				}
				
				for (int i=0; i<blockNumbers.length; i++) {
					distinctBlockNums.add(blockNumbers[i]);
				}
				
				if (includeMetadataBlocks && !versionData.isDeleted()) {
					final long metadataBlockNumber = versionData.getMetadataBlockNumber();
					// -1 marks a missing metadata block, as used for deleted versions.
					if (metadataBlockNumber > -1) {
						distinctBlockNums.add(metadataBlockNumber);
					}
				}
			}
			
			return distinctBlockNums;
		}
		catch (RuntimeException e) {
			final String msg = "FH:: Exception getting distinct block numbers! " + e + ", " + this;
			log.warn(msg, new DebugException(msg, e));
		}
		
		return null;
	}
	
	/**
		Retrieve metadata block numbers. 
	*/
	public synchronized TLongHashSet getMetadataBlockNumbers() throws IOException {
		TLongHashSet distinctBlockNums = new TLongHashSet();
		for (VersionData versionData : versionDatas) {
			if (!versionData.isDeleted()) {
				final long metadataBlockNumber = versionData.getMetadataBlockNumber();
				if (metadataBlockNumber > -1) {
					distinctBlockNums.add(metadataBlockNumber);
				}
			}
		}
		return distinctBlockNums;
	}
	
	/**
	 * Collects every version whose full folded list contains a bad block. Returns null instead of
	 * the list when no non-deleted version would be left unaffected, or on a RuntimeException; an
	 * empty list means no version is affected.
	 */
	public synchronized List<VersionData> getVersionDatasWithBadBlocks(TLongHashSet badBlocks) throws IOException {
		if (log.isTraceEnabled())
			log.trace("FH:: Looking for bad versions. #badBlocks={}; {}", badBlocks.size(), this);
		List<VersionData> toRemove = new ArrayList<VersionData>();
		try {
			int numGoodVersions = 0;
			int count = 0;
			long[] blockList = null;
			for (VersionData versionData : versionDatas) {
				count++;
				check();
				if (log.isTraceEnabled() && ((count % 100) == 0))
					log.trace("FH:: Looking for bad versions... count={}, numGoodVersions={}; {}", count, numGoodVersions, this);
				blockList = buildBlockList(blockList, versionData);
			
				boolean bad = hasBadBlocks(blockList, badBlocks);
				if (bad) {
					toRemove.add(versionData);
				} else {
					if (!versionData.isDeleted()) {
						numGoodVersions++;
					}
				}
			}
			
			return (numGoodVersions > 0) ? toRemove : null;
		}
		catch (RuntimeException e) {
			final String msg = "FH:: Exception getting versions w/ bad blocks! " + e + ", " + this;
			log.warn(msg, new DebugException(msg, e));
		}
		
		return null;
	}
	
	/**
	 * Compares each version with the one before it. From the first pair judged duplicate onward,
	 * every later version also goes into toRemove. If no non-deleted version comes before that
	 * point, toRemove becomes null while duplicateVersion stays set. Returns null on a
	 * RuntimeException.
	 */
	public synchronized DuplicateVersionResult getDuplicateVersionDatas() throws IOException {
		DuplicateVersionResult result = new DuplicateVersionResult();
		try {
			int numGoodVersions = 0;
			int count = 0;
			VersionData previous = null;
			boolean duplicateDetected = false;
			for (VersionData versionData : versionDatas) {
				count++;
				check();
				if (log.isTraceEnabled() && ((count % 100) == 0))
					log.trace("FH:: Looking for duplicate versions... count={}, numGoodVersions={}; {}", count, numGoodVersions, this);
				
				// Once duplicateDetected is set, isDuplicate is not called again.
				boolean duplicate = duplicateDetected || isDuplicate(versionData, previous);
				if (duplicate) {
					if (!duplicateDetected) {
						result.duplicateVersion = versionData;
						log.warn("FH: Duplicate version detected! versionData={}, previous={}; {}", versionData, previous, this);
					}
					duplicateDetected = true;
					result.toRemove.add(versionData);
				} else {
					if (!versionData.isDeleted()) {
						numGoodVersions++;
					}
				}
				previous = versionData;
			}
			
			if (numGoodVersions == 0) {
				// no good versions would remain, don't remove anything
				result.toRemove = null;
			}
			
			return result;
		}
		catch (RuntimeException e) {
			final String msg = "FH:: Exception getting duplicate versions! " + e + ", " + this;
			log.warn(msg, new DebugException(msg, e));
		}
		
		return null;
	}
	
	/**
	 * Since the arrays must be equal, the two block-info checks reduce to a shared array longer
	 * than two elements with a negative value. Example: both holding {7, -2, 9} can match, while
	 * both holding {7, -2} or {7, 9, 4} cannot.
	 */
	private boolean isDuplicate(VersionData v1, VersionData v2) {
		// NOTE!!! We're *not* checking sourceBlocksChecksum!
		if ((v1 != null) && (v2 != null) && 
				(v1.getSourceLength() == v2.getSourceLength()) && 
				(v1.getSourceLastModified() == v2.getSourceLastModified()) && 
				!v1.isDirectory() && !v2.isDirectory() && 
				isBackupClose(v1, v2) && 
				!bothAreEntireFile(v1, v2) && 
				(hasRangeIndicator(v1) || hasRangeIndicator(v2)) &&
				Arrays.equals(v1.getBlockInfo(), v2.getBlockInfo())) {
			return true;
		}
		return false;
	}
	
	private boolean isBackupClose(VersionData v1, VersionData v2) {
		long diff = Math.abs(v1.getTimestamp() - v2.getTimestamp());
		// 86,400,000 ms is 24 hours; the comparison is strict, so versions exactly one day apart
		// do not count as close.
		return (diff < 86400000L); // one day
	}
	
	private boolean bothAreEntireFile(VersionData v1, VersionData v2) {
		long[] bi1 = v1.getBlockInfo();
		long[] bi2 = v2.getBlockInfo();
		return (bi1.length == 2) && (bi2.length == 2) && Arrays.equals(bi1, bi2);
	}
	
	private boolean hasRangeIndicator(VersionData vd) {
		final long[] blockInfo = vd.getBlockInfo();
		if (blockInfo.length > 1) {
			for (int i=0; i<blockInfo.length; i++) {
				final long info = blockInfo[i];
				if (info < 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean hasBadBlocks(long[] blockList, TLongHashSet badBlocks) {
		for (long blockNumber : blockList) {
			if (badBlocks.contains(blockNumber)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Deleted versions are included in the sum.
	 */
	public synchronized long getTotalSourceSize() {
		long sourceSize = 0;
		for (VersionData version : versionDatas) {
			sourceSize += version.getSourceLength();
		}
		return sourceSize;
	}
	
	private synchronized int toBytesLength() {
		int totalVersionDataLength = 0;
		for (VersionData vData : versionDatas) {
			totalVersionDataLength += vData.toVersionDataBytesLength();
		}
		return HEADER_SIZE + totalVersionDataLength;
	}

	/**
	 * Writes a magic short, data format version 2, the file id and the checksum bytes, then each
	 * entry, and returns the zlib-compressed result. The rewind makes the whole buffer the
	 * compressor's input.
	 */
	public synchronized ByteBuffer toBytes() throws IOException {
		final ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
		buf.putShort((short) 4242); // magic
		buf.putShort((short) 2);  // data format version

		buf.put(getFileId().array());
		buf.put(MD5Value.toNullBytes(getFileManifestEntryChecksum()));
		for (VersionData vData : versionDatas) {
			vData.toVersionDataBytes(buf);
		}
		buf.rewind();
		return CompressUtility.compressZlibWithBestSpeed(buf);
	}
	
    /**
     * Lets the Control interrupt long scans; an IOException it throws ends the calling loop.
     */
    private final void check() throws IOException {
        if (control != null)
            control.check();
    }
    
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("FileHistory[");
		b.append(super.toString());
		b.append(", #versionDatas = ").append(versionDatas.size());
		b.append("]");
		return b.toString();
	}

	public String toDebugString() {
		StringBuilder b = new StringBuilder();
		synchronized (this) {
			for (VersionData vd : versionDatas) {
				b.append(getFileId().asHex()).append(" ").append(vd.toDebugString()).append("\n");
			}
		}
		b.append("\n");
		return b.toString();
	}
	
	/**
	 * getBytes encodes with the platform default charset.
	 */
	public synchronized void dump(OutputStream out) throws IOException {
		byte[] bytesToWrite = this.toDebugString().getBytes();
		out.write(bytesToWrite);
	}
	
	/**
	 * Result of getDuplicateVersionDatas, whose fields FileHistory fills in directly; toRemove
	 * starts empty and may be set to null.
	 */
	public static final class DuplicateVersionResult {
		
		private Version duplicateVersion;
		private List<VersionData> toRemove = new ArrayList<VersionData>();

		public boolean hasDuplicate() {
			return this.duplicateVersion != null;
		}
		
		public Version getDuplicateVersion() {
			return this.duplicateVersion;
		}
		
		public List<VersionData> getToRemove() {
			return this.toRemove;
		}
		
	}
	
}
