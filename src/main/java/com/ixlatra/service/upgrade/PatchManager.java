/*
 * Applies a downloaded client patch. run decides whether patching is allowed, picks a jar from the
 * configured upgrade directory through getCurrentPatch, warns any connected UI, then hands the jar
 * name to doPatch and records the attempt and its outcome in the history log. doPatch rechecks the
 * patch version and build number against the running client, saves the target version to config,
 * extracts the jar into a fresh timestamped directory, reads upgrade.properties from it, runs an
 * optional preflight class and then the configured command. However doPatch ends, its finally
 * block calls prePatchCleanup, which deletes entries of older versions while keeping the newest
 * few. The test-upgrade marker file stops run entirely, and in doPatch it lets a patch with an
 * equal build through.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.service.CPService;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.lang.DynamicClassLoader;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class PatchManager {

  private static final Logger log = LoggerFactory.getLogger(PatchManager.class);

  // how long to wait for the upgrade script when no UI is connected
  private static final long WAIT_FOR_SCRIPT_DELAY = 5000;

  /**
   * The name is relative, so the marker is looked up in the process working directory; being
   * public and non-final, the field can be reassigned from outside the class.
   */
  public static String TEST_UPGRADE_FILENAME = "test_upgrade_complete";

  /**
   * Returns true only when doPatch reports success; every skip, failure or caught Throwable yields
   * false. forceUpgrade bypasses the model's patches-exist flag here and the server's authority
   * version in getCurrentPatch; scriptDelay matters only when no UI is connected on the CPD
   * channel.
   */
  public static boolean run(CPService app, boolean scriptDelay, boolean forceUpgrade) {
    try {
      log.trace("PatchManager", "run");
      // check to see if we should attempt to upgrade
      boolean allowPatch = forceUpgrade || app.getModel().isPatchesExist();
      if (!allowPatch) {
        log.info("SKIP applying client upgrades, server didn't give us patches");
        return false;
      }

      // check to see if the test upgrade has happened
      File testUpgradeFile = new File(TEST_UPGRADE_FILENAME);
      if (testUpgradeFile.exists()) {
        log.info("Test upgrade succeeded. No further upgrades.");
        return false;
      }

      String patchName = getCurrentPatch(app, forceUpgrade);

      if (patchName == null) {
        // no patch found
        log.debug("No patches to run.");
        return false;
      }

      if (log.isDebugEnabled()) {
        log.debug("Running PatchManager...");
      }

      /*
       * Wait for the UI to be ready to receive the ApplyingPatchAlert
       */
      if (app.getUI().isConnected("CPD")) {
        // The alert is shown, held for the configured upgradeDelay milliseconds, then removed, and
        // observers are notified after each change so the UI sees both; an interrupted sleep is
        // swallowed and the sequence carries on.
        app.getModel().getAlerts().addReplace(new ApplyingPatchAlert());
        app.getModel().getAlerts().notifyObservers();
        try {
          long waitInMillis = app.getConfig().servicePeer.upgradeDelay.getValue();
          Thread.sleep(waitInMillis);
        } catch (InterruptedException e) {
        }
        app.getModel().getAlerts().remove(ApplyingPatchAlert.GUID);
        app.getModel().getAlerts().notifyObservers();
        // The version and build sent to the UI are parsed from the patch file name, the same way
        // doPatch parses them.
        app.getUI().sendUpgradingMessage(PatchListBuilder.getVersionNumber(patchName), PatchListBuilder.getBuildNumber(patchName));
      } else if (scriptDelay) {
        try {
          Thread.sleep(WAIT_FOR_SCRIPT_DELAY);
        } catch (InterruptedException e) {
        }
      }

      /*
       * Attempt the patch
       */
      long version = PatchListBuilder.getVersionNumber(patchName);
      String formatVersion = Long.toString(version);

      // History entries carry the patch version only, not the build; the upgrade entry is written
      // before doPatch, so if doPatch throws, that entry exists with neither an installed nor a
      // failed entry after it.
      HistoryLogger.info(PatchManager.class.getSimpleName() + ".upgrade", formatVersion);
      boolean result = doPatch(app, patchName);
      if (result) {
        HistoryLogger.info(PatchManager.class.getSimpleName() + ".installed", formatVersion);
      } else {
        HistoryLogger.info(PatchManager.class.getSimpleName() + ".failed", formatVersion);
      }
      return result;
    } catch (Throwable e) {
      log.error("Exception running patch manager! " + e, e);
    }
    return false;
  }

  /**
   * keep starts at 2 and is replaced only by a parsed keep property, so cleanup keeps two versions
   * when upgrade.properties is missing, unreadable or holds a bad value. The result is the
   * command's success, true when no command is given, and false on a rejected version or failed
   * step.
   */
  private static boolean doPatch(CPService app, String upgradeName) {
    int keep = 2;
    String upgradePath = app.getConfig().servicePeer.upgradePath.getValue();
    long localVersion = CPVersion.getVersion();
    long patchVersion = PatchListBuilder.getVersionNumber(upgradeName);

    // Don't apply a patch unless the version is either equal to or greater than our own.
    // If the patch version is equal, also check the build number
    // Never allow downgrading!!!
    if (patchVersion < 1) {
      log.warn("Not applying patch, invalid patchVersion; patchVersion={}, CPVersion={}", patchVersion, localVersion);
      return false;
    }

    // An unparsable local build number becomes 0, so a same-version patch with any build above 0
    // counts as newer.
    long localBuildNumber = 0;
    try {
      localBuildNumber = Long.parseLong(CPVersion.getBuildNumber());
    } catch (NumberFormatException nfe) {
      log.info("Couldn't get local build number. Defaulting to 0.");
    }
    long patchBuildNumber = PatchListBuilder.getBuildNumber(upgradeName);

    log.info("Validating patch before applying; upgradeName={}, patchVersion={}, patchBuildNumber={}, localVersion={}, localBuildNumber={}",
        upgradeName, patchVersion, patchBuildNumber, localVersion, localBuildNumber);

    if (patchVersion < localVersion) {
      log.warn("Not applying patch, invalid patchVersion; patchVersion={}, CPVersion={}", patchVersion, localVersion);
      return false;
    }
    // Same version: with local build 5, patch build 5 is rejected and build 6 proceeds; patch
    // build 5 also proceeds when the marker file exists, because that branch only logs and falls
    // through.
    if (patchVersion == localVersion) {
      if (patchBuildNumber == localBuildNumber && new File(TEST_UPGRADE_FILENAME).exists()) {
        log.info("New patch build number was the same, but the test upgrade file appeared on disk. Ignoring.");
      } else if (patchBuildNumber <= localBuildNumber) {
        log.info("Not applying patch, build number is not higher than our own; patchVersion={}, localVersion={}, patchBuildNumber={}, localBuildNumber={}",
            patchVersion, localVersion, patchBuildNumber, localBuildNumber);
        return false;
      }
    }

    // record what we will upgrade to
    app.getConfig().servicePeer.upgradeVersion.setValue(patchVersion);
    // The target version is saved before any extraction, so it stays recorded even when a later
    // step fails.
    app.getConfig().save();

    // Anything thrown in this block is not caught here; after the finally cleanup it reaches run's
    // catch, which logs it and returns false.
    try {
      StringBuilder sb = new StringBuilder();
      sb.append(upgradePath).append("/");
      sb.append(patchVersion);
      // The directory name is the version, then _build when the build is positive, then a dot and
      // the current time: version 1400 with build 7 gives 1400_7.<millis> under upgradePath, and
      // with build 0 just 1400.<millis>, so repeated attempts get distinct directories.
      if (patchBuildNumber > 0) {
        sb.append("_").append(patchBuildNumber);
      }
      sb.append(".").append(System.currentTimeMillis());

      File upgradeVersionDir = new File(sb.toString());
      log.info("  Upgrade into " + upgradeVersionDir.getName());

      if (!upgradeVersionDir.exists()) {
        boolean mkdirs = FileUtility.mkdirs(upgradeVersionDir);
        if (!mkdirs) {
          DebugException e = new DebugException("Unable to upgrade, failed to create the upgrade directory. dir="
              + upgradeVersionDir.getAbsolutePath(),
              upgradeVersionDir.getAbsolutePath());
          log.warn("" + e, e);
          return false;
        }
      }

      // unzip to that directory
      File upgradeFile = new File(upgradePath + "/" + upgradeName);
      try {
        log.info("  Upgrade extracting " + upgradeFile.getName());
        FileUtility.unzip(upgradeFile, upgradeVersionDir);
      } catch (Throwable e) {
        DebugException de = new DebugException("Unable to upgrade, failed to extract the upgrade. upgradeFile="
            + upgradeFile + ", upgradeVersionDir=" + upgradeVersionDir, e);
        log.warn("" + de, de);
        return false;
      }

      // load the upgrade properties
      PropertiesUtil upgradeProps = new PropertiesUtil(new Properties());
      File upgradePropsFile = new File(upgradeVersionDir, "upgrade.properties");
      log.info("  Upgrade reading " + upgradePropsFile);
      InputStream in = null;
      try {
        in = new FileInputStream(upgradePropsFile);
        upgradeProps.getProperties().load(in);
        log.info("  Upgrade properties: " + upgradeProps.getProperties());
        // keep comes from the keep property, with 2 as the given default; a NumberFormatException
        // here is logged below without aborting, leaving keep at 2.
        keep = upgradeProps.getOptionalInt("keep", 2);
      } catch (NumberFormatException e) {
        DebugException de = new DebugException("Invalid 'keep' property in upgrade.properties. upgradePropsFile="
            + upgradePropsFile, e);
        log.warn("" + de, de);
      } catch (FileNotFoundException e) {
        DebugException de = new DebugException("Unable to upgrade, could not find upgrade.properties. upgradePropsFile="
            + upgradePropsFile, e);
        log.warn("" + de, de);
        return false;
      } catch (Throwable e) {
        DebugException de = new DebugException("Unable to upgrade, failed to read upgrade.properties. upgradePropsFile="
            + upgradePropsFile, e);
        log.warn("" + de, de);
        return false;
      } finally {
        IOUtil.close(in);
      }

      // run preflight check, if specified
      String preflightClassName = upgradeProps.getOptional("preflightClassname");
      // The preflight class is loaded from the extracted directory and must implement IPreflight
      // and have a no-argument constructor; any load, cast or execution failure is only logged,
      // and the command still runs.
      if (LangUtils.hasValue(preflightClassName)) {
        try {
          log.info("  Loading preflightClassName=" + preflightClassName);
          final DynamicClassLoader loader = new DynamicClassLoader(upgradeVersionDir);
          final Class preflightClass = loader.loadClass(preflightClassName);
          IPreflight preflight = (IPreflight) preflightClass.newInstance();
          log.info("  Executing preflight=" + preflight);
          preflight.execute(app);
          log.info("  DONE Executing preflight=" + preflight);
        } catch (Throwable e) {
          DebugException d = new DebugException("Failed to execute preflightClassName="
              + preflightClassName + ", " + e, e);
          log.warn(d.getMessage(), d);
        }
      }

      // run based on command in upgrade.properties
      boolean success = true;
      // The command is passed the extracted directory, and its result becomes the method's return
      // value.
      String command = upgradeProps.getRequired("command");
      if (LangUtils.hasValue(command)) {
        log.info("  Upgrade running command, cmd=" + command);
        long startTime = System.currentTimeMillis();
        success = SystemUtil.executeCommand(command, upgradeVersionDir, true);
        log.info("  Upgrade process has been started successfully, cmd='" + command + "' milliseconds: "
            + (System.currentTimeMillis() - startTime));
      } else {
        log.info("  No upgrade command specified!");
      }
      return success;
    } finally {
      // cleanup past upgrades
      prePatchCleanup(upgradePath, patchVersion, keep);
      // Reached on every exit from the block, including early returns and failed steps, so this
      // message is logged even when nothing was installed.
      log.info("  Upgrade complete");
    }
  }

  /**
   * Attempt to find and remove files from past updates (furthest into the past first)
   * 
   * @param keep
   *          the number of previous versions to keep
   */
  private static void prePatchCleanup(String upgradePath, long version, int keep) {
    if (log.isDebugEnabled()) {
      log.debug("  Upgrade cleanup, upgradePath=" + upgradePath + ", version=" + version + ", keep=" + keep);
    }
    File upgradePathFile = new File(upgradePath);
    if (!upgradePathFile.exists() || !upgradePathFile.isDirectory() || !upgradePathFile.canRead()) {
      return;
    }

    // builds a list of past versions we would like to delete
    File[] upgradeFiles = upgradePathFile.listFiles();
    // A jar and the extracted directories of one version collapse into a single entry, so keep
    // counts versions, not files; entries newer than the patch version, or whose name yields no
    // positive version, are never candidates.
    Set<Long> versions = new HashSet<Long>();
    if (upgradeFiles != null) {
      for (final File current : upgradeFiles) {
        long v = PatchListBuilder.getVersionNumber(current.getName());
        if (v > 0 && v <= version) {
          versions.add(v);
        }
      }
    }

    // sort the versions in ascending order
    List<Long> sortedVersions = new ArrayList<Long>(versions);
    Collections.sort(sortedVersions);

    // knowing how many versions to keep get the slice of "old" versions to delete
    int deleteCount = sortedVersions.size() - keep;
    if (deleteCount < 1) {
      return;
    }
    List<Long> deletedVersions = sortedVersions.subList(0, deleteCount);

    // delete it
    for (Long deleteVersion : deletedVersions) {
      if (log.isDebugEnabled()) {
        log.debug("  Cleanup " + deleteVersion);
      }
      for (final File current : upgradeFiles) {
        // Matching is by name prefix on the decimal version, so the jar and every timestamped
        // directory of that version go together; a failed deletion is logged and the loop moves
        // on.
        if (current.getName().startsWith("" + deleteVersion)) {
          try {
            if (log.isTraceEnabled()) {
              log.trace("  Delete " + current.getName());
            }
            FileUtility.deleteAll(current);
          } catch (Exception e) {
            log.warn("Unable to cleanup file '" + current.getName() + "'. " + e, e);
          }
        }
      }
    }
  }

  /**
   * Find the lowest patch version that is newer than our own.
   * 
   * @return name of the patch file, or null if there is none
   */
  private static String getCurrentPatch(CPService app, boolean forceUpgrade) {
    log.trace("PatchManager", "getCurrentPatch");
    File path = new File(app.getConfig().servicePeer.upgradePath.getValue());
    File[] files = path.listFiles();
    // authorityVersion caps candidates at the server's version; it stays at Long.MAX_VALUE,
    // meaning no cap, when forced, when the model returns null or when the lookup throws.
    long authorityVersion = Long.MAX_VALUE;
    if (!forceUpgrade) {
      try {
        Long version = app.getModel().getAuthorityVersion();
        if (version != null) {
          authorityVersion = version;
        }
      } catch (Throwable e) {
        log.warn("Unable to determine server version.", e);
        // We are not going to allow an unavailable server break our upgrades
      }
    }
    File patchFile = null;
    long smallestVersion = Long.MAX_VALUE;
    if (files != null) {
      for (File file : files) {
        // Only regular files ending in .jar, in any letter case, are candidates; extracted
        // directories are ignored.
        if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
          final long ourVersion = CPVersion.getVersion();
          final long patchVersion = PatchListBuilder.getVersionNumber(file.getName());

          // The scan keeps the lowest eligible version: with local version 100, authority 108 and
          // jars of versions 110 and 105, 110 is skipped as above the authority and 105 is chosen.
          // A jar equal in version to the current pick is not skipped and may replace it, so
          // listing order decides between equal versions.
          if (patchVersion > smallestVersion || patchVersion > authorityVersion) {
            // skip this file if the version is greater than the smallest found so far or the authority version
            continue;
          }
          if (patchVersion == ourVersion) {
            // only patch when the build is new
            final long patchBuildNumber = PatchListBuilder.getBuildNumber(file.getName());
            long ourBuildNumber = 0;
            try {
              ourBuildNumber = Long.parseLong(CPVersion.getBuildNumber());
            } catch (NumberFormatException nfe) {
              log.debug("Local build number unknown or can't be parsed; localBuildNumber={}", CPVersion.getBuildNumber());
            }
            // A jar of the running client's own version qualifies only with a strictly higher
            // build; an unparsable local build counts as 0.
            if (ourBuildNumber < patchBuildNumber) {
              smallestVersion = patchVersion;
              patchFile = file;
            }
          } else if (patchVersion > ourVersion) {
            // only use a newer version
            smallestVersion = patchVersion;
            patchFile = file;
          }
        }
      }
    }
    if (patchFile != null) {
      if (log.isDebugEnabled()) {
        log.debug("Found upgrade, file=" + patchFile);
      }
      return patchFile.getName();
    }

    return null;
  }

  /**
   * Runs sample2.sh from the bin directory and prints a marker once executeCommand returns; no
   * patch state is touched.
   */
  public static void main(String[] args) throws Exception {
    SystemUtil.executeCommand("sample2.sh", new File("bin"), false);
    System.out.println("***** AFTER *****");
  }

}
