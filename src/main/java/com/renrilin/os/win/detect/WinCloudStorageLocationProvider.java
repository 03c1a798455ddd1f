/*
 * Finds where cloud-sync clients keep their data on a Windows account by checking fixed paths
 * under one home directory. The constructor builds the AppData Local and Roaming roots once. Each
 * provider method joins a relative marker path onto one of those roots, or onto the home
 * directory, and tests it with isFile or isDirectory. Config files that exist are passed to the
 * inherited parsers; OneDrive and iCloud entries are built straight from existing folders. When
 * nothing is found, a new empty list is logged and returned.
 */
package com.renrilin.os.win.detect;

import com.renrilin.detect.AbstractCloudStorageLocationProvider;
import com.renrilin.detect.CloudStorageProvider;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WinCloudStorageLocationProvider extends AbstractCloudStorageLocationProvider {
  private static final Logger log = LoggerFactory.getLogger(WinCloudStorageLocationProvider.class);

  private final String userHomeDirectory;
  private final String localAppDir;
  private final String appDir;

  /**
   * Marker paths are relative and use File.separator; they become absolute only when joined to
   * localAppDir, appDir or the home directory.
   */
  private final String dropBoxJSONFile = "Dropbox" + File.separator + "info.json";
  private final String googleDbFile = "Google" + File.separator + "Drive" + File.separator + "sync_config.db";
  private final String googleDbFileAlt = "Google" + File.separator + "Drive" + File.separator + "user_default"
      + File.separator + "sync_config.db";
  private final String boxDbFile = "box sync" + File.separator + "item_status.db";
  private final String iCloudDir = "iCloudDrive";

  public WinCloudStorageLocationProvider(final String homeDirectory) {
    Preconditions.checkArgument(homeDirectory != null, "homeDirectory is null");

    userHomeDirectory = homeDirectory;
    localAppDir = userHomeDirectory + File.separator + "AppData" + File.separator + "Local";
    appDir = userHomeDirectory + File.separator + "AppData" + File.separator + "Roaming";
  }

  /**
   * Tries Local\Google\Drive\sync_config.db first, and the user_default subfolder only if that is
   * not a regular file, so at most one database is parsed.
   */
  @Override
  public List<CloudStorageProvider> getGoogleDriveLocations() {
    final File gDriveDbFile = new File(localAppDir + File.separator + googleDbFile);
    if (gDriveDbFile.isFile()) {
      return getGoogleDriveInfo(gDriveDbFile);
    }
    else {
      final File gDriveFile2 = new File(localAppDir + File.separator + googleDbFileAlt);
      if (gDriveFile2.isFile()) {
        return super.getGoogleDriveInfo(gDriveFile2);
      }
    }
    log.info("No GoogleDrive installation detected");
    return new ArrayList<CloudStorageProvider>();
  }

  /**
   * Dropbox\info.json is looked up under Local first and then under Roaming; only the first
   * regular file found is parsed.
   */
  @Override
  public List<CloudStorageProvider> getDropBoxLocations() {
    final File dropBoxFile = new File(localAppDir + File.separator + dropBoxJSONFile);
    if (dropBoxFile.isFile()) {
      return super.getDropboxInfo(dropBoxFile);
    }
    else {
      final File dropBoxFile2 = new File(appDir + File.separator + dropBoxJSONFile);
      if (dropBoxFile2.isFile()) {
        return super.getDropboxInfo(dropBoxFile2);
      }
    }
    log.info("No DropBox installation detected");
    return new ArrayList<CloudStorageProvider>();
  }

  /**
   * Box is checked under AppData\Local only, with no Roaming fallback.
   */
  @Override
  public List<CloudStorageProvider> getBoxLocations() {
    final File boxDbFile = new File(localAppDir + File.separator + this.boxDbFile);
    if (boxDbFile.isFile()) {
      return getBoxInfo(boxDbFile);
    }
    else {
      log.info("No Box installation detected");
      return new ArrayList<CloudStorageProvider>();
    }
  }

  /**
   * Both folders are checked independently, so a profile with OneDrive and SkyDrive folders yields
   * two entries, both labelled "OneDrive".
   */
  @Override
  public List<CloudStorageProvider> getOneDriveLocations() {
    final List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>();

    final File oneDriveLocation = new File(userHomeDirectory + File.separator + "OneDrive");
    if (oneDriveLocation.isDirectory()) {
      providers.add(new CloudStorageProvider("OneDrive",oneDriveLocation.getPath()));
    }

    final File skyDriveLocation = new File(userHomeDirectory + File.separator + "SkyDrive");
    if (skyDriveLocation.isDirectory()) {
      providers.add(new CloudStorageProvider("OneDrive", skyDriveLocation.getPath()));
    }

    if (providers.isEmpty()) {
      log.info("No OneDrive installation detected");
    }
    return providers;
  }

  @Override
  public List<CloudStorageProvider> getiCloudLocations() {
    final List<CloudStorageProvider> providers = new ArrayList<CloudStorageProvider>();

    final String filePath = userHomeDirectory + File.separator + iCloudDir;
    final File file = new File(filePath);
    if (file.isDirectory()) {
      providers.add(new CloudStorageProvider("iCloud",filePath));
    }
    else {
      log.info("No iCloud location detected");
    }
    return providers;
  }

  @Override
  public List<CloudStorageProvider> getPlatformSpecificLocations() {
    return new ArrayList<CloudStorageProvider>();
  }
}
