package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Data file of back-to-back entries, each a 16-byte file id, a 2-byte signed path length, then the
 * enc path bytes structure of that length.
 */
public class SecureBackupFilePaths extends DataFile {

	private static final Logger log = LoggerFactory.getLogger(SecureBackupFilePaths.class);

	private static final int FILE_ID_SIZE = 16;
	private static final int PATH_LEN_SIZE = 2;

	/**
	 * 16 + 2 = 18 bytes before the path; an entry with a 40-byte structure spans 58 bytes.
	 */
	public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PATH_LEN_SIZE;
	private static final int FILE_ID_POS = 0;
	private static final int PATH_LEN_POS = FILE_ID_POS + FILE_ID_SIZE;
	public static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE;

	private long createdTimestamp;

	public SecureBackupFilePaths(String path) throws FileNotFoundException, IOException {
		super(path);
	}

	@Override
	public synchronized SecureBackupFilePaths open() throws FileNotFoundException, FileLockException, IOException {
		if (!isOpen()) {
			super.open();
		}

		return this;
	}

	public void setCreatedTimestamp(long createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	/**
	 * After clear() the timestamp is 0, so this returns false until a new creation time is set.
	 */
	public synchronized boolean isCurrent() {
		// current for one hour after creation
		return (System.currentTimeMillis() - createdTimestamp < 3600000L);
	}

	@Override
	public synchronized void clear() throws IOException {
		super.clear();
		createdTimestamp = 0;
	}

	public synchronized List<FileId> getFileIdsBySourcePath(String regex, boolean fileNameOnly, BackupCiphers ciphers,
			FileVersionSetBatch batch) throws IOException {
		// Stays true unless the batch fills, so the caller can tell whether more matches may
		// remain.
		batch.setDone(true);
		List<FileId> matches = new ArrayList<FileId>();

		// Compiled before the try, so an invalid regex throws without clearing the file.
		Pattern pattern = Pattern.compile(regex);

		super.checkOpen();
		Stopwatch st = new Stopwatch();
		long dataSize = getDataSize();
		log.debug("Start related source regex search...dataSize=" + dataSize + ", " + this);
		try {
			ByteBuffer fixedBuf = ByteBuffer.allocate(FIXED_PORTION_SIZE);
			for (long entryPos = 0; entryPos < dataSize;) {
				// read fixed portion
				fixedBuf.clear();
				super.get(fixedBuf, entryPos);
				fixedBuf.flip();
				FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
				short pathLen = fixedBuf.getShort();
				// make sure pathLen is not negative, which would be really, really bad
				if (pathLen < 0) {
					throw new DebugException("getFileIdsBySourcePath(): pathLen is NEGATIVE pathLen=" + pathLen + ", entryPos=" + entryPos);
				}

				// Tombstoned/discarded entries have a NULL file id
				if (!MD5Value.isNull(fileId)) {

					// read enc path bytes structure
					byte[] encPathBytesStructure = new byte[pathLen];
					// The structure starts right after the fixed portion, at entryPos + 18.
					super.get(encPathBytesStructure, entryPos + FILE_ID_SIZE + PATH_LEN_SIZE);
					// split into 2 structures
					EncPathBytesHelper.EncPathStructureElements elements = EncPathBytesHelper.extract(encPathBytesStructure);
					BackupCiphers.CipherCode cipherCode = elements.encPathType;

					// look up the cipher per entry, based on the entry's enc path type
					ICipherPair cipher = ciphers.getCipherPair(cipherCode);

					String sourcePath = Utf8.newString(cipher.decrypt(elements.encPathBytes));
					// With fileNameOnly only the last name element is tested, not the directories.
					String input = fileNameOnly ? new File(sourcePath).getName() : sourcePath;
					// matches() requires the whole input to match, not a substring.
					if (pattern.matcher(input).matches()) {
						matches.add(fileId);
						if (matches.size() >= batch.getBatchSize()) {
							batch.setDone(false);
							break;
						}
					}
				}

				// Tombstoned entries are stepped over by their stored length like live ones.
				entryPos += FIXED_PORTION_SIZE + pathLen;
			}

			log.debug("Done w/ related source regex search. time(ms)=" + st.stop() + ", " + this);
			return matches;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			// Unlikely, but to be safe, clear the database in the unexpected case that it doesn't align
			clear();
			throw new RuntimeException("Unexpected Exception w/ related source regex search! CLEARED! " + this + ", " + e, e);
		}
	}

	/**
	 * Writes a {@link BackupFilePathData}: the file id, the length of the enc path bytes structure and the structure
	 * itself.
	 * 
	 * @param data
	 *            the data
	 * @throws IOException
	 *             if the write fails
	 */
	public synchronized void writePathData(BackupFilePathData data) throws IOException {
		super.write(ByteBuffer.wrap(data.getFileId().array()));
		byte[] encPathBytes = data.getEncPathBytesStructure();
		// getDataSize() is read after the id write, so the length lands directly after the id,
		// where the reader expects it.
		super.writeShort(super.getDataSize(), (short) encPathBytes.length);
		super.write(ByteBuffer.wrap(encPathBytes));
	}

}
