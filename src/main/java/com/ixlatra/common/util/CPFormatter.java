package com.ixlatra.common.util;

import com.ixlatra.common.CPVersionUtil;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Formatter methods shared by the engine and the UI.
 *
 */
public class CPFormatter {
    // thread-safe format instances

    private static ThreadLocal<DecimalFormat> NUMBER_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            // Grouping with no decimals: 1234567 prints as 1,234,567. Fractions round with
            // DecimalFormat's default HALF_EVEN.
            return new DecimalFormat("#,##0");
        }
    };

    private static ThreadLocal<DecimalFormat> PERCENT_LONG_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            // 0.0123 prints as 1.23%.
            return new DecimalFormat("0.00%");
        }
    };

    private static ThreadLocal<DecimalFormat> PERCENT_SHORT_FORMAT = new ThreadLocal<DecimalFormat>() {
        @Override
        protected DecimalFormat initialValue() {
            // 0.456 prints as 46%.
            return new DecimalFormat("0%");
        }
    };

    private static DateTimeFormatter DATE_TIME_FORMAT_SHORT = DateTimeFormat.shortDateTime();
    private static DateTimeFormatter DATE_FORMAT_SHORT = DateTimeFormat.shortDate();
    /**
     * Pattern handed to CPVersionUtil when formatting version numbers.
     */
    private static String VERSION_FORMAT = "M.d.yyyy";

    //default for an invalid value
    public static String NA = "NA";

    /**
     * Labels looked up by Time.getElapsedTimeString. The keys are the label names it uses.
     */
    public static final Properties DURATION_LABELS_SHORT = new Properties();
    static {
        DURATION_LABELS_SHORT.put("<1min", "< 1 min");
        DURATION_LABELS_SHORT.put("min", "min");
        DURATION_LABELS_SHORT.put("mins", "mins");
        DURATION_LABELS_SHORT.put("hr", "hr");
        DURATION_LABELS_SHORT.put("hrs", "hrs");
        DURATION_LABELS_SHORT.put("day", "day");
        DURATION_LABELS_SHORT.put("days", "days");
        DURATION_LABELS_SHORT.put("mon", "mon");
        DURATION_LABELS_SHORT.put("mons", "mon");
        DURATION_LABELS_SHORT.put("yr", "yr");
        DURATION_LABELS_SHORT.put("yrs", "yrs");
    }

    protected CPFormatter() {
    } // can't be instantiated

    /**
     * Returns the file size string.
     *
     * @param bytes the bytes
     */
    public static String getFileSizeString(double bytes) {
        // The cast truncates fractional bytes toward zero.
        return Formatter.getFileSizeString(((long) bytes));
    }

    /**
     * Returns the elapsed time string.
     *
     * @param millis the duration
     * @param round whether to round
     * @return string the string
     */
    public static String getDurationString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round, DURATION_LABELS_SHORT);
    }

    /**
     * Return the percent string or 'NA' if the input is invalid (<0 or >1).
     *
     * @param percent the percentage
     * @return string the string
     */
    public static String getPercent(double percent) {
        // Out of range gives NA. Above 10% shows whole percents and smaller values show two
        // decimals: 0.25 gives "25%", 0.05 gives "5.00%".
        if (percent > 1 || percent < 0) {
            return NA;
        }
        if (percent > .1) {
            return PERCENT_SHORT_FORMAT.get().format(percent); // 0%
        } else {
            return PERCENT_LONG_FORMAT.get().format(percent); // 0.00%
        }
    }

    /**
     * A null number yields an empty string, not NA.
     */
    public static String getNumberString(Integer number) {
        String result = "";
        if (number != null) {
            result = getNumberString(number.intValue());
        }
        return result;
    }

    /**
     * Returns an adjusted number string to be used in charts/graphs/reporting (right before display).
     *
     * @param number to be adjusted
     * @return string
     */
    public static String getNumberString(int number) {
        return NUMBER_FORMAT.get().format(number);
    }

    public static String getNumberString(long number) {
        return NUMBER_FORMAT.get().format(number);
    }

    /**
     * Return the number formatted string, or 'NA' if the input number is negative.
     *
     * @param value
     * @return
     */
    public static String negativeSafe(double value) {
        if (value < 0) {
            return NA;
        }
        return NUMBER_FORMAT.get().format(value);
    }

    /**
     * Return the number formatted string, or 'NA' if the input number is negative, or the input text unchanged if it isn't a valid number.
     *
     * @param text
     * @return
     */
    public static String negativeSafe(String text) {
        try {
            // Remove any percent signs from the text
            double value = Double.parseDouble(text.replaceAll("%", ""));
            return negativeSafe(value);
        } catch (NumberFormatException nfe) {
            return text;
        }
    }

    /**
     * Return a short date-time formatted string.
     *
     * @param millis the millis
     * @return the date string
     */
    public static String getLongDateString(long millis) {
        // Same short date-time style as formatDateTime, printed from millis.
        return DATE_TIME_FORMAT_SHORT.print(millis);
    }

    public static String formatDateTime(Date date) {
        // date must not be null.
        return DATE_TIME_FORMAT_SHORT.print(date.getTime());
    }

    public static String formatDate(Date date) {
        return DATE_FORMAT_SHORT.print(date.getTime());
    }

    public static String formatVersionNumber(long version) {
        return CPVersionUtil.getVersionAsString(version, VERSION_FORMAT);
    }

    public static String getPath(File file) {
        String safePath = FileUtility.getSafePath(file);
        return getPath(safePath);
    }

    public static String getPath(String path) {
        return getPath(path, SystemProperties.getOs());
    }

    /**
     * Volumes return their volume name. On Windows "C:/Users/a/" becomes "C > Users > a", and
     * elsewhere "/home/a" becomes "home > a". Only one trailing slash is removed.
     */
    public static String getPath(String path, Os os) {
        path = FileUtility.fixSeparators(path);
        if (FileUtility.isSafePathAVolume(path)) {
            return FileUtility.getVolumeName(path);
        }
        if (os.equals(Os.Windows) && path.indexOf(':') == 1) {
            // remove the first ':'
            path = path.replaceFirst("[:]", "");
        }
        if (!os.equals(Os.Windows) && path.startsWith("/")) {
            // remove first '/'
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.replaceAll("/", " > ");
    }

    /**
     * Format key 1234567812345678 > 1234-5678-1234-5678
     *
     * @param key
     * @return
     */
    public static String formatKey(String key) {
        // Empty input gives "". Keys that fail validation once dashes are removed come back
        // exactly as passed. Valid keys are regrouped in fours and uppercased.
        if (!LangUtils.hasValue(key)) {
            return "";
        }
        String formatted = key.replaceAll("[-]", "");
        if (!CPValidation.isValidRegistrationKey(formatted)) {
            return key;
        }

        // The last group takes everything from index 12 on.
        formatted = MessageFormat.format("{0}-{1}-{2}-{3}", formatted.substring(0, 4), formatted.substring(4, 8), formatted.substring(8, 12), formatted.substring(12));
        return formatted.toUpperCase();
    }

    /**
     * Flatten a key 1234-5678-1234-5678 > 1234567812345678 and convert to lowercase.
     *
     * @param formattedKey
     * @return
     */
    public static String flattenKey(String formattedKey) {
        // formattedKey must not be null. Unlike formatKey, nothing is validated.
        String key = formattedKey.toLowerCase().replaceAll("-", "");
        return key;
    }

    public static int toDaysFromMinutes(int minutes, int minimum) {
        // The product is a long, so large minute counts do not overflow int. Division truncates,
        // so 2879 minutes is 1 day before the minimum applies.
        int days = (int) ((minutes * Time.MINUTE) / Time.DAY);
        if (days < minimum) {
            days = minimum;
        }
        return days;
    }

    public static int toMinutesFromDays(int days) {
        // 1 day is 1440 minutes. From about 1,491,309 days the result exceeds the int range in the
        // cast.
        return (int) ((days * Time.DAY) / Time.MINUTE);
    }

    public static int toMinutesFromMs(long ms, int minimum) {
        // Division truncates before the minimum applies: toMinutesFromMs(30000, 1) returns 1.
        int minutes = (int) (ms / Time.MINUTE);
        if (minutes < minimum) {
            minutes = minimum;
        }
        return minutes;
    }

    public static int toHoursFromMs(long ms, int minimum) {
        int hours = (int) (ms / Time.HOUR);
        if (hours < minimum) {
            hours = minimum;
        }
        return hours;
    }

    public static int toDaysFromMs(long ms, int minimum) {
        int days = (int) (ms / Time.DAY);
        if (days < minimum) {
            days = minimum;
        }
        return days;
    }

    public static long toMsFromDays(int days) {
        // The long constant makes the multiplication long, so no int overflow.
        return days * Time.DAY;
    }

    public static long toMsFromHours(int hours) {
        return hours * Time.HOUR;
    }

    public static long toMsFromMinutes(int minutes) {
        return minutes * Time.MINUTE;
    }

    /**
     * Converts a throughput rate from kBps (kilobytes/sec) to kbps (kilobits/sec).
     *
     * @param kBps throughput in KBps
     * @return throughput in kbps
     */
    public static float toKbps(float kBps) {
        // 100 kBps is 800 kbps.
        return (kBps * 8f); // * BITS_PER_BYTE
    }

    /**
     * Converts a throughput rate from kbps (kilobits/sec) to kBps (kilobytes/sec)
     *
     * @param kbps throughput in kbps
     * @return throughput in kBps
     */
    public static float toKBps(float kbps) {
        return (kbps / 8f); // BITS_PER_BYTE
    }
}
