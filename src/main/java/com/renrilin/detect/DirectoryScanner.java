/*
 * Walks a directory tree as a FileVisitor, handing each entered directory and each visited file to
 * a DirectoryScannerBatcher. Entries that cannot be visited are only logged. Calling stop from
 * another thread makes the next callback return TERMINATE, which ends the walk.
 */
package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class DirectoryScanner implements FileVisitor<Path> {

	private final static Logger log = LoggerFactory.getLogger(DirectoryScanner.class);

	private final DirectoryScannerBatcher batcher;

	/**
	 * Volatile, so a stop called on another thread is seen by the walking thread.
	 */
	private volatile boolean isRunning = true;

	public DirectoryScanner(DirectoryScannerBatcher batcher) {
		this.batcher = batcher;
	}
	
	public void stop() {
		isRunning = false;
	}

	public DirectoryScannerBatcher getBatcher() {
		return this.batcher;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		log.debug("Entering directory: " + dir);
		// The path is batched before the flag is checked, so the entry being handled when stop is
		// called is still added.
		batcher.addFile(dir);
		return isRunning ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		log.debug("Found file: " + file);
		batcher.addFile(file);
		return isRunning ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
		log.warn("Failed to visit file: " + file);
		return isRunning ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
	}

	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
		log.debug("Exiting directory: " + dir);
		return isRunning ? FileVisitResult.CONTINUE : FileVisitResult.TERMINATE;
	}
}
