package com.renrilin.detect;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.backup.save.FileTodoSet;

import java.io.File;
import java.io.IOException;

/**
 * The files waiting to be scanned, kept on disk so they are still scanned after a restart.
 */
public class DetectionFileTodoSet {

	private final FileTodoSet fileTodoSet;

	public DetectionFileTodoSet(String path) {
		this.fileTodoSet = new FileTodoSet(path);
	}

	public synchronized void open() throws IOException {
		fileTodoSet.getPath().getParentFile().mkdirs();
		fileTodoSet.open();
	}

	public synchronized void close() {
		fileTodoSet.close();
	}

	/**
	 * A file already waiting, unchanged, is added only once.
	 */
	public synchronized void addFileTodo(BackupFile backupFile) throws IOException {
		File file = backupFile.getSourceFile();
		fileTodoSet.addFileTodoIndex(FileTodoIndex.newIndex(backupFile, false, file.length(), file.lastModified(), false));
	}

	/**
	 * @return the first waiting file, or null when none is waiting
	 */
	public synchronized FileTodoIndex getNextFileTodo() throws IOException {
		return fileTodoSet.getNextFileTodo(null);
	}

	public synchronized void removeFileTodo(FileTodoIndex todo) throws IOException {
		fileTodoSet.removeFileTodoIndex(todo.getFileId());
	}
}
