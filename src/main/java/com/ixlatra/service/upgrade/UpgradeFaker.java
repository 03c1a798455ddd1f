/*
 * run checks that the conf jar and the ../app_desktop/upgrade directory exist relative to the
 * working directory, returning early if either is missing. It then copies the jar, creates a
 * timestamped folder, tells the UI an upgrade is starting, extracts the copy into that folder,
 * waits ten seconds and deletes the jar files it extracted, in that order.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.service.CPService;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;

/**
 * Fakes a server upgrade for testing: copies a test upgrade jar into the upgrade directory and extracts it.
 */
public class UpgradeFaker {
  private final CPService app;
  private static final Logger log = LoggerFactory.getLogger(UpgradeFaker.class);

  public UpgradeFaker(CPService app) {
    this.app = app;
  }

  public void run() {
    log.info("Running UpgradeFaker");

    File upgradeJarFile = new File("../app_desktop/conf/1888888888888.jar");
    if (!upgradeJarFile.exists()) {
      log.warn("Can't find testing upgrade jar: " + upgradeJarFile.getAbsolutePath() + " Leaving UpgradeFaker.");
      return;
    }

    File upgradeDir = new File("../app_desktop/upgrade");
    if (!upgradeDir.exists()) {
      log.error("Upgrade directory does not exist: " + upgradeDir.getAbsolutePath());
      return;
    }

    File newFolder = null;
    File copyFile = null;

    try {
      log.info("Copying jar file to the upgrade location: " + upgradeDir);

      copyFile = FileUtility.copyFile(upgradeJarFile, upgradeDir);

      // The folder name follows doPatch's version-dot-timestamp pattern for a patch without a
      // build number.
      newFolder = new File(upgradeDir.getAbsolutePath() + "/1888888888888." + System.currentTimeMillis() + "/");

      FileUtility.ensurePath(newFolder);
    } catch (IOException e) {
      e.printStackTrace();
      log.error("Unexpected exception unzipping file", e);
    }

    // Send upgrade message
    app.getUI().sendUpgradingMessage(PatchListBuilder.getVersionNumber(upgradeJarFile.getName()), PatchListBuilder.getBuildNumber(upgradeJarFile.getName()));

    try {
      log.info("Unzipping jar file to the upgrade location");
      FileUtility.unzip(copyFile, newFolder);
    } catch (IOException e) {
      e.printStackTrace();
      log.error("Unexpected exception unzipping file", e);
    }

    try {
      log.info("Sleeping for 10 seconds");
      Thread.sleep(10000); // 10 seconds
    } catch (InterruptedException e) {
    }

    // Delete jar files in the extracted folder
    log.info("Deleting Jar files in " + newFolder.getAbsolutePath());
    // deleteFiles matches names against the regex, here anything ending in .jar, and a count of
    // zero only produces a warning.
    if (0 == FileUtility.deleteFiles(newFolder, ".*\\.jar")) {
      log.warn("No jar files were deleted");
    }

    log.info("DONE! ");
  }
}
