package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOUtil;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages a set of block manifests (silos), each stored in its own folder and starting at a given block number.
 */
public final class ManifestSiloManager<T extends IBlockSilo> implements IDataFile {
	private static final Logger log = LoggerFactory.getLogger(ManifestSiloManager.class);
	
	private static final char PAD = '0';
	/**
	 * Largest jump allowed between an existing record's number and the silo's last block before a
	 * new silo is started.
	 */
	private static final int MAX_BLOCK_NUMBER_GAP = 10000;
	private final long id;
	private final String prefix;
	private final int prefixLen;
	private final String folderPattern;
	private final IManifestSource<T> manifestSource;
	
	private long maxBlockDataFileSize = 4242538496L;
	private final File manifestPath;
	private IBlockManifestHandler handler;
	private Pointer[] pointers;
	private final Object pointerMonitor = new Object();
	private boolean open;
	
	public ManifestSiloManager(String manifestPath, long id, IManifestSource<T> manifestSource) {
		this.id = id;
		this.manifestPath = new File(manifestPath);
		this.manifestSource = manifestSource;
		this.prefix = "cpbf";
		this.prefixLen = prefix.length();
		this.folderPattern = prefix + "\\d{19}";
		
		initPointers();
	}
	
	void setMaxBlockDataFileSize(long maxBlockDataFileSize) {
		if (maxBlockDataFileSize < 1) {
			throw new BlockManifestRuntimeException("BMF-ERROR: Invalid maxBlockDataFileSize="+maxBlockDataFileSize+", "+this);
		}
		
		this.maxBlockDataFileSize = maxBlockDataFileSize;
	}
	
	long getMaxBlockDataFileSize() {
		return maxBlockDataFileSize;
	}
	
	/*
	 * Sets the pointers. The newly created pointers are all closed after this call!
	 */
	private void initPointers() {
		// we'll create the pointers list, then set the pointers array at the end 
		// when we're done building the list
		List<Pointer> list = new ArrayList<Pointer>();
		List<File> folders = getValidFolders();
		if (folders.size() > 0) {
			for (File folder : folders) {
				String name = folder.getName();
				try {
					// The folder filter guarantees 19 digits after the prefix, but values above
					// Long.MAX_VALUE still fail to parse. Such a folder is logged and skipped, not
					// deleted.
					long blockNumber = Long.valueOf(name.substring(prefixLen));
					Pointer pointer = newPointer(blockNumber, folder.getPath());
					list.add(pointer);
				}
				catch (NumberFormatException e) {
					log.warn("Invalid block number for  folder {}, e={}, {}", folder, e.toString(), this);
				}
			}
		}
		else {
			// With no valid folders on disk, a silo starting at block 0 is created so the array is
			// never empty.
			String folder = makeFolder(0);
			Pointer firstPointer = newPointer(0, folder); // 1st pointer starts at 0
			firstPointer.tagFolder(id);
			list.add(firstPointer);
		}
		
		if (handler != null) {
			for (Pointer pointer : list) {
				pointer.blockManifest.setModifiedHandler(handler);
			}
		}
		setPointersArray(list);
	}
	
	/*
	 * NOTE: Multiple threads may be reading from the pointers at the same time.
	 * 
	 * The pointer array can be replaced by "initPointers()" if an opened DataFile (silo) was removed
	 * Copy the array so that we always have something to use. It can be re-loaded from disk later.
	 */
	@SuppressWarnings("unchecked")
	Pointer[] getCopyOfPointers() {
		synchronized(pointerMonitor) {
			// Callers iterate a snapshot so they are unaffected when initPointers, appendPointer
			// or removePointer swap the array.
			Pointer[] copy = new ManifestSiloManager.Pointer[pointers.length];
			System.arraycopy(pointers, 0, copy, 0, pointers.length);
			return copy;
		}
	}
	
	Pointer[] getOpenCopyOfPointers() throws IOException {
		Pointer[] pointers = getCopyOfPointers();
		for (Pointer pointer : pointers) {
			pointer.open();
		}
		return pointers;
	}
	
	private Pointer newPointer(long blockNumber, String path) {
		T manifest = manifestSource.newManifest(path, blockNumber);
		return new Pointer(path, blockNumber, manifest);
	}
	
	@SuppressWarnings("unchecked")
	private void setPointersArray(List<Pointer> list) {
		synchronized(pointerMonitor) {
			// Every lookup depends on index 0 being the latest (highest) silo and on descending
			// order, so every replacement of the array must pass through here.
			Collections.sort(list, Collections.reverseOrder()); // ensure descending order of block number (folder)
			pointers = list.toArray(new ManifestSiloManager.Pointer[list.size()]);
		}
	}
	
	private void appendPointer(Pointer newPointer) {
		synchronized(pointerMonitor) {
			// we'll modify the pointers array so that it immediately contains the new pointer
			List<Pointer> list = new ArrayList<Pointer>(pointers.length + 1);
			for (int i=0; i < pointers.length; i++) {
				list.add(pointers[i]);
			}
			list.add(newPointer);
			setPointersArray(list);
		}
	}
	
	private void removePointer(Pointer pointerToRemove) {
		synchronized(pointerMonitor) {
			// we'll modify the pointers array so that it immediately removes the pointer
			List<Pointer> list = new ArrayList<Pointer>(pointers.length - 1);
			for (int i=0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];
				// Matches by block number, not identity, so any pointer sharing that starting
				// block is removed too.
				if (pointer.blockNumber != pointerToRemove.blockNumber) {
					list.add(pointer);
				}
			}
			setPointersArray(list);
		}
	}
	
	/*
	 * Get a list of valid folders in the manifest directory.
	 * If an invalid folder is found (i.e. files are missing in folder) the folder will be removed.
	 */
	private List<File> getValidFolders() {
		List<File> validFolders = new ArrayList<File>();
		File[] folders = manifestPath.listFiles(new FolderFilter());
		
		if (folders != null && folders.length > 0) {
			for (int i=0; i < folders.length; i++) {
				File folder = folders[i];
				if (manifestSource.isFolderValid(folder)) {
					validFolders.add(folder);
				}
				else {
					log.warn("Missing file(s) in folder! Removing folder! {}, {}", folder, this);
					// Folders the source rejects are deleted from disk permanently while the
					// pointers are being built.
					FileUtility.deleteAll(folder);
				}
			}
		}
		
		return validFolders;
	}
	
	private void startAnotherBlockManifest(long startingBlockNumber) throws IOException {
		String folder = makeFolder(startingBlockNumber);
		log.info("Starting another block manifest. {}; {}", folder, this);
		Pointer newPointer = newPointer(startingBlockNumber, folder);
		// A new pointer does not inherit the handler, so it must be set here or its modifications
		// would go unreported.
		newPointer.blockManifest.setModifiedHandler(handler); // ensure the handler is set
		newPointer.tagFolder(id);
		appendPointer(newPointer);
		
		// open it now (so it's ready)
		newPointer.open();
	}
	
	private void removeBlockManifest(Pointer pointer) throws IOException {
		pointer.delete();
		removePointer(pointer);
		// At least one silo must exist at all times. If the last one is removed, the folders are
		// rescanned, or a block-0 silo is created when none remain.
		if (getNumberOfPointers() == 0) {
			// must be at least 1 pointer at all times
			initPointers();
			open();
		}
	}
	
	private Pointer getOpenLatestPointer() throws IOException {
		Pointer pointer = null;
		synchronized(pointerMonitor) {
			int len = pointers.length;
			pointer = len > 0 ? pointers[0] : null;
		}
		
		if (pointer != null) {
			pointer.open(); // make sure it's open before use
		}
		return pointer;
	}
	
	Pointer getOpenPointer(long blockNumber) throws IOException {
		Pointer result = null;
		synchronized(pointerMonitor) {
			for (int i=0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];
				// Check to see which pointer this belongs to.
				// If the block number is >= (lowerBound) we've found the correct pointer
				long lowerBound = pointer.blockNumber;
				// pointers is sorted in descending order, so the first silo whose starting block
				// is <= blockNumber owns it. Returns null only when blockNumber is below every
				// start, for example a negative number.
				if (blockNumber >= lowerBound) {
					result = pointer;
					break;
				}
			}
		}
		
		if (result != null) {
			result.open(); // make sure it's open before use
		}
		
		return result;
	}
	
	private synchronized void reloadPointers() throws IOException {
		close();
		initPointers();
		open();
	}
	
	public void setModifiedHandler(IBlockManifestHandler handler) {
		this.handler = handler;
		Pointer[] pointers = getCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			// NOTE: If the pointer files are closed, the handler won't be propagated
			// so we need to set the handler ourselves
			pointer.blockManifest.setModifiedHandler(handler);
		}
	}
	
	// IDataFile
	// -------------------------------------------------------------------------
	@Override
	public synchronized IDataFile open() throws IOException {
		if (open) {
			return this; // no-op
		}
		
		// Only the folders are checked here. Silo files open lazily through Pointer.open on first
		// use.
		try {
			verifyPointersExist();
		}
		catch (FileNotFoundException e) {
			// pointer folders may have been deleted; re-initialize them from disk
			log.warn("Re-initializing pointers; {}; {}", e.getMessage(), this);
			// The rescan may drop or recreate silos. If a folder is still missing, the second
			// check throws to the caller.
			initPointers();
			verifyPointersExist(); // now verify again
		}
		
		// NOTE: Pointer archive files will be opened as needed
		// All we can do here is check if the archive folders exist
		open = true;
		return this;
	}
	
	private void verifyPointersExist() throws FileNotFoundException {
		synchronized(pointerMonitor) {
			for (Pointer ptr : pointers) {
				if (!new File(ptr.folder).exists()) {
					throw new FileNotFoundException("Missing file: "+ptr.folder);
				}
			}
		}
	}
	
	/*
	 * SHOULD be a no-op if already closed!
	 */
	@Override
	public void close() {
		// Cleared first so that concurrent Pointer.open calls stop reopening silos while they are
		// being closed.
		open = false;
		Pointer[] pointers = getCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			pointer.close(); 
		}
	}
	
	@Override
	public void checkOpen() throws DataFileClosedException {
		try {
			Pointer latestPointer = getOpenLatestPointer();
			if (latestPointer != null) {
				latestPointer.blockManifest.checkOpen();
			}
		}
		catch (IOException e) {
			throw new DataFileClosedException("IOException during checkOpen()! "+e+", "+this); 
		}
	}
	
	@Override
	public synchronized void clear() throws IOException {
		delete();
		// After deletion, the rescan finds no folders and starts over with a single block-0 silo.
		reloadPointers();
	}
	
	@Override
	public synchronized boolean delete() {
		return deletePointers();
	}
	
	boolean deletePointers() {
		boolean ok = true;
		synchronized(pointerMonitor) {
			for (int i=0; i < pointers.length; i++) {
				Pointer pointer = pointers[i]; 
				// delete is evaluated before && so every silo is deleted even after one fails.
				ok = pointer.delete() && ok;
			}
		}
		return ok;
	}
	
	@Override
	public boolean exists() {
		boolean exists = true;
		Pointer[] pointers = getCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			exists = exists && pointer.blockManifest.exists();
		}
		return exists;
	}
	
	@Override
	public File getPath() {
		return manifestPath;
	}
	
	public synchronized void reset() throws IOException {
		// should automatically open if not already open!
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			pointer.blockManifest.reset();
		}
	}
	
	@Override
	public long length() {
		long length = 0;
		Pointer[] pointers = getCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			length += pointer.blockManifest.length();
		}
		return length;
	}
	
	@Override
	public boolean canWrite() {
		boolean canWrite = true;
		Pointer[] pointers = getCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			canWrite = canWrite && pointer.blockManifest.canWrite();
		}
		return canWrite;
	}
	
	/**
	 * Truncate this number of records starting from the end.
	 * 
	 * @param numberToRemove
	 * @throws IOException 
	 */
	public synchronized void truncateRecords(long numberToRemove) throws IOException {
		long numRemoved = 0;
		Pointer[] copy = getOpenCopyOfPointers();
		for (int i=0; i < copy.length; i++) {
			Pointer pointer = copy[i];
			long numRecords = pointer.blockManifest.getNumRecords();
			// The full remaining count is passed to each silo, newest first. numRemoved then grows
			// by the silo's record count from before truncation, so the loop stops once earlier
			// silos have covered the request.
			long numToRemoveInThisFile = numberToRemove - numRemoved;
			pointer.blockManifest.truncateRecords(numToRemoveInThisFile);
			
			// The silo at block 0 is never removed here, even when empty, which keeps at least one
			// silo in place.
			if (pointer.blockNumber > 0 && pointer.blockManifest.getNumRecords() == 0) {
				// we can remove this pointer- it's empty
				removeBlockManifest(pointer);
			}
			
			// Counts records from before truncation. A silo holding fewer records than requested
			// is emptied, and the remainder carries on to the next, older silo.
			numRemoved += numRecords;
			if (numRemoved >= numberToRemove) {
				break;
			}
		}
	}
	
	/**
	 * Truncate records AFTER this block number.
	 * 
	 * @param blockNumber
	 * @throws IOException 
	 */
	public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			// Silos starting after blockNumber are dropped whole. Only the silo that contains
			// blockNumber is truncated inside.
			if (pointer.blockNumber > blockNumber) {
				// the entire pointer occurs after block number so remove it!
				removeBlockManifest(pointer);
			}
			else if (pointer.blockManifest.containsBlock(blockNumber)) {
				pointer.blockManifest.truncateAfterBlockNumber(blockNumber);
			}
			// else leave pointer as is- it occurs before this block
		}
	}
	
	public synchronized boolean containsBlock(long blockNumber) throws IOException {
		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			return pointer.blockManifest.containsBlock(blockNumber);
		}

		logNullPointer("containsBlock(): blockNumber="+blockNumber);
		return false;
	}
	
	public synchronized byte[] generateChecksum() throws IOException {
		MD5 md5 = new MD5();
		populateChecksum(md5);
		return md5.getValue();
	}
	
	public void populateChecksum(MD5 md5) throws IOException {
		// iterate in ascending block number order
		Pointer[] pointers = getOpenCopyOfPointers();
		// Iterates from the end so the digest covers silos in ascending block order. Changing the
		// order changes the checksum.
		for (int i=pointers.length - 1; i >= 0; i--) {
			Pointer pointer = pointers[i];
			pointer.blockManifest.populateChecksum(md5);
		}
	}
	
	public void dumpBMF(long timestamp) throws IOException {
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			pointer.blockManifest.dumpBMF(timestamp);
		}
	}
	
	public void dumpBMF(String ext) throws IOException {
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			pointer.blockManifest.dumpBMF(ext);
		}
	}

	public void dumpHeader(Logger log, OutputStream out) throws IOException {
		Pointer pointer = getOpenLatestPointer();
		if (pointer != null) {
			pointer.blockManifest.dumpHeader(log, out);
		}
	}
	
	/**
	 * Add a new BlockRecord, assigning it a new block number if requested.
	 */
	public synchronized long addBlockRecord(BlockRecord blockRecord) throws IOException {
		// -5 marks a record that needs a number. The number is drawn from the latest silo before
		// the size checks run.
		if (blockRecord.getBlockNumber() == -5L) {
			// we'll automatically assign the block number from the manifest
			blockRecord.setBlockNumber(getNewBlockNum());
		}
		return addBlockRecord(blockRecord, false);
	}
	
	/**
	 * Add a BlockRecord that already has its block number.
	 * @throws IOException 
	 */
	public synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
		addBlockRecord(blockRecord, true);
	}
	
	/**
	 * Add a BlockRecord to the latest block manifest, starting another one if needed.
	 * 
	 * @param blockRecord The BlockRecord to add.
	 * @return The block number assigned to the BlockRecord.
	 * @param existing TRUE if the BlockRecord was previously in the archive
	 * @throws IOException 
	 */
	private synchronized long addBlockRecord(BlockRecord blockRecord, boolean existing) throws IOException {
		ManifestSiloManager<T>.Pointer pointer = getOpenLatestPointer();
		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Latest pointer is NULL during addBlockRecord()! blockRecord="+blockRecord+", "+this);
		}

		//check to be sure that new block number is valid
		if (blockRecord.getBlockNumber() < pointer.blockNumber) {
			throw new BlockManifestRuntimeException(
				"BMF-ERROR: INVALID BLOCK NUMBER! Block number is smaller than latest block archive! blockRecord="+blockRecord+", pointer="+pointer+", "+this
			);
		}
		
		// The record goes to a fresh silo whose starting block number is the record's own number.
		// The recursive call then sees the new silo as the latest and, with no gap and no records
		// there, normally adds it directly.
		if (shouldStartAnotherPointer(pointer, blockRecord, existing)) { // need a additional block manifest
			startAnotherBlockManifest(blockRecord.getBlockNumber());
			if (existing) {
				addExistingBlockRecord(blockRecord); // retry on new pointer
			}
			else {
				addBlockRecord(blockRecord); // retry on new pointer
			}
		}
		else {
			if (existing) {
				pointer.blockManifest.addExistingBlockRecord(blockRecord); 
			}
			else {
				pointer.blockManifest.addBlockRecord(blockRecord);
			}
		}
		
		return blockRecord.getBlockNumber();
	}
	
	/*
	 * Determines if we should add another BlockManifest pointer.
	 */
	boolean shouldStartAnotherPointer(Pointer pointer, BlockRecord blockRecord, boolean existing) throws IOException {
		boolean reachedLimit = false;
		if (existing) {
			long blockNumber = blockRecord.getBlockNumber();
			long lastBlockNumber = pointer.blockManifest.getLastBlockNum();
			// This applies only to existing records carrying their own numbers. A jump of more
			// than MAX_BLOCK_NUMBER_GAP past the silo's last block starts a new silo rather than
			// leaving a large unused range. Example: last 5000 and new 15001 give a gap of 10001,
			// which starts a new silo.
			long gap = blockNumber - lastBlockNumber;
			reachedLimit = gap > MAX_BLOCK_NUMBER_GAP;
			if (reachedLimit) {
				log.info("MAX GAP REACHED. Starting another BMF. blockNumber={}, lastBlockNumber={}, gap={}, pointer={}, blockRecord={}, {}", blockNumber, lastBlockNumber, gap, pointer, blockRecord, this);
			}
		}
		else {
			// New records are capped by count per silo. The check uses >=, so the silo that
			// reaches the limit triggers the split on the next add.
			reachedLimit = pointer.blockManifest.getNumRecords() >= 165000000L;
			if (reachedLimit) {
				log.info("Max number of BMF records reached. Starting another BMF. pointer={}, blockRecord={}, {}", pointer, blockRecord, this);
			}
		}
		
		if (!reachedLimit) {
			Long manifestSize = manifestSource.getManifestSize(pointer.blockManifest);
			if (manifestSize != null && blockRecord instanceof BackupData) {
				BackupData backupData = (BackupData) blockRecord;
				// A null size from the source skips this check. The record goes to a new silo when
				// it would push the silo past maxBlockDataFileSize. A single record larger than
				// the maximum can never fit anywhere, so it is rejected outright.
				reachedLimit = (manifestSize + backupData.getBackupLength()) > maxBlockDataFileSize;
				if (reachedLimit && backupData.getBackupLength() > maxBlockDataFileSize) {
					throw new BlockManifestRuntimeException("BMF-ERROR: INVALID!!! backup data length > max block data len! "+backupData+"; "+this);
				}
			}
		}
		
		return reachedLimit;
	}
	
	/**
	 * Get the BlockRecord <T> at the specified block number.
	 * 
	 * NOTE: This method does not take a lock!
	 * 
	 * @param blockNumber The block number to get the BlockRecord for.
	 * @return blockRecord The matching BlockRecord or null if no pointer was found for the block number.
	 */
	public BlockRecord getBlockRecordIndex(long blockNumber) throws IOException {
		ManifestSiloManager<T>.Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			return pointer.blockManifest.getBlockRecordIndex(blockNumber);
		}
		
		logNullPointer("getBlockRecordIndex(): blockNumber="+blockNumber);
		return null;
	}
	
	public synchronized BlockRecord getBlockRecord(long blockNumber) throws IOException {
		ManifestSiloManager<T>.Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			return pointer.blockManifest.getBlockRecord(blockNumber);
		}
		
		logNullPointer("getBlockRecord(): blockNumber="+blockNumber);
		return null;
	}
	
	RecordLocator findRecordNumber(long overallRecordNum) throws IOException {
		long start = 0;
		synchronized(pointerMonitor) {
			for (int i=pointers.length - 1; i >= 0; i--) {
				// Walks from the last element (lowest block number) upward so record numbers count
				// in ascending silo order. Example: silos holding 10 and 5 records map overall
				// record 12 to record 2 of the second silo.
				Pointer pointer = pointers[i];
				pointer.open();
				long numRecords = pointer.blockManifest.getNumRecords();
				// if the index for this record is less than the max number, it must be in the current pointer!
				if (overallRecordNum < (start + numRecords)) {
					long recordNum = overallRecordNum - start;
					return new RecordLocator(pointer, recordNum);
				}
				start += numRecords;
			}
		}
		
		// only reached if the record number could not be located
		throw new BlockManifestRuntimeException("BMF-ERROR: UNEXPECTED! Failed to locate record num! overallRecordNum="+overallRecordNum);
	}
	
	public synchronized BlockRecord getBlockRecordForRecordNum(long overallRecordNum) throws IOException {
		RecordLocator recordLocator = findRecordNumber(overallRecordNum);
		return recordLocator.pointer.blockManifest.getBlockRecordForRecordNum(recordLocator.recordNumberInPointer);
	}
	
	/**
	 * @return The last (largest) block number in this BlockManifest.
	 */
	public synchronized long getLastBlockNum() throws IOException {
		ManifestSiloManager<T>.Pointer pointer = getOpenLatestPointer();
		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: getLastBlockNum(): UNEXPECTED! Latest pointer is NULL! "+this);
		}
		return pointer.blockManifest.getLastBlockNum();
	}
	
	/**
	 * @return The next block number in this BlockManifest (may be used directly in a new record)
	 */
	public synchronized long getNextBlockNum() throws IOException {
		ManifestSiloManager<T>.Pointer pointer = getOpenLatestPointer();
		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: getNextBlockNum(): UNEXPECTED! Latest pointer is NULL! "+this);
		}
		return pointer.blockManifest.getNextBlockNum();
	}
	
	/**
	 * Resets the new block number of the latest block manifest.
	 */
	public void resetNewBlockNumber() throws IOException {
		ManifestSiloManager<T>.Pointer pointer = getOpenLatestPointer();
		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: resetNewBlockNumber(): UNEXPECTED! Latest pointer is NULL! "+this);
		}
		pointer.blockManifest.resetNewBlockNumber();
	}
	
	/**
	 * @return The next block number in this BlockManifest and increments (for a new record)
	 */
	public synchronized long getNewBlockNum() throws IOException {
		ManifestSiloManager<T>.Pointer pointer = getOpenLatestPointer();
		if (pointer == null) {
			throw new BlockManifestRuntimeException("BMF-ERROR: getNewBlockNum(): UNEXPECTED! Latest pointer is NULL! "+this);
		}
		return pointer.blockManifest.getNewBlockNum();
	}
	
	public synchronized long getNumRecords() throws IOException {
		return _getNumRecords();
	}
	
	private long _getNumRecords() throws IOException {
		long numRecords = 0;
		synchronized(pointerMonitor) {
			for (int i=0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];
				pointer.open();
				numRecords += pointer.blockManifest.getNumRecords();
			}
		}
		
		return numRecords;
	}
	
	public synchronized long getNumSlots() throws IOException {
		long numSlots = 0;
		synchronized(pointerMonitor) {
			for (int i=0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];
				pointer.open();
				numSlots += pointer.blockManifest.getNumSlots();
			}
		}
		
		return numSlots;
	}
	
	/**
	 * @return The number of records that have not been removed, over all block manifests.
	 */
	public synchronized long getNumberOfNonRemovedRecords() throws IOException {
		long total = 0;
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			total += pointer.blockManifest.getNumberOfNonRemovedRecords();
		}
		return total;
	}
	
	/**
	 * Remove the block with the given block number.
	 * 
	 * @param blockNumber The block number to remove.
	 * @return The result of the removal, or false if no pointer was found for the block number.
	 */
	public synchronized boolean removeBlock(long blockNumber) throws IOException {
		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			return pointer.blockManifest.removeBlock(blockNumber);
		}
		
		logNullPointer("removeBlock(): blockNumber="+blockNumber);
		return false;
	}
	
	public synchronized boolean removeBlockForRecordNumber(long overallRecordNum) throws IOException {
		RecordLocator recordLocator = findRecordNumber(overallRecordNum);
		return recordLocator.pointer.blockManifest.removeBlockForRecordNumber(recordLocator.recordNumberInPointer);
	}
	
	/**
	 * Verify blocks in this blockmanifest directory.
	 * 
	 * @return number of block records removed from the blockmanifest.
	 */
	public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
		log.info("MBA: ===== Verifying blocks...{}", this);
		Stopwatch st = new Stopwatch();
		long numRemoved = 0;
		
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			numRemoved += pointer.blockManifest.verify(deep, control); // block related verification
		}
		
		long numTruncated = verifyPointers(control);
		numRemoved += numTruncated;  // truncated records are counted as removed
		log.info("MBA: ===== DONE verifying blocks - time(ms)={}, numRemoved={}, {}", st.stop(), numRemoved, this);
		return numRemoved;
	}
	
	/**
	 * Verify the pointers.
	 * Loops through each pointer and verifies that the number of records in the pointer matches expectations, if not, truncates the records.
	 * 
	 * @return The number of records truncated from all pointers.
	 */
	public synchronized long verifyPointers(Control control) throws IOException {
		log.info("MBA: ===== Verifying pointers...{}", this);
		Stopwatch st = new Stopwatch();
		long numTruncated = 0;
		Pointer previous = null;

		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			if (control != null) {
				control.check();
			}
			
			Pointer pointer = pointers[i];
			if (previous != null) {
				long numRecords = pointer.blockManifest.getNumRecords();
				// Pointers are in descending order, so previous is the next higher silo. This
				// silo's records must fit below previous.blockNumber. Example: blockNumber 0 with
				// 120 records and previous at 100 gives diff 20, so 20 records are truncated.
				long diff = pointer.blockNumber + numRecords - previous.blockNumber;
				if (diff > 0) {
					DebugException d = new DebugException("verifyPointers(): Invalid number of records in pointer!  Truncating diff="+diff+", pointer="+pointer+", previous="+previous+", "+this);
					log.warn(d.getMessage(), d);
					pointer.blockManifest.truncateRecords(diff);
					numTruncated += diff;
				}
			}
			previous = pointer;
		}
		
		log.info("MBA: ===== DONE verifying pointers - time(ms)={}, numTruncated={}, {}", st.stop(), numTruncated, this);
		if (numTruncated > 0) {
			logPointers();
		}
		
		return numTruncated;
	}
	
	/**
	 * Mark the block with the given block number with the given keep state.
	 * 
	 * @throws IOException 
	 */
	public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
		Pointer pointer = getOpenPointer(blockNumber);
		if (pointer != null) {
			pointer.blockManifest.markAsKeep(blockNumber, keepState);
		}
		else {
			logNullPointer("markAsInUse(): blockNumber="+blockNumber);
		}
	}
	
	/**
	 * Delete Reduction Blocks.
	 * 
	 * @return number of block records removed from the blockmanifest.
	 */
	public synchronized long removeReductionBlocks(byte keepState, ProgressControl control) throws IOException {
		log.info("MBA: ===== Removing reduction blocks...keepState={}, {}", keepState, this);
		Stopwatch st = new Stopwatch();
		long numRemoved = 0;
		
		Pointer[] pointers = getOpenCopyOfPointers();
		for (int i=0; i < pointers.length; i++) {
			Pointer pointer = pointers[i];
			numRemoved += pointer.blockManifest.removeReductionBlocks(keepState, control);
		}
		log.info("MBA: ===== DONE removing reduction blocks - time(ms)={}, numRemoved={}, keepState={}, {}", st.stop(), numRemoved, keepState, this);
		return numRemoved;
	}
	
	// BlockManifest block folder is only created when we need a new block MANIFEST
	private String makeFolder(long blockNumber) {
		String path = getManifestPath(getFolderName(prefix, blockNumber));
		File dir = new File(path);
		FileUtility.mkdir(dir);
		if (!dir.exists() || !dir.isDirectory()) {
			throw new BlockManifestRuntimeException(
				"BMF-ERROR: Failed to make block archive directory! "+dir+", exists="+dir.exists()+", isDir="+dir.isDirectory()+", "+this
			);
		}
		return path;
	}
	
	String getManifestPath(String path) {
		return manifestPath+"/"+path;
	}
	
	private static String getFolderName(String prefix, long blockNumber) {
		// Zero-padded to 19 digits so the name matches folderPattern. Example: block 42 becomes
		// cpbf followed by 17 zeros and then 42.
		return prefix + Formatter.padString(String.valueOf(blockNumber), 19, PAD, true);
	}
	
	public static String getFolderName(long blockNumber) {
		return getFolderName("cpbf", blockNumber);
	}
	
	void logNullPointer(String msg) {
		log.warn("Pointer is NULL! {}; {}", msg, this);
	}
	
	public int getNumberOfPointers() {
		int length;
		synchronized(pointerMonitor) {
			length = pointers.length;
		}
		return length;
	}
	
	public void logPointers() {
		synchronized(pointerMonitor) {
			log.info("== POINTERS == : {}", this);
			for (int i=0; i < pointers.length; i++) {
				Pointer pointer = pointers[i];
				log.info("{}", pointer);
			}
		}
	}
	
	public class Pointer implements Comparable<Pointer> {
		final String folder;
		final long blockNumber;
		final T blockManifest;
		boolean pointerOpen;
		
		Pointer(String folder, long blockNumber, T blockManifest) {
			this.folder = folder;
			this.blockNumber = blockNumber;
			this.blockManifest = blockManifest;
		}
		
		/*
		 * NOTE: the pointer file is only opened while the manager is open
		 */
		private void open() throws IOException {
			// Reads the manager's open flag, so a closed manager leaves its silos closed even when
			// callers ask for them to open.
			if (open && !pointerOpen) {
				DataFile.open(blockManifest);
				pointerOpen = true;
			}
		}
		
		/*
		 * SHOULD be a no-op if already closed!
		 */
		private void close() {
			if (pointerOpen) {
				// Flagged before closing so that this pointer is seen as closed even if
				// DataFile.close throws.
				pointerOpen = false; // mark closed _before_ we close the datafile
				DataFile.close(blockManifest);
			}
			else if (log.isTraceEnabled()) {
				log.trace("Pointer already closed. {}", this);
			}
		}
		
		private boolean delete() {
			close();
			boolean deleted = blockManifest.delete();
			File f = new File(folder);
			//clean up the folder if it has nothing in it
			if (f.exists() && FileUtility.isEmptyDirectory(f)) {
				deleted = f.delete() && deleted;
			}
			return deleted;
		}
		
		private void tagFolder(long id) {
			// A non-positive id writes no tag file. A write failure is only logged and does not
			// stop silo creation.
			if (id > 0) {
				String idPath = folder+"/"+id;
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(idPath);
					out.write(getFolderName(prefix,blockNumber).getBytes());
				}
				catch (Exception e) {
					log.warn("Failed to tag block folder! idPath={}", idPath);
				}
				finally {
					IOUtil.close(out);
				}
			}
		}
		
		@Override
		public int compareTo(Pointer another) {
			// higher block number means this pointer is bigger
			long thisVal = this.blockNumber;
			long anotherVal = another.blockNumber;
			// Ascending by block number. setPointersArray reverses this to get descending order.
			return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
		}
		
		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
			buffer.append("blockNumber = ").append(blockNumber);
			buffer.append(", pointerOpen = ").append(pointerOpen);
			buffer.append(", blockManifest = ").append(blockManifest);
			buffer.append("]");
			return buffer.toString();
		}
	}
	
	private final class FolderFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			// Only directories named with the prefix and exactly 19 digits count as silos.
			return pathname.isDirectory() && name.matches(folderPattern);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
		buffer.append("manifestPath = ").append(manifestPath);
		buffer.append(", open = ").append(open);
		if (pointers != null) {
			buffer.append(", #pointers = ").append(pointers.length);
		}
		buffer.append("]");
		return buffer.toString();
	}
	
	//-----------------------------------------------------------------------------------------------------------------------
	
	final class RecordLocator {
		final ManifestSiloManager<T>.Pointer pointer;
		final long recordNumberInPointer;

		public RecordLocator(ManifestSiloManager<T>.Pointer pointer, long recordNumberInPointer) {
			this.pointer = pointer;
			this.recordNumberInPointer = recordNumberInPointer;
		}
	}
	
	/*
	 * Interface for BlockManifest sources
	 */
	interface IManifestSource<T extends IBlockSilo> {
		public T newManifest(String path, long blockNumber);
		public boolean isFolderValid(File folder);
		/**
		 * May return null, in which case the size limit is not enforced for that silo.
		 */
		public Long getManifestSize(T manifest) throws IOException;
	}
}
