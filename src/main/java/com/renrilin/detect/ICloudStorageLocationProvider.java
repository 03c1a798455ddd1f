package com.renrilin.detect;

import java.util.List;

/**
 * Supplies the known locations of each cloud storage client; each method returns a list, because a
 * client may have more than one location.
 */
public interface ICloudStorageLocationProvider {
	
	/**
	 * @return Locations of the Google Drive cloud storage client
	 */
	public List<CloudStorageProvider> getGoogleDriveLocations();

	/**
	 * @return Locations of the DropBox cloud storage client
	 */
	public List<CloudStorageProvider> getDropBoxLocations();

	/**
	 * @return Locations of the Box cloud storage client
	 */
	public List<CloudStorageProvider> getBoxLocations();

	/**
	 * @return Locations of the One Drive cloud storage client
	 */
	public List<CloudStorageProvider> getOneDriveLocations();

	/**
	 * @return Locations of the iCloud cloud storage client
	 */
	public List<CloudStorageProvider> getiCloudLocations();
	
	/**
	 * @return Locations of the Platform specific cloud storage providers
	 */
	public List<CloudStorageProvider> getPlatformSpecificLocations();
}
