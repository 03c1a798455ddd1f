package com.renrilin.detect;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.nio.file.Path;

/**
 * Walks the files under a base folder and posts the results to the given event bus.
 */
public interface IDetectionFileScanner {

	/**
	 * Start scanning any files under baseFolderForScanPath and write results to the event bus
	 * 
	 * @throws Exception
	 */
	void start(IDetectionContextProvider contextProvider, Path baseFolderForScanPath,
			EventBus detectionEventBus) throws Exception;

	/**
	 * Stop scanning.
	 * 
	 * @throws Exception
	 */
	public void stop() throws Exception;

	/**
	 * Scan a specific file
	 * 
	 * @param file File to scan
	 * @throws Exception
	 */
	void scanFile(File file) throws Exception;
}
