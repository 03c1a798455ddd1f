package com.renrilin.os.mac.detect;

import com.renrilin.detect.AbstractCloudStorageLocationProvider;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds cloud sync folders under one home directory; every lookup returns an empty list, not null,
 * when nothing is found.
 */
public class MacCloudStorageLocationProvider extends AbstractCloudStorageLocationProvider {
	private static final Logger log = LoggerFactory.getLogger(MacCloudStorageLocationProvider.class);
	private final String userHomeDirectory;
	
	private static final String GOOGLE_DRIVE_INFO_LOCATION = "/Library/Application Support/Google/Drive"
			+ "/user_default/sync_config.db";
	private static final String DROPBOX_INFO_LOCATION = "/.dropbox/info.json";
	private static final String BOX_INFO_LOCATION = "/Library/Application Support/Box/Box Sync/item_status.db";
	private static final String ONE_DRIVE_INFO_LOCATION = "/Library/Containers/com.microsoft.OneDrive-mac/Data/"
			+ "Library/Application Support/OneDrive/settings";
	private static final String ONE_DRIVE_GLOBAL_SETTINGS =
			ONE_DRIVE_INFO_LOCATION + "/global.ini";
	private static final String I_CLOUD_LOCATION = "/Library/Mobile Documents";

	/**
	 * @param homeDirectory   The location on the file system where the locations of the cloud storage should be derived
	 *                        from. Within the cloud provider class this can be used as the base to find the locations
	 *                        for all of the various cloud providers. This should never be null.
	 */
	public MacCloudStorageLocationProvider(String homeDirectory) {
		// Checked up front because every path here is built by concatenation, and a null would
		// quietly give paths beginning with "null".
		Preconditions.checkArgument(homeDirectory != null, "homeDirectory is null");
		userHomeDirectory = homeDirectory;
	}

	/**
	 * Finds the Google Drive installed on the machine, returns a list with an entry for each installation.
	 * @return a list of the Google Drive installations.
	 */
	@Override
	public List<CloudStorageProvider> getGoogleDriveLocations() {
		File dbLocation = new File(userHomeDirectory + GOOGLE_DRIVE_INFO_LOCATION);
		// Only a regular file counts; a directory at that path is reported as no installation.
		if(dbLocation.isFile())
			return super.getGoogleDriveInfo(dbLocation);
		else
			log.info("No Google Drive installations detected");
		return new ArrayList<>();
	}
	
	/**
	 * Finds the DropBox installed on the machine, returns a list with an entry for each installation.
	 * @return a list of the Dropbox installations.
	 */
	@Override
	public List<CloudStorageProvider> getDropBoxLocations() {
		File path = new File(userHomeDirectory + DROPBOX_INFO_LOCATION);
		if(path.exists() && path.isFile())
			return super.getDropboxInfo(path);
		else
			log.info("No DropBox installations detected");
		return new ArrayList<>();
	}
	
	/**
	 * Finds the Box installed on the machine, returns a list with an entry for each installation.
	 * @return a list of the Box installations.
	 */
	@Override
	public List<CloudStorageProvider> getBoxLocations() {
		File dbLocation = new File(userHomeDirectory + BOX_INFO_LOCATION);
		if(dbLocation.isFile())
			return super.getBoxInfo(dbLocation);
		else
			log.info("No Box installations detected");
		return new ArrayList<>();
	}
	
	/**
	 * Finds the OneDrive installs on this machine.
	 * @return A list of OneDrive installations on the current machine - should only ever contain one entry.
	 */
	@Override
	public List<CloudStorageProvider> getOneDriveLocations() {
		List<CloudStorageProvider> results = new ArrayList<>();
		
		// OneDrive is found in two steps: global.ini names the account file through its "cid" key,
		// and that file's "library" entry holds the sync folder.
		File globalSettings = new File(userHomeDirectory + ONE_DRIVE_GLOBAL_SETTINGS);
		Properties props = new Properties();
		
		try (Reader fileReader = new FileReader(globalSettings)) {
			// Properties parsing is used for the .ini files, so section headers and quoting follow
			// Properties rules rather than INI rules.
			props.load(fileReader);
		} catch (FileNotFoundException e) {
			// A missing global file just means OneDrive is not installed and is logged as info,
			// while later failures are logged as warnings.
			log.info("No OneDrive installations detected");
			return results;
		} catch (IOException e) {
			log.warn("Failed to read OneDrive global settings file");
			return results;
		}
		
		String settingsFileName = props.getProperty("cid");
		if(settingsFileName == null) {
			log.warn("Could not extract OneDrive settings file name from global settings file");
			return results;
		}
		
		// For example, cid=abc gives <home>/Library/Containers/.../OneDrive/settings/abc.ini.
		settingsFileName = userHomeDirectory + ONE_DRIVE_INFO_LOCATION + File.separator + settingsFileName + ".ini";
		File settings = new File(settingsFileName);
		props = new Properties();
		
		try (Reader fileReader = new FileReader(settings)) {
			props.load(fileReader);
		} catch (FileNotFoundException e) {
			log.warn("No OneDrive settings file found");
			return results;
		} catch (IOException e) {
			log.warn("Failed to read OneDrive settings file");
			return results;
		}
		
		String libraryValue = props.getProperty("library");
		if(libraryValue == null) {
			log.warn("Failed to find library property in OneDrive configuration.");
			return results;
		}
		
		// Takes the last double-quoted absolute path at the end of the value; the greedy ".*"
		// means that with several quoted parts the match starts at the first quote before a slash.
		Pattern installPattern = Pattern.compile("\"(/.*)\"\\s*$");
		Matcher matcher = installPattern.matcher(libraryValue);
		if(!matcher.find()) {
			log.warn("Failed to extract OneDrive installation path");
			return results;
		}
		
		String installationPath = matcher.group(1);
		File installationLocation = new File(installationPath);
		// The configured path counts only if it exists as a directory right now.
		if(!installationLocation.isDirectory()) {
			log.warn("OneDrive directory does not appear to exist on disk");
			return results;
		}
		
		results.add(new CloudStorageProvider("OneDrive", installationPath));
		return results;
	}
	
	@Override
	public List<CloudStorageProvider> getiCloudLocations() {
		String filePath = userHomeDirectory + I_CLOUD_LOCATION;
		File file = new File(filePath);
		
		List<CloudStorageProvider> providers = new ArrayList<>();
		// The folder is reported as a whole when it exists; no per-app subfolders are listed.
		if(file.isDirectory())
			providers.add(new CloudStorageProvider("iCloud",filePath));
		else
			log.info("No iCloud location detected");
		return providers;
	}
	
	@Override
	public List<CloudStorageProvider> getPlatformSpecificLocations() {
		// macOS adds no locations beyond the named providers.
		return new ArrayList<>();
	}
}
