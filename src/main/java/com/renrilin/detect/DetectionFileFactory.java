package com.renrilin.detect;

import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.transport.FileType;

import java.io.File;
import java.io.IOException;

/**
 * Makes the DetectionFile of a path as it is on disk now: its type, and for a regular file its
 * length, MD5 and content type. A file that is gone gets only its path and event.
 */
public class DetectionFileFactory {

	private static final Logger log = LoggerFactory.getLogger(DetectionFileFactory.class);

	public static DetectionFile createFile(String filePath, FileEventType eventType) {
		DetectionFile.Builder builder = new DetectionFile.Builder();
		builder.fullPath(filePath);
		builder.fileEventType(eventType);
		builder.detectionTimestamp(System.currentTimeMillis());

		File file = new File(filePath);
		if (eventType != FileEventType.DELETE && file.exists()) {
			FileStat fileStat = FileStat.getFileStat(file);
			if (fileStat.getFileType() >= 0) {
				builder.fileType(FileType.fromByte(fileStat.getFileType()));
			}
			if (fileStat.isFile()) {
				builder.length(file.length());
				builder.mimeType(MIMEDetection.getMIMEType(file));
				try {
					builder.md5(FileUtility.generateFileChecksum(file).toString());
				} catch (IOException e) {
					log.debug("Unable to checksum file={}", filePath, e);
				}
			}
		}
		return builder.build();
	}
}
