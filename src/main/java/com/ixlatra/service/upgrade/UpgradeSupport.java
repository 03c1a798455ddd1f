/*
 * Rebuilds the ./upgrade/UpgradeUI directory for the upgrade UI. It first deletes the directory's
 * current entries, then copies in jars, native jniwrap libraries, the language file, configuration
 * files and scripts. In a dev environment these come from sibling development folders; otherwise
 * they come from the install folders. copyDependencies runs the whole sequence and returns false
 * if any step throws. Its last step, chmod, makes the directory and its shell scripts executable
 * on systems other than Windows.
 */
package com.ixlatra.service.upgrade;

import com.renrilin.io.FileUtility;
import com.renrilin.io.PatternFileFilter;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

public class UpgradeSupport {
	private static final Logger log = LoggerFactory.getLogger(UpgradeSupport.class);

	/**
	 * Returns true only if every copy and the chmod finish without an exception. On a failure it
	 * returns false, and the steps already done stay done.
	 */
	public static boolean copyDependencies() {
		try {
			log.info("Copying upgrade ui files...");
			File upgradeUiDir = new File("./upgrade/UpgradeUI/");

			if (upgradeUiDir.exists()) {
				File[] oldFiles = upgradeUiDir.listFiles();
				if (oldFiles != null && oldFiles.length > 0) {
					for (File oldFile : oldFiles) {
						// Only direct entries are removed, so the copies below start from a fresh
						// set. File.delete leaves non-empty subdirectories in place.
						oldFile.delete();
					}
				}
			}

			if (SystemProperties.isDevEnv()) {
				// Dev layout: jars come from ../lib and ../app_desktop. Native jniwrap files come
				// from both the shared ../lib folder and the subfolder named by the current OS
				// code.
				FileUtility.copyFiles(upgradeUiDir, new File("../lib").listFiles(new PatternFileFilter("org\\.eclipse\\..*\\.jar").nameOnly().filesOnly()));
				FileUtility.copyFile(new File("../app_desktop/com.ixlatra.desktop.jar"), upgradeUiDir);
				FileUtility.copyFiles(upgradeUiDir, new File("../lib/").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
				FileUtility.copyFiles(upgradeUiDir,
						new File("../lib/" + SystemProperties.getOs().getCode()).listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
				FileUtility.copyFile(new File("../app_desktop/lang/txt.properties"), upgradeUiDir);
			} else {
				// Installed layout: every entry of ./lib is copied, plus the jniwrap files in the
				// working directory.
				FileUtility.copyFiles(upgradeUiDir, new File("./lib/").listFiles());
				FileUtility.copyFiles(upgradeUiDir, new File("./").listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));
				FileUtility.copyFile(new File("./lang/txt.properties"), upgradeUiDir);
			}

			// The configuration files and both the .sh and .bat scripts are copied on every OS;
			// only the permission step below depends on the OS.
			FileUtility.copyFile(new File("./conf/upgradeui.properties"), upgradeUiDir);
			FileUtility.copyFile(new File("./conf/upgradeui.log.properties"), upgradeUiDir);
			FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.sh").nameOnly().filesOnly()));
			FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.bat").nameOnly().filesOnly()));

			// make the scripts executable if this is unix
			chmod(upgradeUiDir);

		} catch (Exception e) {
			log.warn("UpgradeUI was not able to setup dependencies correctly.", e);
			return false;
		}

		return true;
	}

	private static void chmod(File upgradeUiDir) {
		if (!SystemProperties.isOs(Os.Windows)) {
			log.info("Setting permissions for UpgradeUI directory...");
			// 0755 is octal: the owner can read, write and execute; group and others can read and
			// execute.
			PosixFileCommands.chmod(upgradeUiDir, 0755);
			log.info("Setting execute permissions for upgrade scripts...");
			File[] scripts = upgradeUiDir.listFiles(new PatternFileFilter(".*\\.sh").nameOnly().filesOnly());
			if (scripts != null && scripts.length > 0) {
				for (File script : scripts) {
					log.info("Script: " + script);
					PosixFileCommands.chmod(script, 0755);
				}
			}
		}
	}

	/**
	 * Runs only the permission step on the UpgradeUI directory. The existence check it logs is for
	 * the working directory, not for that one.
	 */
	public static void main(String[] args) {
		File upgradeUiDir = new File(".");
		log.info("exists=" + upgradeUiDir.exists());
		UpgradeSupport.chmod(new File("./upgrade/UpgradeUI/"));
	}
}
