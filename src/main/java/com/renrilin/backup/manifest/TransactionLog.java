package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.RecordFile;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The transaction file is a log of changes to the filesystem.
 */
public class TransactionLog extends RecordFile implements ITransactionLog {

	private static final Logger log = LoggerFactory.getLogger(TransactionLog.class);

	// offsets and lengths for various transactions
	private static final int TX_TYPE_SIZE = 1;
	private static final int TX_MD5_SIZE = 16;
	private static final int TIMESTAMP_SIZE = 8;
	private static final int FILE_ID_SIZE = 16;
	public static final int CUSTOM_SIZE = 12;
	/**
	 * Layout is type 1, MD5 16, timestamp 8, file id 16, custom 12, giving 53 bytes per record.
	 */
	public static final int TX_RECORD_SIZE = TX_TYPE_SIZE + TX_MD5_SIZE + TIMESTAMP_SIZE + FILE_ID_SIZE + CUSTOM_SIZE;

	// offset into each record of various transactions
	private static final int TX_TYPE_COL = 0;
	private static final int TX_MD5_COL = TX_TYPE_COL + TX_TYPE_SIZE;
	private static final int TIMESTAMP_COL = TX_MD5_COL + TX_MD5_SIZE;
	private static final int FILE_ID_COL = TIMESTAMP_COL + TIMESTAMP_SIZE;
	/**
	 * Offsets are 0, 1, 17 and 25; CUSTOM_COL is 41.
	 */
	static final int CUSTOM_COL = FILE_ID_COL + FILE_ID_SIZE;

	private static final String CSV_EXT = ".csv";
	private ITransaction lastTransaction;

	public TransactionLog(String path) throws FileNotFoundException, IOException {
		super(path, TX_RECORD_SIZE);
	}

	@Override
	protected void init() throws IOException {
		super.init();
		resetLastTx();
	}

	/**
	 * Truncating may remove the cached last transaction, so the cache is cleared afterwards.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void truncate(long size) throws IOException {
		super.truncate(size);
		// The cached last transaction may have been cut off, so it is rebuilt lazily on the next
		// read.
		resetLastTx();
	}

	private synchronized void resetLastTx() {
		lastTransaction = null;
	}

	@Override
	public synchronized ITransaction getLastTransaction() throws IOException {
		if (lastTransaction == null) {
			try {
				// Scans backwards past removed records; an empty or all-removed log leaves the
				// cache null.
				long recordNum = getNumRecords() - 1;
				while (recordNum >= 0) {
					long position = getRecordPosition(recordNum);
					ITransaction tx = getTransactionAtPosition(position);
					if (!tx.isRemoved()) {
						lastTransaction = tx;
						break;
					}
					recordNum--;
				}
			} catch (UnknownTransactionException e) {
				DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
				log.warn(d.getMessage(), d);
				// An unknown type byte anywhere in the scan clears the whole log, after which the
				// result is null.
				clear();
			}
		}
		return lastTransaction;
	}

	@Override
	public synchronized void commitTransaction(ITransaction tx) throws IOException {
		// Each checksum chains the previous one, so the first transaction is hashed with no
		// predecessor.
		ITransaction lastTransaction = getLastTransaction();
		MD5Value txChecksum = generateTxChecksum(tx, lastTransaction != null ? lastTransaction.getTxChecksum() : null);
		tx.setTxChecksum(txChecksum);

		addTransaction(tx);
	}

	@SuppressWarnings("ConstantConditions")
	public static MD5Value generateTxChecksum(ITransaction tx, MD5Value lastTxChecksum) {
		MD5 md5 = new MD5();

		if (lastTxChecksum != null) {
			// Chaining makes each checksum depend on every earlier committed transaction.
			md5.update(lastTxChecksum);
		}

		// we don't include the md5 value of the transaction in the checksum calculation; the timestamp is cast to int
		// so only its low four bytes are hashed.
		md5.update(tx.getTxType());
		// Timestamps that differ only above the low 32 bits produce the same checksum.
		md5.update((int) tx.getTimestamp());
		md5.update(tx.getFileId());

		return new MD5Value(md5.getValue());
	}

	/**
	 * Append the transaction at the next empty position and cache it as the last transaction.
	 */
	private synchronized void addTransaction(ITransaction tx) throws IOException {
		long position = getEmptyPosition();
		writeTransaction(tx, position);
		lastTransaction = tx;
	}

	/**
	 * Write the ByteBuffer's backing array of the transaction to disk
	 */
	private synchronized void writeTransaction(ITransaction tx, long position) throws IOException {
		ByteBuffer byteBuffer = tx.toByteBuffer();
		// Every record must fill exactly one slot; a wrong size would misalign all following
		// records.
		if (byteBuffer.remaining() != recordSize) {
			throw new DebugRuntimeException("Invalid record size! tx=" + tx + ", byteBuffer=" + byteBuffer + ", " + this);
		}
		super.write(byteBuffer, position);
	}

	/**
	 * Iterate over transaction log to find the checksum. This implementation scans backwards since it is more likely that a
	 * checksum we are looking for is at the end of the log.
	 *
	 * @param txChecksumToFind the md5 checksum of the transaction log entry to be found
	 * @return The position of the transaction record identified by the transaction md5 checksum or -1 if not found
	 * @throws IOException
	 */
	private long getRecordPositionForTxChecksum(MD5Value txChecksumToFind) throws IOException {
		// normalize the target constraint
		byte[] checksumToFind = txChecksumToFind.array();
		// what we read from the log file
		ByteBuffer buf = ByteBuffer.allocate(TX_MD5_SIZE);

		// Returns a byte position, not a record number, and -1 when nothing matches.
		long recordNum = getNumRecords() - 1;
		while (recordNum >= 0) {
			buf.clear();
			long position = getRecordPosition(recordNum);
			get(buf, position + TX_MD5_COL);
			if (ByteArray.equals(buf.array(), checksumToFind))
				return position;
			recordNum--;
		}

		return -1;
	}

	/**
	 * Return an array of transactions from the first transaction recorded in the transaction log.
	 *
	 * @see TransactionLog#getTransactions()
	 */
	@Override
	public synchronized ArrayList<Transaction> getTransactions() throws IOException {
		ArrayList<Transaction> txs = new ArrayList<Transaction>();

		try {
			long recordNum = 0;
			long numRecords = getNumRecords();
			while (recordNum < numRecords) {
				long position = getRecordPosition(recordNum);
				Transaction tx = getTransactionAtPosition(position);
				if (!tx.isRemoved()) {
					txs.add(tx);
				}
				recordNum++;
			}
		} catch (UnknownTransactionException e) {
			DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
			log.warn(d.getMessage(), d);
			// The partial list is discarded along with the cleared log, so callers get an empty
			// list.
			clear();
			txs.clear();
		}
		return txs;
	}

	/**
	 * Return the transaction at the given position in the transaction log.
	 *
	 * @param position The position of the desired record
	 * @return A new instance of the requested transaction
	 * @throws UnknownTransactionException Thrown if the transaction cannot be coerced to a concrete type
	 * @throws IOException on exception
	 * @see TransactionLog#newInstance(java.nio.ByteBuffer)
	 */
	private Transaction getTransactionAtPosition(long position) throws UnknownTransactionException, IOException {
		return newInstance(getRecordAtPosition(position));
	}

	/**
	 * Return a concrete instance of the transaction from a find in the transaction log which matches the given
	 * transaction md5 checksum.
	 *
	 * @param txChecksumToFind The transaction md5 checksum searched for in the transaction log
	 * @return A new instance of the requested transaction
	 * @throws IOException on exception
	 * @see TransactionLog#getMatchingTransaction(com.renrilin.crypto.MD5Value)
	 */
	@Override
	public synchronized ITransaction getMatchingTransaction(MD5Value txChecksumToFind) throws IOException {
		long pos = getRecordPositionForTxChecksum(txChecksumToFind);
		if (pos > -1) {
			try {
				return getTransactionAtPosition(pos);
			} catch (UnknownTransactionException e) {
				DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
				log.warn(d.getMessage(), d);
				clear();
			}
		}
		return null;
	}

	@Override
	public synchronized void rollbackTransactionsAfterTxChecksum(MD5Value lastTxChecksum, IRollbackHandler rollbackHandler,
			int batchSize) throws Exception {

		int defaultSize = 100;
		ArrayList<ITransaction> txs = new ArrayList<ITransaction>(defaultSize);

		try {
			// Despite the name this holds a byte position, and the loop steps by record size from
			// it.
			long recordNum = getRecordPositionForTxChecksum(lastTxChecksum);
			if (recordNum > -1) { // transaction exists
				long dataSize = super.getDataSize();
				// Counts records after the match, including removed ones: with dataSize 530, match
				// at 265 and 53 byte records, (530-265)/53-1 = 4.
				long numToRollback = ((dataSize - recordNum) / getRecordSize()) - 1;
				rollbackHandler.init(numToRollback);

				// The match itself is skipped; only later records are rolled back, in file order.
				while ((recordNum += getRecordSize()) < dataSize) {
					Transaction tx = getTransactionAtPosition(recordNum);
					if (!tx.isRemoved()) {
						txs.add(tx);
						if (txs.size() >= batchSize) {
							rollbackHandler.rollback(txs, false);
							// A fresh list is made rather than cleared because the handler may
							// still hold the batch just passed.
							txs = new ArrayList<ITransaction>(defaultSize);
						}
					}
				}
			}
		} catch (UnknownTransactionException e) {
			DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
			log.warn(d.getMessage(), d);
			clear();
			txs = new ArrayList<ITransaction>(defaultSize);
		}

		// Always called, even when nothing matched or the log was cleared, with the remaining
		// partial batch and atHead true.
		rollbackHandler.rollback(txs, true);
	}

	/**
	 * Generate a checksum from this transaction log that is used to validate the structural integrity of the BMF file.
	 *
	 * @return the checksum
	 * @throws IOException on exception
	 */
	@Override
	public synchronized MD5Value getChecksum() throws IOException {
		ITransaction lastTx = getLastTransaction();
		// An empty log yields the MD5 of no input, so empty logs compare equal.
		return lastTx != null ? lastTx.getTxChecksum() : new MD5Value(new MD5().getValue());
	}

	/**
	 * Dump transaction log in CSV format to file for use debugging/auditing.
	 *
	 * @param timestamp a datetime for the exported file
	 */
	@Override
	public synchronized void dumpTL(long timestamp) {
		dumpTL("." + timestamp + TransactionLog.CSV_EXT);
	}

	/**
	 * Dump transaction log in CSV format to file for use debugging/auditing.
	 *
	 * @param ext a file extension to use
	 */
	@Override
	public synchronized void dumpTL(String ext) {
		try {
			FileOutputStream out = new FileOutputStream(getPath() + ext);
			dumpTL(null, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			// Dump errors are printed and otherwise ignored; the stream is not closed if writing
			// fails.
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void dumpTL(Logger log, OutputStream out) throws IOException {
		try {
			dumpHeader(log, out);
			// Removed records are dumped too, unlike getTransactions.
			for (long i = 0; i < getNumRecords(); i++) {
				dumpRecord(log, out, i);
			}
		} catch (UnknownTransactionException e) {
			DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
			TransactionLog.log.warn(d.getMessage(), d);
			clear();
		}
	}

	private void dumpHeader(Logger log, OutputStream out) throws IOException {
		// @formatter:off
		String str = "txType" 
				+ "," + "txMd5" 
				+ "," + "timestamp" 
				+ "," + "fileId" 
				+ "," + "sourceLastMod" 
				+ "," + "sourceLen" 
				+ "," + "sourceMD5" 
				+ "," + "fileType";
		// @formatter:on

		dump(log, out, str);
	}

	private void dumpRecord(Logger log, OutputStream out, long recordNum) throws UnknownTransactionException, IOException {
		Transaction tx = getTransactionAtPosition(getRecordPosition(recordNum));
		dump(log, out, tx.toTLRecordString());
	}

	private void dump(Logger log, OutputStream out, String line) throws IOException {
		if (log != null)
			log.info(line);
		if (out != null) {
			out.write((line + "\n").getBytes());
		}
	}

	/**
	 * Instantiate a concrete instance of a transaction implementation based on the transaction type read from the byte
	 * buffer. In order to identify the transaction we will read the first byte of the ByteBuffer which will indicate
	 * which transaction implementation the byte buffer is storing. Since the ByteBuffer may be used by the receiving
	 * transaction implementation to initialize other variables, we must rewind so those instances can read from byte
	 * position 0. This is a bit of a hack, but not too bad considering each transactions constructor needs to pass the
	 * ByteBuffer to its parents constructor. See the transactions package for concrete implementations.
	 *
	 * @param buf The ByteBuffer read from the transaction file
	 */
	private Transaction newInstance(ByteBuffer buf) throws UnknownTransactionException {
		byte txType = buf.get();
		// Rewind is needed because each transaction constructor reads the type byte again from
		// position 0.
		buf.rewind();
		switch (txType) {
			// These type numbers are stored on disk; changing them makes existing logs unreadable
			// and they would be cleared.
			case 0:
				return new VersionAdded(buf);
			case 1:
				return new FileTruncated(buf);
			case 2:
				return new VersionReductionPoint(buf);
			case 3:
				return new VersionReductionCompleted(buf);
			case 4:
				return new ManifestValidated(buf);
			case 5:
				return new BlockRemoved(buf);
			case 6:
				return new MissingParent(buf);
			case 7:
				return new VersionRemoved(buf);
			case 8:
				return new CorruptionDetected(buf);
			case 9:
				return new VersionReductionStarted(buf);
			case 10:
				return new FileRemoved(buf);
			case 11:
				return new FileRefresh(buf);
			default:
				throw new UnknownTransactionException("Unknown txType=" + txType);
		}
	}

	public static final class UnknownTransactionException extends Exception {
		private static final long serialVersionUID = 1646636239187654220L;

		public UnknownTransactionException(String s) {
			super(s);
		}
	}

	public interface IRollbackHandler {
		public void init(long numToRollback) throws Exception;

		public void rollback(List<ITransaction> txs, boolean atHead) throws Exception;
	}

}
