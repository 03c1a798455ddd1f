package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.io.File;
import java.util.Objects;

/**
 * A cloud sync client and the local folder it keeps in sync.
 */
public class CloudStorageProvider {

	@Since(1.0)
	private final String name;

	@Since(1.0)
	private final String path;

	public CloudStorageProvider(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public File getDataLocation() {
		return new File(path);
	}

	public void validate() throws IllegalArgumentException {
		Preconditions.checkArgument(name != null, "name is null");
		Preconditions.checkArgument(path != null, "path is null");
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, path);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		CloudStorageProvider other = (CloudStorageProvider) obj;
		return Objects.equals(name, other.name) && Objects.equals(path, other.path);
	}

	@Override
	public String toString() {
		return "CloudStorageProvider [name=" + name + ", path=" + path + "]";
	}
}
