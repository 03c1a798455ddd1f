/*
 * Scans every record of a verifiable block manifest in order, checks each non-removed record with
 * BlockConfirmation.confirmBlock, and removes any record that fails or breaks the ascending
 * block-number sequence. verify tracks the last two accepted block numbers: a record whose number
 * does not exceed the previous one either exposes the previous record as an anomaly, which is
 * removed instead, or is itself removed as out of order. A large forward jump is passed to
 * confirmJump, which looks ahead to decide whether the jump is plausible. Rejections are tallied
 * per reason, logged, and their total returned.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.BlockConfirmation.BadBlock;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Level;

public class BlockManifestVerify {

	private static final Logger log = LoggerFactory.getLogger(BlockManifestVerify.class);

	/**
	 * Returns how many records this pass removed, counting both rejected records and earlier
	 * records removed as anomalies; records already marked removed are skipped and are not counted
	 * in numBlocks.
	 */
	public static long verify(IVerifiableBlockManifest bmf, ProgressControl control) throws IOException {

		final File path = bmf.getPath();

		log.info("Start verifying BMF. {}", path);
		Stopwatch st = new Stopwatch();
		long numBlocks = 0;
		long numBlocksRemoved = 0;
		long numBadBlockNum = 0;
		long numBadState = 0;
		long numBadType = 0;
		long numBadSourceLen = 0;
		long numBadBackupLen = 0;
		long numBadBackupPos = 0;
		long numBadSequence = 0;
		long numOutOfOrder = 0;
		long numAnomalies = 0;

		final long numRecords = bmf.getNumRecords();

		log.info("verify: numRecords={}; {}", numRecords, path);

		// The previous* values describe the last two accepted records; numSincePrevious counts
		// records visited since the last acceptance, including removed and rejected ones, and
		// widens the jump threshold by that amount.
		long previousBlockNum = -1;
		long previousRecordNum = -1;
		long previousPreviousBlockNum = -1;
		long numSincePrevious = 0;
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			numSincePrevious++;

			if (control != null) {
				control.check();
				control.increment();
			}

			if (recordNum % 100000 == 0 && recordNum > 0) {
				log.info("... verifying BMF {}/{}; {}", recordNum, numRecords, path);
			}

			BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
			long blockNumber = block.getBlockNumber();

			if (block.isRemoved()) {
				continue;
			}
			numBlocks++;

			try {
				BlockConfirmation.confirmBlock(block, recordNum, path);

				// Only applies once a record above block 0 has been accepted; with previous 10 and
				// numSincePrevious 3, the look-ahead runs only for block numbers above 113.
				if (previousBlockNum > 0) {
					// search for valid block number sequence on sufficiently large jump
					if (blockNumber > (previousBlockNum + numSincePrevious + 100)) {
						confirmJump(bmf, control, block, recordNum, numRecords);
					}
				}

				if (blockNumber <= previousBlockNum) {
					// Example: accepted 50, then 5000, now 52; since 52 > 50 and 52 < 150, record
					// 5000 is removed and the trailing value drops back to 50, so 52 is then
					// accepted normally.
					boolean previousIsAnAnomaly = (blockNumber > previousPreviousBlockNum && blockNumber < previousPreviousBlockNum + 100);
					if (previousIsAnAnomaly) {
						log.warn("verify: WARNING> Removing previous ANOMALY block! blockNumber={}, previousBlockNum={}, previousPreviousBlockNum={}, previousRecordNum={}; {}",
								blockNumber, previousBlockNum, previousPreviousBlockNum, previousRecordNum, path);
						bmf.removeBlockForRecordNumber(previousRecordNum);
						numAnomalies++;
						numBlocksRemoved++;
						previousBlockNum = previousPreviousBlockNum;
					} else {
						if (log.isTraceEnabled()) {
							log.trace("verify: WARNING> Removing OUT OF ORDER block! blockNumber={}, previousBlockNum={}; {}", blockNumber,
									previousBlockNum, path);
						}
						// Caught by this loop's own handler, so the record is counted as
						// OUT_OF_ORDER and removed.
						throw new BlockConfirmation.BadBlock(BlockConfirmation.BadBlock.Reason.OUT_OF_ORDER);
					}
				}

				// Shifted only after all checks pass, so rejected records never become the
				// comparison baseline.
				previousPreviousBlockNum = previousBlockNum;
				previousBlockNum = blockNumber;
				previousRecordNum = recordNum;
				numSincePrevious = 0;
			} catch (BlockConfirmation.BadBlock br) {
				switch (br.getReason()) {
					case BAD_BLOCK_NUM:
						numBadBlockNum++;
						break;
					case BAD_STATE:
						numBadState++;
						break;
					case BAD_TYPE:
						numBadType++;
						break;
					case BAD_SOURCE_LENGTH:
						numBadSourceLen++;
						break;
					case BAD_BACKUP_LENGTH:
						numBadBackupLen++;
						break;
					case BAD_BACKUP_POSITION:
						numBadBackupPos++;
						break;
					case BAD_BLOCK_NUM_SEQUENCE:
						numBadSequence++;
						break;
					case OUT_OF_ORDER:
						numOutOfOrder++;
						break;
				}

				// The trailing values stay untouched on rejection, so the next record is compared
				// with the last accepted one.
				bmf.removeBlockForRecordNumber(recordNum);
				numBlocksRemoved++;
				continue;
			}

		}

		Level lvl = (numBlocksRemoved > 0) ? Level.WARN : Level.INFO;
		log.log(
				lvl,
				"DONE verifying BMF - time(ms)={}, numRecords={}, numBlocks={}, numBlocksRemoved={}, numBadBlockNum={}, numBadState={}, numBadType={}, numBadSourceLen={}, numBadBackupLen={}, numBadBackupPos={}, numBadSequence={}, numOutOfOrder={}, numAnomalies={}, {}",
				st.stop(), numRecords, numBlocks, numBlocksRemoved, numBadBlockNum, numBadState, numBadType, numBadSourceLen, numBadBackupLen,
				numBadBackupPos, numBadSequence, numOutOfOrder, numAnomalies, bmf);

		return numBlocksRemoved;
	}

	/**
	 * Scans forward from the record after the jump to the first record that is not removed and
	 * passes confirmBlock, skipping failing ones. That record must lie above the jumping block and
	 * below it plus 100 plus the number of already-removed records skipped, otherwise
	 * BAD_BLOCK_NUM_SEQUENCE is thrown. Example: jump to 1000 with two removed records skipped
	 * accepts a following 1050 (below 1102) but rejects 900. Reaching the end without a candidate
	 * returns quietly.
	 */
	private static void confirmJump(IVerifiableBlockManifest bmf, ProgressControl control, BlockRecord block, long recordNum, long numRecords)
			throws IOException, BadBlock {

		final File path = bmf.getPath();

		long blockNumber = block.getBlockNumber();

		long numRemoved = 0;
		recordNum++;
		while (recordNum < numRecords) {
			if (control != null) {
				control.check();
			}

			BlockRecord testBlock = bmf.getBlockRecordForRecordNum(recordNum);
			if (testBlock.isRemoved()) {
				recordNum++;
				numRemoved++;
				continue;
			}

			try {
				BlockConfirmation.confirmBlock(testBlock, recordNum, path);
			} catch (BadBlock br2) {
				recordNum++;
				continue;
			}

			long testBlockNumber = testBlock.getBlockNumber();
			boolean valid = (testBlockNumber > blockNumber) && (testBlockNumber < blockNumber + numRemoved + 100);
			if (!valid) {
				if (log.isTraceEnabled()) {
					log.trace("confirmJump: WARNING> INVALID block sequence! block={}, testBlock={}; {}", block, testBlock, path);
				}
				throw new BadBlock(BadBlock.Reason.BAD_BLOCK_NUM_SEQUENCE);
			}

			return;
		}
	}
}
