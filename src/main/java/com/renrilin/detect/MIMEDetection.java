/*
 * Detects a file's MIME type with one shared Tika instance, returning null for directories,
 * missing files or read failures.
 */
package com.renrilin.detect;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.apache.tika.Tika;

public class MIMEDetection {
	
	private static final Tika TIKA = new Tika();

	public static String getMIMEType(String fileName) throws IllegalArgumentException {
		Preconditions.checkArgument(fileName != null, "fileName is null");
		File file = new File(fileName);
		return getMIMEType(file);
	}
	
	public static String getMIMEType(File file) throws IllegalArgumentException {
		Preconditions.checkArgument(file != null, "file is null");
		// A directory or a path that does not exist gives null without calling Tika; an
		// IOException from Tika also yields null.
		if (!file.isDirectory() && file.exists()) {
			try {
				return MIMEDetection.TIKA.detect(file);
			} catch (IOException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
}
