package com.renrilin.detect;

import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each waiting file to every file scanner, then drops it from the todo set. While no file
 * waits, or no scanner is attached, it checks again after a pause.
 */
public class DetectionFileTodoWorker extends AWorker {

	private static final Logger log = LoggerFactory.getLogger(DetectionFileTodoWorker.class);

	private static final long IDLE_WAIT_MS = 10 * 1000L;

	private final DetectionFileTodoSet todoSet;
	private final List<IDetectionFileScanner> scanners = new CopyOnWriteArrayList<IDetectionFileScanner>();

	public DetectionFileTodoWorker(String name, DetectionFileTodoSet todoSet) {
		super(name);
		this.todoSet = todoSet;
	}

	/**
	 * Files are worth adding only while a scanner is attached.
	 */
	public boolean willProcessTodos() {
		return !scanners.isEmpty();
	}

	public boolean containsFileScanner(IDetectionFileScanner scanner) {
		return scanners.contains(scanner);
	}

	public void addFileScanner(IDetectionFileScanner scanner) {
		scanners.add(scanner);
	}

	public void removeFileScanner(IDetectionFileScanner scanner) {
		scanners.remove(scanner);
	}

	@Override
	protected void doWork() throws Throwable {
		FileTodoIndex todo = scanners.isEmpty() ? null : todoSet.getNextFileTodo();
		if (todo == null) {
			ThreadUtils.wait(this, IDLE_WAIT_MS);
			return;
		}
		File file = todo.getBackupFile().getSourceFile();
		for (IDetectionFileScanner scanner : scanners) {
			try {
				scanner.scanFile(file);
			} catch (Exception e) {
				log.warn("Unable to scan file={} with {}", file, scanner, e);
			}
		}
		todoSet.removeFileTodo(todo);
	}

	@Override
	protected boolean handleException(Throwable e) {
		log.warn("Exception in detection file todo worker", e);
		return true;
	}
}
