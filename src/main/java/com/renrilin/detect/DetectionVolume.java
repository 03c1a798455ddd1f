package com.renrilin.detect;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.Since;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Volume that has been attached or detached.
 * 
 * Volume has a device, and that device may be one or more volumes.
 */
public class DetectionVolume {

	/**
	 * Absolute path of volume. Note on Windows this will be something like F:\ or E:\. Note there will be a
	 * trailing slash on that name automatically. Other platforms will be more standard like /Volumes/some path.
	 */
	@Since(1.0)
	private final String volumePath;
	
	/**
	 * {@link DetectionDevice} that owns this volume.
	 */
	@Since(1.0)
	private final DetectionDevice device;

	/**
	 * The path is normalised before validate runs, so a null path still reaches the null check and
	 * fails there with IllegalArgumentException.
	 */
	public DetectionVolume(String volumePath, DetectionDevice device) {
		this.volumePath = chompTrailingSlash(volumePath);
		this.device = device;
		validate();
	}
	
	/**
	 * Only Windows volumes will have a root name with a trailing slash.
	 */
	public static String chompTrailingSlash(String volumePath) {
		if (volumePath == null) {
			return null;
		}
		// A root has no parent, so a root such as C:\ or / keeps its separator; chomping it would
		// leave a bare drive name or an empty string.
		if (new File(volumePath).getParent() == null) {
			// only a trailing slash -- but removing it leaves us with null parent
			return volumePath;
		}
		// Only one trailing separator is removed, so "/Volumes/disk/" becomes "/Volumes/disk".
		return StringUtils.chomp(volumePath, File.separator);
	}

	/**
	 * The device is checked for null first so that device.validate() is never called on null.
	 */
	private void validate() throws IllegalArgumentException {
		Preconditions.checkArgument(volumePath != null, "volumePath is null");
		Preconditions.checkArgument(device != null, "device is null");
		device.validate();
	}

	public String getVolumePath() {
		return volumePath;
	}

	public DetectionDevice getDevice() {
		return device;
	}

	@Override
	public String toString() {
		return "DetectionVolume [volumePath=" + volumePath + ", device=" + device + "]";
	}
}
