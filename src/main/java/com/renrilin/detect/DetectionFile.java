package com.renrilin.detect;

import com.renrilin.transport.FileType;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.util.Objects;

/**
 * One file seen by a detection. Facts that could not be read, such as those of a deleted file,
 * are null.
 */
public class DetectionFile {

	@Since(1.0)
	private final String fullPath;
	@Since(1.0)
	private final FileEventType fileEventType;
	@Since(1.0)
	private final Long detectionTimestamp;
	@Since(1.0)
	private final FileType fileType;
	@Since(1.0)
	private final Long length;
	@Since(1.0)
	private final String md5;
	@Since(1.0)
	private final String mimeType;
	@Since(1.0)
	private final Boolean restoreSuccessful;

	private DetectionFile(Builder builder) {
		this.fullPath = builder.fullPath;
		this.fileEventType = builder.fileEventType;
		this.detectionTimestamp = builder.detectionTimestamp;
		this.fileType = builder.fileType;
		this.length = builder.length;
		this.md5 = builder.md5;
		this.mimeType = builder.mimeType;
		this.restoreSuccessful = builder.restoreSuccessful;
	}

	public FileEventType getFileEventType() {
		return fileEventType;
	}

	/**
	 * @return the length in bytes, 0 when unknown
	 */
	public long getLength() {
		return length == null ? 0 : length;
	}

	public void validate() throws IllegalArgumentException {
		Preconditions.checkArgument(fullPath != null, "fullPath is null");
		Preconditions.checkArgument(fileEventType != null, "fileEventType is null");
		Preconditions.checkArgument(detectionTimestamp != null && detectionTimestamp >= 0, "detectionTimestamp is undefined");
		Preconditions.checkArgument(length == null || length >= 0, "length < 0");
	}

	public static class Builder {
		private String fullPath;
		private FileEventType fileEventType;
		private Long detectionTimestamp;
		private FileType fileType;
		private Long length;
		private String md5;
		private String mimeType;
		private Boolean restoreSuccessful;

		public Builder fullPath(String fullPath) {
			this.fullPath = fullPath;
			return this;
		}

		public Builder fileEventType(FileEventType fileEventType) {
			this.fileEventType = fileEventType;
			return this;
		}

		public Builder detectionTimestamp(long detectionTimestamp) {
			this.detectionTimestamp = detectionTimestamp;
			return this;
		}

		public Builder fileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		public Builder length(long length) {
			this.length = length;
			return this;
		}

		public Builder md5(String md5) {
			this.md5 = md5;
			return this;
		}

		public Builder mimeType(String mimeType) {
			this.mimeType = mimeType;
			return this;
		}

		public Builder restoreSuccessful(boolean restoreSuccessful) {
			this.restoreSuccessful = restoreSuccessful;
			return this;
		}

		public DetectionFile build() {
			DetectionFile file = new DetectionFile(this);
			file.validate();
			return file;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(fullPath, fileEventType, detectionTimestamp, fileType, length, md5, mimeType, restoreSuccessful);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		DetectionFile other = (DetectionFile) obj;
		return Objects.equals(fullPath, other.fullPath) && fileEventType == other.fileEventType
				&& Objects.equals(detectionTimestamp, other.detectionTimestamp) && fileType == other.fileType
				&& Objects.equals(length, other.length) && Objects.equals(md5, other.md5)
				&& Objects.equals(mimeType, other.mimeType) && Objects.equals(restoreSuccessful, other.restoreSuccessful);
	}

	@Override
	public String toString() {
		return "DetectionFile [fullPath=" + fullPath + ", fileEventType=" + fileEventType + ", detectionTimestamp="
				+ detectionTimestamp + ", fileType=" + fileType + ", length=" + length + ", md5=" + md5 + ", mimeType="
				+ mimeType + ", restoreSuccessful=" + restoreSuccessful + "]";
	}
}
