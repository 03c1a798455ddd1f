/*
 * Range-checks one block record from a manifest and throws BadBlock, carrying a Reason, at the
 * first check that fails. Checks on block number and state run for every record. Source length and
 * type are checked next if the record is a SourceBlock, then backup length and position if it is a
 * BackupBlock. The two instanceof tests are independent, so an object of both types gets both
 * sets. Failures are logged only at trace level.
 */
package com.renrilin.backup.manifest;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

public class BlockConfirmation {

	private static final Logger log = LoggerFactory.getLogger(BlockConfirmation.class);

	/**
	 * Upper bound for source and backup lengths: 5242880 bytes, which is 5 × 1024 × 1024;
	 * BlockDataFile uses it too.
	 */
	public static final int 	MAX_BLOCK_LEN = 5242880;

	/**
	 * 1024 to the fifth power, which is 2^50 bytes; the upper bound for a backup block's data-file
	 * position.
	 */
	public static final long 	MAX_BLOCK_POS = 1024L * 1024 * 1024 * 1024 * 1024; //1PB
	
	/**
	 * Resonable checks
	 * @param block
	 * @param recordNum
	 * @param path
	 * @throws IOException
	 * @throws BadBlock
	 */
	public static void confirmBlock(BlockRecord block, long recordNum, File path) throws IOException, BadBlock {

		// A removed record skips every check, whatever its fields hold.
		if( block.isRemoved() ){
			return;
		}
	
		long blockNumber = block.getBlockNumber();
		/*
		 *  Legacy support allows for block number 0 as the first record.
		 */
		if( blockNumber < 1 ){

			// Block number 0 passes only as record 0; a 0 at any other record, or any negative
			// number, throws BAD_BLOCK_NUM.
			if (blockNumber == 0 && recordNum == 0) {
				log.info("confirmBlock: Skipping blockNumber 0 because it is the first record. " + path );
			} else {
	
				if (log.isTraceEnabled()){
					log.trace("confirmBlock: WARNING> NEGATIVE block! "+block+"; "+path);
				}
	
				throw new BadBlock(BadBlock.Reason.BAD_BLOCK_NUM);
			}
		}
		byte state = block.getState();
		// Only states 0, 1 and 2 pass.
		if( state < 0 || state > 2 ){
	
			if (log.isTraceEnabled()){
				log.trace("confirmBlock: WARNING> INVALID state! "+block+"; "+path);
			}
	
			throw new BadBlock(BadBlock.Reason.BAD_STATE);
		}
	
		if(block instanceof SourceBlock){
	
			SourceBlock sb = (SourceBlock) block;
	
			long srcLength = sb.getSourceLength();
			// Accepted range is 1..MAX_BLOCK_LEN inclusive, so 0 is rejected as well as oversize
			// values.
			if( srcLength < 1 || srcLength > MAX_BLOCK_LEN ){
							
				if (log.isTraceEnabled()){
					log.trace("confirmBlock: WARNING> INVALID block length block! "+block+"; "+path);
				}
							
	
				throw new BadBlock(BadBlock.Reason.BAD_SOURCE_LENGTH);
			}
	
			byte type = sb.getType();
			// Any type from -1 upward passes; there is no upper bound here.
			if( type < -1 ){
	
				if (log.isTraceEnabled()){
					log.trace("confirmBlock: WARNING> INVALID type! "+block+"; "+path);
				}
	
				throw new BadBlock(BadBlock.Reason.BAD_TYPE);
			}
		}
	
		if(block instanceof BackupBlock){
	
			BackupBlock bb = (BackupBlock) block;
	
			long backupLength = bb.getBackupLength();
	
			if( backupLength < 1 || backupLength > MAX_BLOCK_LEN ){
	
				if (log.isTraceEnabled()){
					log.trace("confirmBlock: WARNING> INVALID block backup length! "+block);
				}
	
				throw new BadBlock(BadBlock.Reason.BAD_BACKUP_LENGTH);
			}
	
			long backupPos = bb.getBdfPosition();
	
			if( backupPos < 0 || backupPos > MAX_BLOCK_POS){
	
				if (log.isTraceEnabled()){
					log.trace("confirmBlock: WARNING> INVALID data file position! "+block);
				}
	
				throw new BadBlock(BadBlock.Reason.BAD_BACKUP_POSITION);
			}
		}
	}

	/**
	 * Checked exception with no message, only a Reason; toString renders it as, for example,
	 * BadBlock[reason = BAD_STATE].
	 */
	public static final class BadBlock extends Exception {

		private static final long serialVersionUID = -8403832738901648073L;

		enum Reason {

			BAD_BLOCK_NUM,

			BAD_STATE,
			
			BAD_TYPE,

			BAD_SOURCE_LENGTH,

			BAD_BACKUP_LENGTH,

			BAD_BACKUP_POSITION,

			BAD_BLOCK_NUM_SEQUENCE,

			OUT_OF_ORDER,
		}

		private final Reason reason;

		public BadBlock(Reason reason) {

			super();
			this.reason = reason;
		}

		public Reason getReason() {

			return reason;
		}

		@Override
		public String toString() {

			StringBuffer buffer = new StringBuffer();

			buffer.append("BadBlock[");

			buffer.append("reason = ").append(reason);

			buffer.append("]");

			return buffer.toString();
		}
	}
}
