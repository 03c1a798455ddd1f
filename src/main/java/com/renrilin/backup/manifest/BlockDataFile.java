/*
 * Reads and writes backup block records in a data file that begins with a 256-byte header. Each
 * record is a fixed 53-byte portion followed directly by backupLength bytes of backup data, and
 * its start offset is the bdfPosition carried by BlockRecord and BackupBlock. storeBackupData
 * writes both parts, then stamps the position onto the BackupData. The readers decode the fixed
 * portion into a BackupBlock, check its block number against the expected one, then read the data
 * behind it. validateBackupBlock range-checks a block and, when given an IRestoreTool, tries to
 * restore its data.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.IRestoreTool;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.restore.LegacyRestorableBlock;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Block data file, contains the backup data...
 */
public class BlockDataFile extends DataFile {

	private static final Logger log = LoggerFactory.getLogger(BlockDataFile.class);

	static final int BLOCK_NUMBER_SIZE = 8;
	static final int SOURCE_LENGTH_SIZE = 4;
	static final int SOURCE_WEAK_SIZE = 4;
	static final int SOURCE_MD5_SIZE = 16;
	static final int TYPE_SIZE = 1;
	static final int BACKUP_LENGTH_SIZE = 4;
	static final int BACKUP_MD5_SIZE = 16;
	/**
	 * 8+4+4+16+1+4+16 = 53 bytes of fixed fields ahead of each record's data.
	 */
	public static final int BACKUP_FIXED_SIZE = BLOCK_NUMBER_SIZE + SOURCE_LENGTH_SIZE + SOURCE_WEAK_SIZE + SOURCE_MD5_SIZE + TYPE_SIZE + BACKUP_LENGTH_SIZE + BACKUP_MD5_SIZE;
	
	/**
	 * Byte offsets within the fixed portion, each the previous offset plus its size: 0, 8, 12, 16,
	 * 32, 33 and 37.
	 */
	static final int BLOCK_NUMBER_COL = 0;
	static final int SOURCE_LENGTH_COL = BLOCK_NUMBER_COL + BLOCK_NUMBER_SIZE;
	static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
	static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;

	static final int TYPE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
	static final int BACKUP_LEN_COL = TYPE_COL + TYPE_SIZE;
	static final int BACKUP_MD5_COL = BACKUP_LEN_COL + BACKUP_LENGTH_SIZE;


	public static final int BDF_HEADER_SIZE = 256;

	/**
	 * Passing this as the expected block number to the private readers switches off the
	 * block-number match check.
	 */
	public static final long BDF_UNKNOWN_BLOCK_NUMBER = Long.MIN_VALUE;

	/**
	 * Reusable buffers sized to the fixed portion; getFixedPortionAtPosition returns readBuffer
	 * itself, so what it holds lasts only until the next read.
	 */
	private final ByteBuffer readBuffer = ByteBuffer.allocate(BACKUP_FIXED_SIZE);
	private final ByteBuffer writeBuffer = ByteBuffer.allocate(BACKUP_FIXED_SIZE);

	public BlockDataFile(String path) {
	        super(path, BDF_HEADER_SIZE);
        }

	@Override
	public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
	        super.open();
	        return this;
	}
	
	public final void addBackupData(BackupData backupData) throws IOException {

		// The write position is whatever getDataSize() reports; storeBackupData then rejects any
		// position of 0 or below.
		long bdfPosition = getDataSize();
		storeBackupData(backupData, bdfPosition);
	}

	final void storeBackupData(BackupData backupData, long bdfPosition) throws IOException {

		if( bdfPosition <= 0 ) {
			throw new BlockManifestRuntimeException("INVALID BDF POSITION WHEN STORING!! bdfPosition=" + bdfPosition + ", " + " backupData=" + backupData + ", " + this);
		}
		long blockNumber = backupData.getBlockNumber();
		// Block number 0 is accepted only at position 256, the first record after the header; any
		// other 0, or any negative number, throws.
		if (blockNumber <= 0) {
			if(blockNumber == 0 && bdfPosition == BlockDataFile.BDF_HEADER_SIZE){
				/*
				 * This is here to allow legacy support of blocknumber 0.
				 */
				if(log.isDebugEnabled()){
					log.debug("Legacy support for blockNumber=0. " + this);
				}
			} else {
				throw new BlockManifestRuntimeException("INVALID BLOCK NUMBER WHEN STORING!! bdfPosition=" + bdfPosition + ", blockNumber=" + blockNumber + ", " + " backupData="
				        + backupData + ", " + this);
			}
		}

		ByteBuffer dataBuffer = backupData.getDataBuffer();

		int backupLength = backupData.getBackupLength();
		int rem = dataBuffer.remaining();
		
		// The fixed portion records backupLength and readers later fetch exactly that many bytes,
		// so it must equal what the buffer will actually write.
		if (backupLength != rem ) {
			throw new BlockManifestRuntimeException("Backup length DOES NOT MATCH actual remaining WHEN STORING!! bdfPosition=" + bdfPosition + ", " + " backupData=" + backupData + ", "
			        + this);
		}

		// Clear, fill in column order, flip: these 53 bytes must follow the *_COL layout that the
		// readers decode.
		writeBuffer.clear();
		writeBuffer.putLong(blockNumber);
		writeBuffer.putInt(backupData.getSourceLength());
		writeBuffer.putInt(backupData.getSourceWeakChecksum());
		writeBuffer.put(backupData.getSourceStrongChecksum().array());
		writeBuffer.put(backupData.getType());
		writeBuffer.putInt(backupLength);
		writeBuffer.put(backupData.getBackupChecksum().array());
		writeBuffer.flip();

		/* Write fixed-length block through dataFile interface */

		write(writeBuffer, bdfPosition);

		/* Write backup data through dataFile interface */

		write(dataBuffer, bdfPosition + BACKUP_FIXED_SIZE);
		// Set only after both writes return. For example, a record at 256 with 1000 data bytes
		// spans 256 to 1308, with its data starting at 309.
		backupData.setBdfPosition(bdfPosition);
	}


	public final BackupBlock getBackupBlock(BlockRecord blockRecord) throws IOException {
		
		// A removed record or a negative position yields a placeholder from newRemovedBlock
		// without reading the file.
		if( blockRecord.isRemoved() || blockRecord.getBdfPosition() <= -1) {
			return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
		}
		return getBackupBlock(blockRecord.getBdfPosition(), blockRecord.getBlockNumber(), blockRecord.getState());
	}

	private final BackupBlock getBackupBlock(long bdfPosition, long blockNumber, byte state) throws IOException {

		// Positions inside the 256-byte header cannot hold a record.
		if( bdfPosition < BlockDataFile.BDF_HEADER_SIZE ){
			throw new BadBlockException("INVALID BDF POSITION! blockNumber="+blockNumber+", bdfPosition="+bdfPosition+", state="+state);
		}

		ByteBuffer buf = getFixedPortionAtPosition(bdfPosition, blockNumber, state);

		long blockNumFromFile = buf.getLong();
		int sourceLen = buf.getInt();
		int sourceWeak = buf.getInt();

		byte[] sourceMD5Bytes = new byte[SOURCE_MD5_SIZE];
		buf.get(sourceMD5Bytes);

		byte type = buf.get();
		int backupLen = buf.getInt();

		byte[] backupMD5Bytes = new byte[BACKUP_MD5_SIZE];
		buf.get(backupMD5Bytes);

		BackupBlock block = new BackupBlock(blockNumFromFile, sourceLen, sourceWeak, new MD5Value(sourceMD5Bytes), state, type, bdfPosition, backupLen, new MD5Value(backupMD5Bytes));

		// The block is built first so the message can show what was read; a mismatch means the
		// position does not point at the expected record.
		if( Long.MIN_VALUE != blockNumber && blockNumFromFile != blockNumber ) {
			throw new BadBlockException("INVALID BLOCK DATA! blockNumber="+blockNumber+", blockNumFromFile="+blockNumFromFile+", built block="+block);
		}

		return block;
	}

	public final int getBackupLength(BlockRecord blockRecord) throws IOException {

		// Returns 0 rather than throwing for a removed record, a negative position and, below, a
		// block-number mismatch.
		if( blockRecord.isRemoved()|| blockRecord.getBdfPosition() <= -1 ) {
			return 0;
		}

		long bdfPosition = blockRecord.getBdfPosition();

		/* check block number and length */

		long blockNumFromFile = super.getLong(bdfPosition);
		if (blockNumFromFile != blockRecord.getBlockNumber()) {
			log.warn("getBackupLength(): INVALID BLOCK DATA! blockNumber=" + blockRecord.getBlockNumber() + ", blockNumFromFile=" + blockNumFromFile + ", " + this);
			return 0;
		}
		// Reads only the 4-byte length at offset 33, not the whole fixed portion.
		int backupLen = super.getInt(bdfPosition + BlockDataFile.BACKUP_LEN_COL);

		return backupLen;
	}

	private ByteBuffer getFixedPortionAtPosition(long position, long blockNumber, byte state) throws IOException {

		readBuffer.clear();
		super.get(readBuffer, position);
		readBuffer.flip();

		// Fewer than 53 bytes read, for example at a position near the end of the file, means a
		// truncated record.
		if (readBuffer.remaining() != BACKUP_FIXED_SIZE) {
			throw new BadBlockException("INCOMPLETE BACKUP BLOCK RECORD! position=" + position + ", blockNumber=" + blockNumber + ", state=" + state + ", readBuffer=" + readBuffer);
		}
		return readBuffer;
	}
	

	public final BackupData getBackupData(BlockRecord blockRecord) throws IOException {

		if( blockRecord.isRemoved() || blockRecord.getBdfPosition() <= -1 ) {
			return BackupData.newRemovedBlock(blockRecord.getBlockNumber());
		}

		return getBackupData(blockRecord.getBdfPosition(), blockRecord.getBlockNumber(), blockRecord.getState());
	}

	/**
	 * If blockNumber is Long.MIN_VALUE, then the blockNumber does not have to match, otherwise the blocknumbers must be equal.
	 * @param bdfPosition
	 * @param blockNumber
	 * @param state
	 * @return
	 * @throws IOException
	 */
	private final BackupData getBackupData(long bdfPosition, long blockNumber, byte state) throws IOException {

		BackupBlock block = getBackupBlock(bdfPosition, blockNumber, state);
		return getBackupData(block);
	}

	private final BackupData getBackupData(BackupBlock block) throws IOException {
		
		// The stored length is range-checked to 1..MAX_BLOCK_LEN before reading, so a corrupt
		// length field cannot make getBytes read 0 bytes or more than 5242880.
		int backupLength = block.getBackupLength();
		/*
		 * Check lengths
		 */

		if( backupLength<1 || backupLength > BlockConfirmation.MAX_BLOCK_LEN ){
			throw new BadBlockException("INVALID BLOCK LENGTH! block="+block); 
		}
		// The data sits right after the fixed portion, at bdfPosition + 53.
		byte[] data = super.getBytes(backupLength,block.getBdfPosition() + BACKUP_FIXED_SIZE);

		ByteBuffer dataBuf = ByteBuffer.wrap(data);
		return new BackupData(block, dataBuf);
	}
	
	public void validateBackupBlock(BackupBlock block, IRestoreTool restoreTool, boolean repairMode) throws CorruptBlockRecordException {

		long blockNumber = block.getBlockNumber();
		int sourceLength = block.getSourceLength();
		byte type = block.getType();
		int backupLength = block.getBackupLength();
		
		// Bounds are inclusive and start at 0, so a block number or length of 0 passes here; the
		// type must be 0..127 and also accepted by BlockType.getCipherCode.
		boolean validBlockNumber = isValidLong(blockNumber, 0L, Long.MAX_VALUE); //blocknumber cannot be negative
		boolean validSourceLength = isValidInt(sourceLength, 0, BlockConfirmation.MAX_BLOCK_LEN);
		boolean validType = isValidByte(type, (byte)0, Byte.MAX_VALUE) && isValidCipher(type);
		boolean validBackupLength = isValidInt(backupLength, 0, BlockConfirmation.MAX_BLOCK_LEN);
		
		boolean valid = validBlockNumber && validSourceLength && validType && validBackupLength;
		if(!valid){
			
			String msg = null;
			// In repair mode nothing is logged and the exception carries a null message.
			if(!repairMode){ //do not log during repair...
				StringBuilder m = new StringBuilder();
				m.append(", validBlockNumber = ").append(validBlockNumber);
				m.append(", validSourceLength = ").append(validSourceLength);
				m.append(", validType = ").append(validType);
				m.append(", validBackupLength = ").append(validBackupLength);

				msg = "CORRUPT BMF ENTRY "+block+m.toString()+", "+this;
				log.warn(msg);
			}
			throw new CorruptBlockRecordException(msg, block);
		}

		// Any exception from reading or restoring the data becomes a CorruptBlockRecordException,
		// so a block whose fields are all in range can still fail here.
		if(restoreTool != null){
			/*
			 * Try to decrypt the block...
			 */
			try {
				BackupData backupData = getBackupData(block);
				restoreTool.restoreBackupData(LegacyRestorableBlock.wrap(backupData), new RestoreBlockHandler(true,true), false);
				log.info("DECRYPTED BLOCK! block="+block+", "+this);
				
			} catch(Exception e){

				String msg = null;
				if(!repairMode){ //do not log during repair...
					msg = "FAILED! block="+block+", "+e+", "+this;
					log.info(msg);
				}
				throw new CorruptBlockRecordException(msg, block);
			}
		}
	}

	
	private static boolean isValidLong(long val, long min, long max){
		
		return val >= min && val <= max;
	}

	private static boolean isValidInt(int val, int min, int max){
		
		return val >= min && val <= max;
	}

	private static boolean isValidByte(byte val, byte min, byte max){
		
		return val >= min && val <= max;
	}

	/**
	 * True when getCipherCode returns normally for this type; any RuntimeException it throws
	 * counts as an unknown type.
	 */
	private static boolean isValidCipher(byte type){

		try {

			BlockType.getCipherCode(type); //ignore return value
			return true;
		}
		catch(RuntimeException rt){

			return false;
		}
	}

	/**
	 * Extends IOException so it passes through the readers' IOException clauses; it carries the
	 * offending record for the caller.
	 */
	public static final class CorruptBlockRecordException extends IOException {

		private static final long serialVersionUID = 8532351199735180592L;
		
		private final BlockRecord blockRecord;
		
		public CorruptBlockRecordException(String message, BlockRecord blockRecord) {
			
			super(message);
			this.blockRecord = blockRecord;
		}

		public BlockRecord getBlockRecord() {
			return blockRecord;
		}
	}
}
