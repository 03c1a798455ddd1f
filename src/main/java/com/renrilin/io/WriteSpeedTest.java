package com.renrilin.io;

import com.renrilin.crypto.SecureRandomUtil;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.RoundSafe;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * A utility that measures how fast data can be written to a location on disk.
 */
public class WriteSpeedTest {

	private static final String DEFAULT_FILE_NAME = ".testWriteSpeedFile";

	private final String rootPath;
	private final String filename;

	/**
	 * Writes a test file with the default name below the given root path.
	 *
	 * @param rootPath
	 */
	public WriteSpeedTest(String rootPath) {
		this(rootPath, DEFAULT_FILE_NAME);
	}

	/**
	 * Writes a test file with the given name below the given root path. The file is removed again after the test.
	 *
	 * @param rootPath
	 * @param filename
	 */
	public WriteSpeedTest(String rootPath, String filename) {
		// Both values are rejected here, so performTest can build the path without null checks.
		if (rootPath == null || filename == null) {
			throw new DebugRuntimeException("A test requires all of the parameters.", rootPath, filename);
		}
		this.rootPath = rootPath;
		this.filename = filename;
	}

	/**
	 * Write some data to specified location on disk and return some stats.
	 *
	 * @param bytesPerWrite how many bytes to write in a single write() operation
	 * @param writesPerTest how many total writes to perform
	 * @return the measured results
	 */
	public WriteSpeedTestResults performTest(int bytesPerWrite, long writesPerTest) throws IOException {
		WriteSpeedTestResults results = new WriteSpeedTestResults();

		String absoluteFilePath = rootPath + "/" + filename;
		File file = new File(absoluteFilePath);

		// Cleanup and ignore the results
		cleanup(file);

		try {
			if (!file.createNewFile()) {
				throw new IOException("Failed to touch a new file. createNewFile returned false. absoluteFilePath="
					+ absoluteFilePath);
			}
			writeData(file, bytesPerWrite, writesPerTest, results);
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			// The test file is always removed, whether the write passed or failed.
			cleanup(file);
		}

		return results;
	}

	private WriteSpeedTestResults writeData(File file, int bytesPerWrite, long writesPerTest, WriteSpeedTestResults results)
		throws IOException {
		// A single buffer is filled once with random bytes and reused for every write, so
		// producing data does not count toward the timed part.
		byte[] bytes = new byte[bytesPerWrite];
		Random rn = SecureRandomUtil.getNewInstance();
		rn.nextBytes(bytes);

		FileOutputStream fos = new FileOutputStream(file);
		// The stopwatch starts after the stream is open and stops after close, so each flush and
		// the close are included in the time.
		Stopwatch sw = new Stopwatch();
		for (int i = 0; i < writesPerTest; i++) {
			fos.write(bytes);
			// Flushing after each write makes every write reach the stream before the next one,
			// rather than being batched.
			fos.flush();
		}
		fos.close();
		results.elapsedTime = sw.stop();
		// bytesPerWrite is widened to long before the multiply. For example, 4096 bytes times
		// 1,000,000 writes gives 4,096,000,000, which still fits.
		results.bytesWritten = bytesPerWrite * writesPerTest;
		// This converts to bits per second. For example, 1,048,576 bytes in 500 ms gives 8,388,608
		// bits divided by 0.5 s, which is 16,777,216 bps.
		results.bps = Math.round((results.bytesWritten * 8) / (results.elapsedTime / 1000d));
		// This compares the bytes counted with the length on disk before cleanup deletes the file.
		results.fileSizeCorrect = results.bytesWritten == file.length();
		return results;
	}

	/**
	 * Cleanup a file
	 *
	 * @param file
	 */
	private void cleanup(File file) {
		try {
			if (file.exists()) {
				file.delete();
			}
		} catch (Throwable t) {
			// "Ignore" any Throwable
		}
	}

	public class WriteSpeedTestResults {
		private Long bytesWritten;
		private Long elapsedTime;// ms
		private Long bps;
		private boolean fileSizeCorrect = false;

		public Long getBytesWritten() {
			return bytesWritten;
		}

		public Long getElapsedTime() {
			return elapsedTime;
		}

		public Long getBps() {
			return bps;
		}

		public Double getMBps() {
			if (bps == null) {
				return null;
			}
			// This turns bits into bytes and then into MiB. For example, 16,777,216 bps divided by
			// 8 and then by 1,048,576 gives 2.0 MB/s.
			Double MBps = bps / 8.0 / 1048576.0;
			MBps = RoundSafe.round(MBps, 10d);
			return MBps;
		}

		public boolean getFileSizeCorrect() {
			return fileSizeCorrect;
		}

		@Override
		public String toString() {
			return "WriteSpeedTestResults: {" +
				"MB=" + Formatter.getFileSizeString(bytesWritten) +
				", ms=" + elapsedTime +
				", correct=" + fileSizeCorrect +
				", bps=" + bps +
				", MBps=" + getMBps() +
				"}";
		}
	}
}
