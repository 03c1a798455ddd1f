package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * This decides whether a file is part of what gets backed up.
 */
public interface IBackupPathsRules {
	/**
	 * 
	 * @param file
	 * @return {@code True} if the file is selected to be backed up, and {@code false} otherwise.
	 */
	boolean isSelected(File file);
}
