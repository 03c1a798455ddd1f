/*
 * Runs one USMT executable (ScanState.exe for backups, LoadState.exe for restores) and reports the
 * outcome. runJob builds the command line, checks that the executable exists, that the output
 * folder exists or can be created, and that the binary is signed by the expected authority. It
 * then starts the process and streams its merged output to the log and the UI as progress
 * messages. Failures before or during the wait return code -1; otherwise the process exit code and
 * the last output line are returned.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.USMTMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.utils.LangUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USMT {

	private static final Logger log = LoggerFactory.getLogger(USMT.class, "USMT: ");

    /**
     * Signer name that the executable's signature must match before it is launched.
     */
    private final static String ExpectedSigningAuthority = "Microsoft Corporation";

	/**
	 * Each job type names the executable to run and the log file it writes in logDir.
	 */
	public enum JobType {
		Backup("ScanState.exe", "ScanState.log"),
		Restore("LoadState.exe", "LoadState.log");

		private String exeName;
		private String logFileName;

		JobType(final String exeName, final String logFileName) {
			this.exeName = exeName;
			this.logFileName = logFileName;
		}
	}

	/**
	 * Holds the last non-progress output line, which is prefixed to later progress lines, so each
	 * instance serves a single run.
	 */
	private String currentUSMTStep = "";

	protected final String usmtDir;
	protected final String outputDir;
	protected final String logDir;
	protected final String configXmlPath;
	protected final List<String> customXmlPaths;
	protected final String customProcessArgs;

	protected final CPService app;
	protected final JobType jobType;

	public static class UsmtFactory implements IUsmtFactory {

		@Override
		public USMT newUsmt(final CPService app, final JobType jobType, final String usmtDir, final String outputDir, final String logDir,
                final String configXmlPath, final List<String> customXmlPaths, final String customProcessArgs) {
            return new USMT(app, jobType, usmtDir, outputDir, logDir, configXmlPath, customXmlPaths, customProcessArgs);
		}

	}

    protected USMT(final CPService app, final JobType jobType, final String usmtDir, final String outputDir, final String logDir,
            final String configXmlPath, final List<String> customXmlPaths, final String customProcessArgs) {
		this.app = app;
		this.jobType = jobType;
		this.usmtDir = usmtDir;
		this.outputDir = outputDir;
		this.logDir = logDir;
		this.configXmlPath = configXmlPath;
		this.customXmlPaths = customXmlPaths;
		this.customProcessArgs = customProcessArgs;
	}

	public USMTReturn runJob() {
		// Default usmtDir ./USMT with Backup gives ./USMT/ScanState.exe, joined with the platform
		// separator.
		final String exePath = Paths.get(usmtDir, jobType.exeName).toString();
		final String logFilePath = Paths.get(logDir, jobType.logFileName).toString();
		// Arguments are built before validation so every failure result still records the command
		// line.
		final List<String> processArgs = buildCommandLineArguments(exePath, logFilePath);

		// Validation can create the output folder as a side effect.
		final String invalidLocation = validatePaths(exePath);
		if (null != invalidLocation) {
			return new USMTReturn(-1, processArgs, invalidLocation + " is not a valid path");
		}

		try {
			final CPNative cpNative = app.getNativeHelper();

			// UnsatisfiedLinkError from the native helper is returned as a -1 result carrying the
			// error text.
			final boolean signedAndVerified = cpNative.verifyWindowsBinary(exePath, ExpectedSigningAuthority);
            if (!signedAndVerified) {
  				return new USMTReturn(-1, processArgs, "The executable '" + exePath + "' was not digitally signed and is untrustworthy.");
            }
        } catch (final UnsatisfiedLinkError e) {
            return new USMTReturn(-1, processArgs, e.getMessage());
		}

		Process p = null;
	    BufferedReader br = null;

		// create a process to hold the USMT job so it can be launched, watched and killed when necessary
        final ProcessBuilder pb = new ProcessBuilder(processArgs);
        // The process runs in usmtDir, and stderr merges into stdout so one reader drains all
        // output.
        pb.directory(new File(usmtDir));
        pb.redirectErrorStream(true);

		log.debug("Starting USMT job; processArgs={}, pb.environment={}, {}", processArgs, pb.environment(), this);
		try {
            p = pb.start();
		} catch (final IOException e) {
	        log.debug("IOException from USMT process", e);
			return new USMTReturn(-1, processArgs, e.getMessage());
		}

		// stderr is merged into stdout, so reading stdout covers all output
        br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		String lastLine = line;
        while (true)
        {
            try {
                // The loop ends at end of stream; a read error destroys the process, and the exit
                // code is still collected below.
                if (!((line = br.readLine()) != null)) break;
            } catch (final IOException e) {
                log.debug("IOException, killing child USMT process", e);
                p.destroy();
                break;
            }

			// Lines containing "return code" never become lastLine; lastLine keeps only characters
			// 0x20 to 0x7E and becomes the returned message.
			if (line.trim().length() > 0 && !line.contains("return code")) { // skip blank lines and return code lines
				// strip out any non-printable chars
				lastLine = line.replaceAll("[^\\x20-\\x7e]", "");
				log.info("USMT file result: {}", lastLine);
				final String outputMessage = getOutputMessage(lastLine);
				app.getUI().sendMessage(null, new USMTMessage(outputMessage));
			}
        }
		try {
			// On interruption the process is not waited for further and -1 is returned.
			p.waitFor();
		} catch (final InterruptedException e) {
	        log.debug("Child process interrupted", e);
            return new USMTReturn(-1, processArgs, e.getMessage());
		}
		final int val = p.exitValue();
        return new USMTReturn(val, processArgs, lastLine);
    }

	/**
	 * Order is exe, outputDir, /l:log, optional /config:, one /i: per custom XML, then the
	 * env-expanded custom args split on single spaces, so "/v:13 /c" adds two tokens.
	 */
	private List<String> buildCommandLineArguments(String exePath, String logFilePath) {

		final List<String> commandArguments = new LinkedList<>();
        commandArguments.add(exePath);
        commandArguments.add(outputDir);
		commandArguments.add("/l:" + logFilePath);

		if (LangUtils.hasValue(configXmlPath)) {
			commandArguments.add("/config:" + configXmlPath);
		}

		if (LangUtils.hasElements(customXmlPaths)) {
			for (final String customXml : customXmlPaths) {
				commandArguments.add("/i:" + customXml);
			}
		}

		// Some arguments require / indicator, some require - indicator
		// Keep this in mind and modify the custom process args to match those requirements
		if (LangUtils.hasValue(customProcessArgs)) {
			final String processArgs = getEnvValues(customProcessArgs);
			for (final String arg : processArgs.split(" ")) {
				commandArguments.add(arg);
			}
		}

		return commandArguments;
	}

	/**
	 * Returns the first bad path, either the exe when it is missing or outputDir when it is
	 * missing and mkdirs fails; null means both are usable.
	 */
	private String validatePaths(String exePath) {
		final File exe = new File (exePath);
		final File output = new File (outputDir);

		if (!exe.exists()) {
			return exePath;
		} else if (!output.exists() && !output.mkdirs()) {
			return outputDir;
		}

		return null;
	}

	/**
	 * A progress line such as "(2 of 5): 40% done" after the step "Scanning" becomes "Scanning (2
	 * of 5): 40% done"; any other line becomes the new step and is returned unchanged.
	 */
	private String getOutputMessage(String inputMessage) {
		Pattern p = Pattern.compile("(?i)\\(\\d+ of \\d+\\):\\s+\\d+%\\s+done");
		Matcher m = p.matcher(inputMessage);

		if (m.find()) {
			return String.format("%s %s", currentUSMTStep, m.group(0));
		}

		currentUSMTStep = inputMessage;
		return inputMessage;
	}

	/**
	 * Replaces each %ENV VARIABLE% in the given string with the value of that environment variable.
	 */
	private String getEnvValues(String arg) {
		String envVarName;

		// The non-greedy pattern matches each %NAME% separately; group(0) includes the percent
		// signs, which substring strips, and variables that are not set stay in the string
		// literally.
		Pattern p = Pattern.compile("%(.*?)%");
		Matcher m = p.matcher(arg);

		while (m.find()) {
			for (int i=0;i<m.groupCount();i++) {
				String var = m.group(i);

				envVarName = var.substring(1, var.length()-1);
				String varValue = System.getenv(envVarName);

				if (varValue != null) {
					arg = arg.replace(var, varValue);
				}
			}
		}

		return arg;
	}

	/**
	 * Lists the constructor inputs but not currentUSMTStep; it is used in log messages.
	 */
	@Override
	public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("USMT [usmtDir=").append(usmtDir);
        builder.append(", outputDir=").append(outputDir);
        builder.append(", logDir=").append(logDir);
        builder.append(", configXmlPath=").append(configXmlPath);
        builder.append(", customXmlPaths=").append(customXmlPaths);
        builder.append(", customProcessArgs=").append(customProcessArgs);
        builder.append(", jobType=").append(jobType);
        builder.append("]");
        return builder.toString();
	}
}
