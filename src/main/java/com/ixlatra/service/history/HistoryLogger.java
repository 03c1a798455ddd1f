/*
 * Writes user-facing history entries by looking up message keys in the "txt" resource bundle and
 * filling in arguments with MessageFormat. init must run first: it loads the bundles and obtains
 * the separate history logger. Until then getString returns null, so info and warning write
 * nothing. Each entry goes to the history log in the default locale and to the ordinary log in
 * English with a prefix. getFile picks whichever history file, current or rotated, was written
 * more recently.
 */
package com.ixlatra.service.history;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.text.ChoiceFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class HistoryLogger {

    private static final Logger log = LoggerFactory.getLogger(HistoryLogger.class);

    public static final String DATE_FORMAT = "MM/dd/yy hh:mma";
    private static final String BUNDLE_NAME = "txt";

    /**
     * Two bundles are kept: the default-locale one for the history log and an English one, so the
     * ordinary log reads the same in every locale.
     */
    private static ResourceBundle BASE_RESOURCE_BUNDLE;
    private static ResourceBundle RESOURCE_BUNDLE;

    private static final String PREFIX = "HISTORY:: ";
    /**
     * A key that starts with this marker is treated as literal text rather than a bundle lookup.
     */
    public static final String QUOTE = "!";
    public static final String EMPTY = "";

    /**
     * Stays null if init failed or was never called; info and warning then write only to the
     * ordinary log.
     */
    private static Logger historyLog;

    /**
     * Loads the bundles before fetching the history logger, so messages can still be resolved even
     * when the logger cannot be obtained.
     */
    public static void init() throws IOException {
        reinitBundle();
        try {
            historyLog = LoggerFactory.getCustomLogger().getHistoryLogger();
        } catch (Throwable e) {
            // Any Throwable is caught and logged, so a logging setup failure does not stop
            // startup; historyLog is left null.
            DebugException de = new DebugException("Unable to initialize HistoryLogger, " + e.toString(), e);
            log.warn(de.toString(), de);
            historyLog = null;
        }
    }

    /**
     * Can be called again after a locale change to reload both bundles.
     */
    public static void reinitBundle() {
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
        BASE_RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ENGLISH);
    }

    /**
     * Checks the given name and the same name with ".0" appended. For example, if "history.log" is
     * newer than "history.log.0", it returns "history.log".
     */
    public static File getFile(String fullHistoryFilename) {
        File historyFile = new File(fullHistoryFilename);
        File rotatedHistoryFile = new File(fullHistoryFilename + ".0");

        // if both files exist:
        // - return the more recently modified historyFile
        if (historyFile.exists() && rotatedHistoryFile.exists()) {
            // The comparison is strict, so equal timestamps pick the rotated file.
            if (historyFile.lastModified() > rotatedHistoryFile.lastModified()) {
                return historyFile;
            } else {
                return rotatedHistoryFile;
            }
        }
        // - return historyFile if that is the only one that exists
        if (historyFile.exists()) {
            return historyFile;
        }
        // - return rotatedHistoryFile if that is the only one that exists
        if (rotatedHistoryFile.exists()) {
            return rotatedHistoryFile;
        }

        // - return historyFile as a default value
        return historyFile;
    }

    // /////////////////////////////
    // * Methods for formatting logging entries
    // //////////////////////////

    public static void info(String name, Object...objects) {
        // A null or empty localized message, such as a missing key or uninitialized bundles,
        // suppresses both the history entry and the ordinary log line.
        String msg = getString(name, objects);
        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.info(msg);
            }
            // The key is resolved a second time against the English bundle, so the ordinary log
            // text does not depend on the user's locale.
            log.info(PREFIX + getString(name, BASE_RESOURCE_BUNDLE, objects));
        }
    }

    public static void warning(String name, Object...objects) {
        String msg = getString(name, objects);
        if (LangUtils.hasValue(msg)) {
            if (historyLog != null) {
                historyLog.warn(msg);
            }
            log.warn(PREFIX + getString(name, BASE_RESOURCE_BUNDLE, objects));
        }
    }

    // ////////////////////
    // Implementation Helpers
    // /////////////////////

    public static String getString(String key, Object... objects) {
        return getString(key, RESOURCE_BUNDLE, objects);
    }

    public static String getString(String key, ResourceBundle bundle, Object... objects) {
        // Returns null instead of failing when the bundles are not loaded yet or the key is null
        // or empty.
        if (bundle == null || !LangUtils.hasValue(key)) {
            return null;
        }
        try {
            if (key.startsWith(QUOTE)) {
                // quoted keys are literal text; return them without MessageFormat
                return key.substring(QUOTE.length());
            }

            String format = bundle.getString(key);
            // With no arguments the pattern is returned raw, so MessageFormat quoting and
            // placeholders such as "{0}" remain as written.
            if (objects.length < 1)
                return format;

            // the each object passed in is to replace a {0}, {1}, etc. in the bundle values
            return MessageFormat.format(format, objects);
        } catch (MissingResourceException e) {
            // A missing key gives null rather than an exception, and callers treat that as nothing
            // to log.
            return null;
        }
    }

    /**
     * Chooses among the key's ".none", ".one" and ".many" variants by count. Each variant comes
     * back unformatted from getString.
     */
    public static String getPluralString(String key, long files) {
        // ChoiceFormat picks the variant whose limit is the largest one not above the count: 0
        // gives none, 1 gives one, and 2 or more gives many. For example, 5 gives many, and a
        // negative count falls back to none.
        double[] limits = { 0, 1, 2 };
        String[] fileStrings = { getString(key + ".none"), getString(key + ".one"), getString(key + ".many") };
        ChoiceFormat fileChoice = new ChoiceFormat( limits, fileStrings );
        MessageFormat messageFormat = new MessageFormat("{0}");
        messageFormat.setFormats( new Format[] {  fileChoice } );
        // If the chosen variant contains "{", MessageFormat formats it again with the same count,
        // so a "{0}" inside it becomes the number.
        return messageFormat.format(new Object[] { new Long( files ) });
    }

}
