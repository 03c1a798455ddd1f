/*
 * Runs checks of native and third-party libraries and returns one report line for each. The only
 * action is "native". It appends, in order, the results for user activity, jtux, jniwrapper, MD5
 * and cpnative. Each check catches Throwable, including linkage errors from a missing native
 * library, and turns it into a "FAILED" line, so one broken library still lets the rest run.
 * Checks with no implementation for the current OS report "SUCCESS" with the OS name. Any other
 * action returns without setting a result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.util.CPFormatter;
import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.os.win.activity.TrayUserActivityDriver;
import com.renrilin.os.win.activity.UserActivityDriver;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.File;
import java.util.Arrays;

import jtux.UProcess;

/**
 * Run a series of test commands to obtain results that we can monitor, e.g., loading the cpnative library,
 * using code from third party libraries.
 */
public class TestCommand extends AServiceCommand {
	private static final Logger log = LoggerFactory.getLogger(TestCommand.class);

	public interface Action {
		String NATIVE = "native";
	}

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// LangUtils.hasValue(args[0]) must be true; otherwise this is a usage error.
		if (args.length <= 0 || !LangUtils.hasValue(args[0])) {
			result.setUsageError();
			return;
		}

		final String action = args[0].trim().toLowerCase();

		if (action.equalsIgnoreCase(Action.NATIVE)) {
			// Each helper ends its line with "\n", so the result has one line per check.
			final StringBuffer buffer = new StringBuffer();
			buffer.append(testUserActivity());
			buffer.append(testJavaToUnix());
			buffer.append(testJniWrapper());
			buffer.append(testMD5());
			buffer.append(testCPNative());
			result.setResult(buffer.toString());
		}

	}

	/**
	 * Returns Object, and StringBuffer.append uses its toString; the value is always a String
	 * here.
	 */
	private Object testCPNative() {
		try {
			// These battery, proxy and SSID queries run only on macOS and Windows.
			if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows)) {
				final CPNative cpnative = new CPNative();
				final boolean runningOnBattery = cpnative.isRunningOnBattery();
				final int batteryCharge = cpnative.getBatteryCharge();
				final String[] proxyAutoConfigUrls = cpnative.proxyAutoConfigUrls();
				final String[] networkSSIDs = cpnative.networkSSIDs();
				final String[] currentSSIDAndMAC = cpnative.currentSSIDAndMAC();
				return "SUCCESS: cpnative { runningOnBattery:" + runningOnBattery + ", batteryCharge:" + batteryCharge + ", proxyAutoConfigUrls:" + Arrays.toString(proxyAutoConfigUrls)
						+ ", networkSSIDs:" + Arrays.toString(networkSSIDs) + ", currentSSIDAndMAC:" + Arrays.toString(currentSSIDAndMAC) + " }\n";
			} else {
				return "SUCCESS: cpnative not defined for " + SystemProperties.getOs() + "\n";
			}
		} catch (Throwable e) {
			log.warn("FAILED to use cpnative library", e);
			return "FAILED: cpnative library failed with " + e.getMessage() + "\n";
		}
	}

	private Object testMD5() {
		try {
			// The input is fixed, so a working library gives the same checksum on every run and
			// the output can be compared between runs.
			final byte[] bytes = MD5.generateChecksum("12341234".getBytes());
			final ByteArray byteArray = new ByteArray(bytes);
			return "SUCCESS: md5 library returned checksum=" + byteArray.asHex() + "\n";
		} catch (Throwable e) {
			log.warn("FAILED to use md5 library", e);
			return "FAILED: md5 library failed with " + e.getMessage() + "\n";
		}
	}

	/**
	 * Test the idletime library by calling IUserActivityDriver.getLastActivityTimeInMs()
	 */
	private String testUserActivity() {
		try {
			IUserActivityDriver driver = null;
			// Windows XP uses the tray-based driver, and later Windows versions use
			// UserActivityDriver.
			if (SystemProperties.isOs(Os.Windows)) {
				if (SystemProperties.isOsVersion(OsVersion.WindowsXp)) {
					driver = new TrayUserActivityDriver();
				} else {
					driver = new UserActivityDriver();
				}
			} else if (SystemProperties.isOs(Os.Macintosh)) {
				driver = new com.renrilin.os.mac.activity.UserActivityDriver();
			}

			if (driver != null) {
				final long lastActivityTimeInMs = driver.getLastActivityTimeInMs();
				// The last-activity value is shown as a duration string through CPFormatter.
				return "SUCCESS: user activity is " + CPFormatter.getDurationString(lastActivityTimeInMs, true) + "\n";
			} else {
				return "SUCCESS: No user activity driver defined for " + SystemProperties.getOs() + "\n";
			}
		} catch (Throwable e) {
			log.warn("FAILED to use idletime library", e);
			return "FAILED: user activity failed with " + e.getMessage() + "\n";
		}
	}

	private String testJavaToUnix() {
		try {
			// The uid, gid, pid and open-file limit calls, plus lstat on the working directory,
			// are tried only on macOS, Linux and Solaris.
			if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux) || SystemProperties.isOs(Os.Solaris)) {
				final long uid = PosixProcessCommands.getuid();
				final long gid = PosixProcessCommands.getgid();
				final long pid = PosixProcessCommands.getpid();
				final UProcess.s_rlimit rlimit = PosixProcessCommands.getOpenFilesLimit();
				// The lstat result is not read; the call only shows whether it throws.
				PosixFileCommands.lstat(new File("."));
				return "SUCCESS: jtux results are { uid:" + uid + ", gid:" + gid + ", pid:" + pid + ", rlimit.cur:" + rlimit.rlim_cur + ", rlimit.max" + rlimit.rlim_max + " }\n";
			} else {
				return "SUCCESS: No jtux defined for " + SystemProperties.getOs() + "\n";
			}
		} catch (Throwable e) {
			log.warn("FAILED to use jtux library", e);
			return "FAILED: jtux failed with " + e.getMessage() + "\n";
		}
	}

	private String testJniWrapper() {
		try {
			// On macOS this reads catalog info for the working directory, and on Windows it reads
			// the current process id.
			if (SystemProperties.isOs(Os.Macintosh)) {
				final FileManager fm = FileManager.getInstance();
				final FileManager.FSCatalogInfo info = fm.getCatalogInfo(new File("."));
				return "SUCCESS: jniwrapper returned FSCalalogInfo=" + info + "\n";
			} else if (SystemProperties.isOs(Os.Windows)) {
				final long pid = ProcessUtil.getProcessID();
				return "SUCCESS: jniwrapper returned pid=" + pid + "\n";
			} else {
				return "SUCCESS: jniwrapper not available for " + SystemProperties.getOs() + "\n";
			}
		} catch (Throwable e) {
			log.warn("FAILED to use jniwrapper library", e);
			return "FAILED: jniwrapper failed with " + e.getMessage() + "\n";
		}
	}

}
