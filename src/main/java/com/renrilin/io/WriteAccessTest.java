package com.renrilin.io;

import com.renrilin.utils.UniqueId;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A utility that is powerful enough to detect errors when writing to a storage location that you
 * cannot detect by checking that it exists, by checking permissions, or by checking free space.
 */
public class WriteAccessTest {
	/**
	 * The prefixes start with a dot, so on systems that treat such names as hidden the probe
	 * folder and file stay out of normal listings.
	 */
	private static final String DEFAULT_FOLDER_NAME_PREFIX = ".testWriteFolder";
	private static final String DEFAULT_FILE_NAME_PREFIX = ".testWriteFile";
	private static final byte[] FILE_CONTENTS = "c".getBytes();

	private final String rootPath;
	private final String parentFolderName;
	private final String filename;

	public WriteAccessTest(String rootPath) {
		this.rootPath = rootPath;
		// One suffix is shared by folder and file, so each instance probes under its own names and
		// separate instances do not clash.
		long suffix = UniqueId.generateId();
		parentFolderName = DEFAULT_FOLDER_NAME_PREFIX + suffix;
		filename = DEFAULT_FILE_NAME_PREFIX + suffix;
	}

	/**
	 * Creates a folder under the root path, then a file within that folder, writes to it and removes both again.
	 *
	 * @throws IOException if any of the steps fails
	 */
	public void performTest() throws IOException {
		// The root path is only checked here, so a null root fails on the first test run rather
		// than at construction.
		Preconditions.checkNotNull(rootPath);

		String absoluteDirectoryPath = rootPath + "/" + parentFolderName;
		String absoluteFilePath = absoluteDirectoryPath + "/" + filename;
		File newDirectory = new File(absoluteDirectoryPath);
		File newFile = new File(absoluteFilePath);

		// Cleanup and ignore the results
		cleanup(newDirectory, newFile);

		try {
			// mkdir returns false instead of throwing, so a false result has to be turned into an
			// IOException here.
			if (!newDirectory.mkdir()) {
				throw new IOException("Failed to create a directory. mkdir returned false. absoluteDirectoryPath="
					+ absoluteDirectoryPath);
			}
			if (!newFile.createNewFile()) {
				throw new IOException("Failed to touch a new file. createNewFile returned false. absoluteFilePath="
					+ absoluteFilePath);
			}
			// Creating the entry alone does not prove that data can be stored, so one byte is
			// written as well.
			FileOutputStream fos = new FileOutputStream(newFile);
			fos.write(FILE_CONTENTS);
			fos.close();
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			// This runs on success and on failure, so a failed probe does not leave a folder
			// behind. The file is deleted before the folder because a folder that is not empty
			// cannot be deleted.
			cleanup(newDirectory, newFile);
		}
	}

	/**
	 * Cleanup leftover files/folders that this test leaves behind.
	 *
	 * Exceptions are ignored.
	 *
	 * @param parentDirectory
	 * @param file
	 */
	private void cleanup(File parentDirectory, File file) {
		// Both deletes are wrapped separately, so a failure on the file still lets the folder
		// delete be attempted.
		try {
			if (file.exists()) {
				file.delete();
			}
		} catch (Throwable t) {
			// "Ignore" any Throwable
		}
		try {
			if (parentDirectory.exists()) {
				parentDirectory.delete();
			}
		} catch (Throwable t) {
			// "Ignore" any Throwable
		}
	}
}
