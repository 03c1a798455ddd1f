package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Class with string methods for formatting data into suitable strings for displays and reports.
 */
public class Formatter {

    /**
     * Type of format piece.
     */
    public static final String FORMAT_KEY = "format";

    /**
     * Default date format.
     */
    public static final String DEFAULT_DATE_FORMAT = "MM/dd/yyyy";

    /**
     * Shared by all static calls; only encode and decode are used, through base16Encode and
     * base16Decode.
     */
    private static Base16 base16 = new Base16();

    /**
     * Returns the calendar date, using the short format, of the specififed date in the default time zone and the default
     * locale of this Java Virtual Maching, or null if the date is null.
     * 
     * @param date Calendar date
     * @return String date
     */
    public static String getShortLocalDateString(Date date) {
        // A null date gives null here, since the default string passed on is null.
        return getShortLocalDateString(date, null);
    }

    /**
     * Returns the calendar date, using the short format, of the specified Date in the default locale and the time zone
     * of this Java Virtual Machine, using the specified default string if the date is null.
     * 
     * @param date Calendar date.
     * @param defaultString Value to use if <code>date</code> is null.
     * @return Calendar date as string.
     */
    public static String getShortLocalDateString(Date date, String defaultString) {
        // A new DateFormat per call, because DateFormat instances are not safe to share between
        // threads.
        return date == null ? defaultString : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Returns the calendar date, using the ISO 8601 date format, of the specified Date in the default locale and time
     * zone of this Java Virtual Machine, or null if the Date is null.
     * 
     * @param date Calendar date.
     * @return Calendar date in ISO 8601 format.
     */
    public static String getIsoDateString(Date date) {
        return getIsoDateString(date, null);
    }

    /**
     * Returns the calendar date, using the ISO 8601 date format, of the specified Date in the default locale and time
     * zone of this Java Virtual Machine.
     * 
     * @param date Calendar date.
     * @param defaultString Value to use if <code>date</code> is null.
     * @return Calendar date in ISO 8601 format.
     */
    public static String getIsoDateString(Date date, String defaultString) {
        // The "yyyy-MM-dd" pattern gives the ISO 8601 calendar date, for example 2010-03-07, in
        // this JVM's time zone.
        return date == null ? defaultString : getDateString(date, "yyyy-MM-dd");
    }

    /**
     * Retuns a String representation (MM/dd/yyyy) of the specified Date value.
     * 
     * @param date Date to render as a string.
     * @return String representation (MM/dd/yyyy) of the specified Date value.
     */
    public static String getDateString(Date date) {
        // Null in, null out; otherwise formatted with DEFAULT_DATE_FORMAT, for example 03/07/2010.
        return date != null ? getDateString(date.getTime(), DEFAULT_DATE_FORMAT) : null;
    }

    /**
     * Returns a tring representation of the specified Date value.
     * 
     * @param date Date to render as a String.
     * @param pattern Date pattern string.
     * @return String representation of the specified Date value.
     * @see SimpleDateFormat
     */
    public static String getDateString(Date date, String pattern) {
        return date != null ? getDateString(date.getTime(), pattern) : null;
    }

    /**
     * Returns a string representation of the specified date, expressed as the number of millisecconds since 1970-01-01
     * 00:00:00 GMT.
     * 
     * @param timeMs Date measured as milliseconds since 1970-01-01 00:00:00 GMT.
     * @param pattern The pattern describing the date and time format.
     * @return String representation of the specified date.
     * @see SimpleDateFormat
     */
    public static String getDateString(long timeMs, String pattern) {
        // The pattern is passed unchanged to Time.getTimeString, which does the formatting.
        return Time.getTimeString(new Date(timeMs), pattern);
    }

    /**
     * Returns a string representation of the hours and minutes of the specified timestamp. This is in 24-hour format, so
     * 1400 is 2 p.m.
     * 
     * @param hmMs Timestamp to convert, interpreted as the number of milliseconds the day beings at 00:00.
     * @return String representation of the hours and minutes of the specified timestamp.
     */
    public static String getHourMinuteString(int hmMs) {
        // Widened to long so both overloads share one body.
        return getHourMinuteString((long) hmMs);
    }

    /**
     * Returns a string representation of the hours and minutes of the specified timestamp. This is in 24-hour format, so
     * 1400 is 2 p.m.
     * 
     * @param hmMs Timestamp to convert, interpreted as the number of milliseconds the day beings at 00:00.
     * @return String representation of the hours and minutes of the specified timestamp.
     */
    public static String getHourMinuteString(long hmMs) {
        // Seconds and milliseconds are dropped, not rounded: 5,399,999 ms gives 89 minutes, shown
        // as "01:29".
        long totalMin = hmMs / (1000 * 60);
        // Hours are not wrapped at 24, so a value past one day prints, for example, "25:00".
        long numHours = totalMin / 60;
        long numMinutes = totalMin % 60;
        // The "00" pattern pads to two digits, so 9 hours and 5 minutes prints "09:05".
        DecimalFormat dc = new DecimalFormat("00");
        return dc.format(numHours) + ":" + dc.format(numMinutes);
    }

    /**
     * Returns the raw time zone offset of the specified time zone string, not taking daylight savings time into account.
     * 
     * @param timeZoneString A standard three letter or GMT time zone string for defining the TimeZone object.
     * @return The raw time zone offset of the specified time zone string.
     * @see java.util.TimeZone#getTimeZone(java.lang.String)
     */
    public int getTimeZoneOffset(String timeZoneString) {
        // An unknown ID makes TimeZone fall back to GMT, so this returns 0 instead of failing.
        return TimeZone.getTimeZone(timeZoneString).getRawOffset();
    }

    /**
     * Returns a string representation of the specified number, which represents a real currency with cents, capped at
     * two decimal digits. In other words, use the common placeholder for the implied decimal if it does not exist
     * already.
     * 
     * @param num Number to convert, where the last two explicit or implied digits are cents.
     * @param pattern The pattern describing the number format.
     * @return String representation of the specified number.
     * @see DecimalFormat
     */
    public static String getNumberString(long num, String pattern) {
        // The input is in cents, so 12345 becomes 123.45 before the pattern is applied.
        double dnum = ((double) num) / 100.0;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    /**
     * Returns a string representation of the specified number, which represents a real currency with cents, capped at
     * two decimal digits. In other words, use the common placeholder for the implied decimal if it does not exist
     * already.
     * 
     * @param num Number to convert, where the last two explicit or implied digits are cents.
     * @param pattern The pattern describing the number format.
     * @return String representation of the specified number.
     * @see DecimalFormat
     */
    public static String getNumberString(Integer num, String pattern) {
        // Null gives an empty string, unlike the primitive overloads.
        if (num == null)
            return "";
        // Unboxes and hands off to the int overload.
        return getNumberString(num.intValue(), pattern);
    }

    /**
     * Returns a string representation of the specified number, which represents a real currency with cents, capped at
     * two decimal digits. In other words, use the common placeholder for the implied decimal if it does not exist
     * already.
     * 
     * @param num Number to convert, where the last two explicit or implied digits are cents.
     * @param pattern The pattern describing the number format.
     * @return String representation of the specified number.
     * @see DecimalFormat
     */
    public static String getNumberString(int num, String pattern) {
        // The int is in cents, so 12345 becomes 123.45 before the pattern is applied.
        double dnum = ((double) num) / 100.0;
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(dnum);
    }

    /**
     * Returns a string representation of the specified number using the specified pattern.
     * 
     * @param num Number to convert.
     * @param pattern The pattern describing the number format.
     * @return String representation of the specified number.
     * @see DecimalFormat
     */
    public static String getNumberString(double num, String pattern) {
        // The value is formatted as given, with no division by 100.
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(num);
    }

    /**
     * Returns a truncated string representation of the specified Double, which represents a real currency without cents.
     * Essentially strips off any ".00" decimal placeholder if it exists.
     * 
     * @param num Number to convert.
     * @return Truncated string representation of the specified Double.
     */
    public static String getTruncatedPriceString(Double num) {
        // The value is always rendered with two decimals so the ".00" check below matches exactly;
        // a null num throws here.
        DecimalFormat df = new DecimalFormat("0.00");
        String price = df.format(num.doubleValue());
        // Only an exact ".00" is stripped, so 12.00 becomes "12" and 12.50 stays "12.50".
        if (price.substring(price.length() - ".00".length()).equals(".00"))
            price = price.substring(0, price.length() - ".00".length());
        return price;
    }

    /**
     * Returns a string representation of the specified number, which represents a real currency with cents, capped at
     * two decimal digits for partial cents.
     * 
     * @param amount Number to convert, where the last two explicit or implied digits are cents.
     * @return String representation of the specified number.
     */
    public static String getPriceString(int amount) {
        // Grouping separators are added, so 123456 cents gives "1,234.56".
        DecimalFormat df = new DecimalFormat("#,##0.00");
        // The int is in cents and is shown in whole units with two decimals.
        return df.format((double) amount / 100.0);
    }

    /**
     * Returns a string representation of the specified number, which represents a real currency, with any ".00" stripped
     * off.
     * 
     * @param amount Number to convert, where the last two explicit or implied digits are cents.
     * @return String representation of the specified number without zero cents.
     */
    public static String getTruncatedPriceString(int amount) {
        // Keeps the grouping, so 100000 gives "1,000.00", which is then shortened to "1,000".
        String tgt = getPriceString(amount);
        if (tgt.endsWith(".00"))
            tgt = tgt.substring(0, tgt.length() - ".00".length());
        return tgt;
    }

    /**
     * Returns a decimal phone number if it was entered in a recognizable flavor i.e. :9-4-2-5-1-9-7-9-3-5 ::9/4~2.5(1)9-
     * 7 9-3-5 Where number of digits is 10. If the user has failed to enter a valid phone number this will return the
     * same thing passed in.
     * 
     * @param phone Unsanitized phone number.
     * @return Decimal phone number.
     */
    public static String formatPhoneString(String phone) {
        // Null is passed through as null.
        if (phone == null) {
            return null;
        }
        // strip all non-digits, including alpha characters
        String digits = phone.replaceAll("\\D", "");
        // strip any leading 1 or 0 that occur before the proper area code begins.
        digits = digits.replaceAll("^[01]", "");
        // Any count other than ten returns the input unchanged, not the stripped digits.
        if (digits.length() == 10) {
            phone = "(" + digits.substring(0, 3) + ")" + digits.substring(3, 6) + "-" + digits.substring(6, 10);
        }
        return phone;
    }

    /**
     * Returns the string representation of the specified duration, truncated at hours if the duration is too long.
     * 
     * @param millis Duration in milliseconds
     * @return Duration as a string.
     */
    public static String getDurationString(long millis) {
        // Under one second the raw milliseconds are shown, for example "750ms".
        if (millis < 1000) {
            return millis + "ms";
        }
        // Under one minute gives whole seconds with a trailing space, for example 59,999 ms gives
        // "59sec ".
        if (millis < 60 * 1000) {
            return (millis / (1000)) + "sec ";
        }
        long seconds = millis / 1000;
        // Under one hour gives minutes and seconds, for example 125,000 ms gives "2min 5sec".
        if (seconds < 60 * 60) {
            return (seconds / 60) + "min " + (seconds % 60) + "sec";
        }
        // From one hour on, seconds are dropped: 3,725,000 ms gives "1hr 2min".
        long totalMin = millis / (1000 * 60);
        return (totalMin / 60) + "hr " + (totalMin % 60) + "min";
    }

    /**
     * This and the next three overloads only pass through to Time.getElapsedTimeString.
     */
    public static String getElapsedTimeString(long millis, boolean round) {
        return Time.getElapsedTimeString(millis, round);
    }

    public static String getElapsedTimeString(long millis) {
        return Time.getElapsedTimeString(millis);
    }

    public static String getElapsedTimeString(Date date) {
        return Time.getElapsedTimeString(date);
    }

    public static String getElapsedTimeString(Date date, boolean round) {
        return Time.getElapsedTimeString(date, round);
    }

    /**
     * Returns a string representation of a byte size, truncating the string when it gets pedantic.
     * 
     * @param bytes Number of bytes.
     * @param defaultValue Value to return if the number of bytes is null.
     * @return String representation of a byte size.
     */
    public static String getFileSizeString(Long bytes, String defaultValue) {
        // Only null maps to defaultValue; zero and negative sizes still become "0MB" further on.
        if (bytes == null)
            return defaultValue;
        return getFileSizeString(bytes);
    }

    /**
     * Returns a string representation of a byte size, truncating the string when it gets pedantic.
     * 
     * @param bytes Number of bytes to convert to a string.
     * @return String representation of a byte size, or "0MB" if <code>bytes</code> is null.
     */
    public static String getFileSizeString(Long bytes) {
        // Uses decimal units (1 KB = 1000 bytes) and one decimal place.
        return getSizeString(bytes, com.renrilin.io.Byte.Type.Decimal, false);
    }

    /**
     * Get a 'bit' size string.
     * 
     * @param bytes Byte counts. Zero will return 0Mb, and anything less than 1kb will return a bit size (1 byte = 8 bit)
     * @return
     */
    public static String getFileSizeStringAsBits(Long bytes) {
        // Uses decimal units (1 Kb = 1000 bits) and one decimal place.
        return getSizeStringAsBits(bytes, com.renrilin.io.Byte.Type.Decimal, false);
    }

    /**
     * Formats a value already scaled into its unit. The 999 case is there so that rounding does
     * not print "1000" under the smaller label when the next label would be right.
     */
    private static String formatSize(double size, boolean morePrecision) {
        // get the right formatting for bytes/kb/mb etc
        // change rounding rules for sizes that are 999.9 and above, and end in 9
        RoundingMode roundMode = RoundingMode.HALF_UP;
        // compute the int part
        long intPart = (long) size;

        // Only the 999 band can round up to four digits: 999.96 at one decimal would give
        // "1000.0".
        if (intPart == 999) {
            // subtract the int part to get the fraction part
            double fractionPart = (size - intPart);
            // we can get away with less precision of the rounding for kbs vs mbs
            double roundDownLimit = morePrecision ? .995 : .95;
            if (fractionPart >= roundDownLimit) {
                // DOWN keeps 999.97 as "999.9" instead of "1000".
                roundMode = RoundingMode.DOWN;
            }
        }

        // new BigDecimal(double) takes the exact binary value, so a HALF_UP tie such as 2.25
        // rounds up as expected.
        BigDecimal bd = new BigDecimal(size).setScale(morePrecision ? 2 : 1, roundMode);
        // DecimalFormat is not thread safe, so each thread gets its own copy from Formats.
        String format = Formats.getSizeDecimalFormat(morePrecision).format(bd);

        // The check follows the pattern in use: "0.0" leaves ".0" and "0.00" leaves ".00" on whole
        // values.
        if (!morePrecision && format.endsWith(".0")) {
            // => truncate 14.0 to 14
            format = format.substring(0, format.length() - 2);
        } else if (morePrecision && format.endsWith(".00")) {
            // => truncate 14.00 to 14
            format = format.substring(0, format.length() - 3);
        }

        return format;
    }

    /**
     * Returns the string representation of the specified number of bytes, truncated to maximum precision of (one)
     * significant digit.
     * 
     * @param bytes Number of bytes
     * @param type Metric or decimal
     * @param Set to true to get to get more significant figures. Thus 5.57MB yields 5.57MB and not 5.5MB.
     * @return String representation of the specified number of bytes.
     */
    public static String getSizeString(Long bytes, com.renrilin.io.Byte.Type type, boolean morePrecision) {
        // A null max means no upper limit on the unit.
        return getSizeString(bytes, type, morePrecision, null);
    }

    /**
     * Returns the string representation of the specified number of bytes for memory information, truncated to maximum
     * precision of (one) significant digit.
     * 
     * @param bytes
     * @return
     */
    public static String getMemorySizeString(Long bytes) {
        // Binary units and two decimals. A max of 1024 squared stops at MB, so 3 GiB prints
        // "3072MB".
        return getSizeString(bytes, com.renrilin.io.Byte.Type.Binary, true, 1024L * 1024L);
    }

    private static String getSizeString(Long bytes, com.renrilin.io.Byte.Type type, boolean morePrecision, Long max) {
        // Null, zero and negative sizes all give "0MB".
        if (bytes != null && bytes > 0) {
            // Using the binnary method by default, 1024B = 1KB
            int KB = 1024;
            if (com.renrilin.io.Byte.Type.Decimal.equals(type)) {
                // Any type other than Decimal, null included, keeps the binary base of 1024.
                KB = 1000;
            }
            // Anything above zero but under one unit is rounded up to "1KB", never shown in bytes.
            if (bytes < KB) {
                return "1KB";
            }

            final String[] labels = {"KB", "MB", "GB", "TB", "PB", "EB"};
            for (int i = 0; i < labels.length; i++) {
                // The divisor for label i is KB to the power i+1: with KB=1000, 2,500,000 bytes at
                // i=1 gives 2.5 MB.
                double amt = Math.pow(KB, i + 1);
                double size = bytes.longValue() / amt;
                // check size in next label's mag
                // but dont go past the max
                if (size < KB || i == labels.length - 1 || (max != null && amt >= max)) {
                    String format = formatSize(size, morePrecision);
                    return format + labels[i];
                }
            }
            // we should never get here
            assert false;
            return "0MB";
        }
        return "0MB";
    }

    /**
     * Get a 'bit' size string.
     * 
     * @param bytes Byte counts. Zero will return 0Mb, and anything less than 1kb will return a bit size (1 byte = 8
     *            bit).
     * @param type Set how we should base our calculation. Decimal is K = 1000b, Binary is K=1024b.
     * @param morePrecision Should we keep more significant digits. Example: '5.57Mb' as compared to '5.5Mb'.
     * @return
     */
    public static String getSizeStringAsBits(Long bytes, com.renrilin.io.Byte.Type type, boolean morePrecision) {
        // Null or non-positive gives "0Mb". The assert fallback below gives "0b", a different
        // string.
        if (bytes != null && bytes > 0) {
            // Using the binnary method by default, 1024B = 1KB
            int KB = 1024;
            if (com.renrilin.io.Byte.Type.Decimal.equals(type)) {
                KB = 1000;
            }
            // Converted to a double first so multiplying by 8 cannot overflow a long.
            double bits = bytes.doubleValue() * 8;
            // For internet speeds we are not going to report 0b we will report 7b
            if (bits < KB) {
                return String.valueOf((int) bits) + " b";
            }

            // The labels use a lower-case b for bits; unlike getSizeString there is no max.
            final String[] labels = {"Kb", "Mb", "Gb", "Tb", "Pb", "Eb"};
            for (int i = 0; i < labels.length; i++) {
                double amt = Math.pow(KB, i + 1);
                double size = bits / amt;
                // check size in next label's mag
                if (size < KB || i == labels.length - 1) {
                    String format = formatSize(size, morePrecision);
                    return format + labels[i];
                }
            }
            // we should never get here
            assert false;
            return "0b";
        }
        return "0Mb";
    }

    /**
     * Makes the specified string safe for client-side script (JavaScript) by escaping quotes and new lines.
     * 
     * @param str String to "make safe".
     * @return Cleaned up string.
     */
    public static String safeScript(String str) {
        // Each backslash is doubled first, so the escapes added below cannot be cancelled out.
        str = str.replaceAll("\\\\", "\\\\\\\\");
        // The regex replacement "\\\\\"" produces a backslash followed by a quote, so " becomes
        // \".
        str = str.replaceAll("\"", "\\\\\"");
        // A newline becomes the two characters backslash and n; carriage returns are removed on
        // the next line. A null str throws.
        str = str.replaceAll("\n", "\\\\n");
        str = str.replaceAll("\r", "");
        return str;
    }

    /**
     * Encodes the given URL in the UTF-8 encoding.
     * 
     * @param str String to encode.
     * @return UTF-8 encoded string.
     */
    public static String urlEncode(String str) {
        if (str == null)
            return "";
        String result = null;
        try {
            // Form encoding: spaces become "+", not "%20".
            result = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 should always be supported.
        }
        return result;
    }

    /**
     * Encodes characters that might cause problems in html for UTF-8 and Latin-1 (ISO 8859-1).
     * 
     * @param str String to be encoded.
     * @return The encoded string.
     */
    public static String htmlEncode(String str) {
        // Null gives an empty string here, where HTMLEncoder.encode would give null.
        if (str == null) {
            return "";
        }
        return HTMLEncoder.encode(str);
    }

    /**
     * Encodes characters that might cause problems in html for UTF-8 and Latin-1 (ISO 8859-1).
     * 
     * @param str String to be encoded.
     * @param replaceNewLines True if newlines in the string should be replaced with &lt;br>, false if newlines in the
     *            string should be replaced with &amp;#10;.
     * @return The encoded string.
     */
    public static String htmlEncode(String str, boolean replaceNewLines) {
        if (str == null) {
            return "";
        }
        return HTMLEncoder.encode(str, replaceNewLines);
    }

    /**
     * Truncates the passed string to the end part of the string according to <code>len</code> and prepends three
     * periods if the new string is shorter than the original. ie.,<br/>
     * <br/>
     * 
     * <pre>
     * Formatter.leftTrim(&quot;12345678901234567890&quot;, 10) = &quot;...1234567890&quot;
     * </pre>
     * 
     * @param str The string to truncate.
     * @param len The number of characters the string should contain after truncation. The leading three dots do not
     *            count for this number.
     * @return A truncated string if the original was too long or the original string.
     */
    public static String leftTrim(String str, int len) {
        if (str == null) {
            return "";
        }

        // A negative len makes substring throw. Three dots are added on top of len characters.
        return ((str.length() > len) ? "..." + str.substring(str.length() - len) : str);
    }

    /**
     * Truncates the middle of the passed string as follows where <code>totalLength</code> is the length of the
     * resultant string and <code>endLength</code> is the length of the end portion of the mid-trimmed string.
     * 
     * <pre>
     * Formatter.midTrim(&quot;1234567890abcdefghijklmnop&quot;, 12, 3) = &quot;1234567..nop&quot;
     * </pre>
     * 
     * @param str The string to mid trim.
     * @param totalLength The number of characters the string should be after truncation. This value must be longer than
     *            two characters longer than <code>endLength</code>.
     * @param endLength The length of the section of the string that will trimmed from the right. This value must be at
     *            least two less than the value of <code>totalLength</code>.
     * @return The mid-trimmed string or an empty string.
     */
    public static String midTrim(String str, int totalLength, int endLength) {
        // The "..".length() is taken into account
        if ((totalLength <= (endLength + 1)) || (str == null)) {
            return "";
        }
        if (str.length() <= totalLength) {
            return str;
        }

        // leave room for the two separating dots
        int effectiveLength = totalLength - 2;
        // rightTrim adds "..." and may cut at a space, so the dots are removed before the halves
        // are joined.
        String startString = rightTrim(str, effectiveLength - endLength).replace("...", "");
        String endString = leftTrim(str, endLength).replace("...", "");

        // The example: 26 characters with 12 and 3 gives 7 leading characters plus ".." plus 3
        // trailing ones, "1234567..nop".
        return (startString + ".." + endString);
    }

    /**
     * Truncates the passed string to the first part of the string according to the passed <code>len</code> value and
     * appends three periods if the new string is shorter than the original. ie.,
     * Formatter.rightTrim(&quot;12345678901234567890&quot;, 10) = &quot;1234567890...&quot;
     * 
     * @param str The string to truncate.
     * @param len The number of characters the string should contain after truncation. The ending three dots do not
     *            count for this number.
     * @return A truncated string if the original was too long or the original string.
     */
    public static String rightTrim(String str, int len) {
        if (str == null) {
            return "";
        }
        // The search starts at len, so a space is accepted only if it falls exactly at len, and
        // the cut is then the same.
        int idx = str.indexOf(" ", len);
        if (idx < 0 || idx > len) {
            idx = len;
        }
        // Clamps a negative len to 0, so the result is only "...".
        if (idx < 0) {
            idx = 0;
        }
        return ((str.length() > len) ? str.substring(0, idx) + "..." : str);
    }

    /**
     * Convenience utility for encoding Base16 strings.
     * 
     * @param str String to encode.
     * @return Base16 encoded string.
     * @see Base16#encode(byte[])
     */
    public static String base16Encode(String str) {
        // String.getBytes uses the platform default charset, and so does base16Decode, so the two
        // round-trip only on the same platform.
        return (null != str) ? base16.encode(str.getBytes()) : null;
    }

    /**
     * Convenience utility for decoding Base16 strings.
     * 
     * @param str Base16 encoded string.
     * @return Decoded string.
     * @see Base16#decode(String)
     */
    public static String base16Decode(String str) {
        // A null str is passed straight to decode, unlike base16Encode, which checks for null.
        return new String(base16.decode(str));
    }

    /**
     * Creates a string that will not break on spaces for HTML. Only spaces are encoded; other whitespace is left as is.
     * 
     * @param str The string to parse.
     * @return Non-breaking field name that can be used in HTML.
     */
    public String createNoBreakString(String str) {
        // Null gives an empty string.
        if (str == null) {
            return "";
        }
        char[] chars = str.toCharArray();
        StringBuffer buffer = new StringBuffer(str.length());
        for (char element : chars) {
            switch (element) {
                // Only the ASCII space is replaced; tabs and newlines can still break the line.
                case ' ':
                    buffer.append("&nbsp;");
                    break;
                default:
                    buffer.append(element);
            }
        }
        return buffer.toString();
    }

    /**
     * Leaves the first and last four characters visible and x's out the rest of the passed in string, if it is longer
     * than eight characters.
     * 
     * @param ccn String to x out.
     * @return X'd out string.
     */
    public static String maskCreditCardNumber(String ccn) {
        // A null ccn throws here.
        final int len = ccn.length();
        if (len > 8) {
            // Eight characters stay visible, so a 16-digit number keeps 4, then 8 x's, then 4.
            int maskLen = len - 8;
            return ccn.substring(0, 4) + repeatChar('x', maskLen) + ccn.substring(len - 4);
        }
        return ccn;
    }

    private static String repeatChar(char c, int num) {
        // The capacity is num, so the buffer does not need to grow.
        StringBuffer buf = new StringBuffer(num);
        for (int i = 0; i < num; i++)
            buf.append(c);

        return buf.toString();
    }

    /**
     * Leaves the last 4 characters of <code>src</code> visible and replaces all other characters with 'X'. For the
     * purposes of this method, a number is any collection of characters, whether they are alphanumeric, punctuation,
     * whitespace, or any other character. If four or fewer characters are passed in they are returned unchanged.
     * 
     * @param src_ Number string to obscure.
     * @return Obscured version of <code>src_</code> or an empty String if <b>null</b> is passed in.
     */
    public static String obscureNumber(String src_) {
        String obscured = "";
        if (src_ == null) {
            return obscured;
        } else if (src_.length() <= 4) {
            obscured = src_;
        } else {
            // More than four characters
            String beginning = src_.substring(0, src_.length() - 4);
            String end = src_.substring(src_.length() - 4);

            // "." in a regex does not match line terminators, so those stay visible in the masked
            // part.
            obscured = beginning.replaceAll(".", "X") + end;
        }

        return obscured;
    }

    /**
     * Tests <code>src_</code> to see if it has been obscured in the same manner as that done by the
     * <code>Formatter.obscureNumber()</code> method.
     * 
     * @param src_ String to test for obscuring.
     * @return <b>True</b> if <code>src_</code> was obscurred via <code>Formatter.obscureNumber()</code>; false
     *         otherwise.
     */
    public static boolean isObscured(String src_) {
        boolean obscured = false;
        // The empty string is already ruled out by the length check; four or fewer characters is
        // never treated as obscured.
        if ((null != src_) && !("".equals(src_)) && (src_.length() > 4)) {
            // Insure that each character prior to the last four is an 'X'
            String prefix = src_.substring(0, src_.length() - 4);
            for (int i = 0; i < prefix.length(); i++) {
                if (prefix.charAt(i) != 'X') {
                    // Any character other than X ends the check with false.
                    break;
                } else if (i == (prefix.length() - 1)) {
                    // Set only once every character in the prefix has been checked.
                    obscured = true;
                }
            }
        } else {
            obscured = false;
        }
        return obscured;
    }

    /**
     * Adds an "s" to the end of the string unless the count is one.
     * 
     * @param str The string to pluralize.
     * @param num Count which is used to trigger the addition of "s" to the passed string.
     * @return A pluralized string.
     */
    public static String plural(String str, long num) {
        // Zero and negative counts also get the "s"; a null str is returned as null.
        return ((str != null) ? ((num != 1) ? str + "s" : str) : str);
    }

    /**
     * Generates a delineation list of items in a collection.
     * 
     * @param objects Collection of objects.
     * @param separator Separation string
     * @return Delineated string.
     */
    public static String buildDelineatedList(List objects, String separator) {
        // A null list gives an empty string, as an empty one does.
        if (objects == null)
            return "";
        return buildDelineatedString(objects.toArray(), separator);
    }

    /**
     * Generates a delineation of all the Strings in an array. All Objects are converted using their toString methods.
     * 
     * @param objects List of objects that will be used to build the string. Returns "" is null or empty is passed in.
     * @param separator Separator.
     * @return String of all Objects in the input array, separated by the specified separator. Or an empty String if
     *         the input array is empty.
     */
    public static String buildDelineatedString(Object[] objects, String separator) {
        if ((objects != null) && (objects.length > 0)) {
            StringBuffer buffer = new StringBuffer();
            String prefix = "";
            for (Object element : objects) {
                if (element == null) {
                    // A null element appears as the text "null".
                    buffer.append(prefix + element);
                } else {
                    buffer.append(prefix + element.toString());
                }
                // From the second element on, the separator comes before each value, so there is
                // none at the start or end.
                prefix = separator;
            }
            return buffer.toString();
        }
        return "";
    }

    /**
     * Returns a comma delimited string of all the values (as Strings) in the input Object array.
     * 
     * @param objects An Object array. The values given for each element are returned in a String Array by calling
     *            toString() on each member of the Object array. Returns "" is null or empty is passed in. Not including
     *            any "," type of characters in the values of objects will produce the best results.
     * @return A String delimited with commas (,) (ex. one,two,three). Or empty String "" if an empty array was
     *         passed in.
     */
    public static String buildCommaDelineatedString(Object[] objects) {
        // Values that contain commas cannot be told apart from the separators.
        return buildDelineatedString(objects, ",");
    }

    /**
     * Inserts a line break into a string after every <code>lineLength</code> characters.
     * 
     * @param src Input string.
     * @param lineLength Maximum number of characters to hit before breaking a line.
     * @param lineBreak Line break delineator.
     * @return Broken-apart string.
     */
    public static String breakString(String src, int lineLength, String lineBreak) {
        // Null in, null out.
        if (src == null) {
            return src;
        }
        StringBuilder sb = new StringBuilder(src.length());
        int startPos = 0;
        // A lineLength of zero or less never moves startPos forward, so the loop never ends.
        int endPos = startPos + lineLength;
        boolean breakTheLine = false;
        while (startPos < src.length()) {
            // The break is added before every chunk except the first, so there is none at the end.
            if (breakTheLine) {
                sb.append(lineBreak);
            }
            if (endPos <= src.length()) {
                sb.append(src.substring(startPos, endPos));
            } else {
                if (startPos >= src.length()) { // silly programmer check
                    throw new DebugRuntimeException(
                            "breakString algorithm has failed. startPos is greater than src length.",
                            "src=" + src, "lineLength=" + lineLength, "lineBreak=" + lineBreak,
                            "startPos=" + startPos, "endPos=" + endPos);
                } else {
                    // The last, shorter chunk is the rest of the string.
                    sb.append(src.substring(startPos));
                }
            }
            startPos = endPos;
            endPos = startPos + lineLength;
            breakTheLine = true;
        }
        return sb.toString();
    }

    /**
     * Pads a string with a single character to the specified length.
     * 
     * @param value
     * @param fieldWidth (inclusive)
     * @param padCharacter
     * @return Padded String.
     * @Deprecated Use one of the padString() methods that takes the pad character as a char.
     */
    @Deprecated
    public static String padString(String value, int fieldWidth, String padCharacter) {

        // An empty padCharacter is allowed and then adds nothing.
        if ((padCharacter == null) || (padCharacter.length() > 1)) {
            throw new IllegalArgumentException(
                    "Cannot pad a string with a null character or one that is too long. Provided character="
                            + padCharacter);
        }
        if (value == null) {
            value = "";
        }
        StringBuffer paddedString = new StringBuffer(fieldWidth);

        // The value is not cut when it is longer than fieldWidth; that case then throws below.
        for (int i = 0; i < (fieldWidth - value.length()); i++) {

            paddedString.append(padCharacter);
        }
        paddedString.append(value);
        // A value longer than fieldWidth ends up here and throws.
        if (paddedString.length() > fieldWidth) {
            throw new DebugRuntimeException("Padding algorithm has failed.", "value=" + value, "fieldWidth="
                    + fieldWidth, "padCharacter=" + padCharacter);
        }
        return paddedString.toString();
    }

    /**
     * @param str
     * @param len
     * @return
     */
    public static String padRight(String str, int len) {
        // Pads on the right with spaces up to len.
        return padString(str, len, ' ', false);
    }
    
    /**
     * @param str
     * @param len
     * @return
     */
    public static String padLeft(String str, int len) {
        // Pads on the left with spaces up to len.
        return padString(str, len, ' ', true);
    }

    /**
     * Pad a string with a character.
     * 
     * @param str String to be padded.
     * @param n Maximum length of <code>str</code>.
     * @param c Padding character.
     * @param paddingLeft Does the padding go to the left of <code>str</code>?
     * @return The padded string or the original string, if the original is greater than <code>n</code> or
     *         <code>n</code> is less than one.
     */
    public static String padString(String str, int n, char c, boolean paddingLeft) {
        // A null str throws here.
        StringBuilder buff = new StringBuilder(str);
        int strLength = buff.length();
        if ((n > 0) && (n > strLength)) {
            int offset = 0;
            // Inserting at offset 0 and appending only repeat c, so the order does not matter. The
            // condition adds exactly n - strLength characters.
            for (int i = 0; i <= n; i++) {
                if (paddingLeft) {
                    if (i < (n - strLength)) {
                        buff.insert(offset, c);
                    }
                } else {
                    // i ranges from strLength+1 to n, which is n - strLength appends.
                    if (i > strLength) {
                        buff.append(c);
                    }
                }
            }
        }
        return buff.toString();
    }

    /**
     * Removes all leading '\' or '/' character(s) from the input String.
     * 
     * @param src The input String.
     * @return A new String devoid of any leading '\' or '/' characters. Or <code>src</code> if <code>src</code> is null
     */
    public static String removeLeadingSlashes(String src) {
        if (src == null) {
            return src;
        }
        // Removes every leading slash or backslash, so "//a" becomes "a".
        return src.replaceFirst("^[\\/\\\\]+", "");
    }

    /**
     * Removes all trailing '\' or '/' character(s) from the input String.
     * 
     * @param src The input String.
     * @return A new String devoid of any trailing '\' or '/' characters. or <code>src</code> if <code>src</code> is null
     */
    public static String removeTrailingSlashes(String src) {
        if (src == null) {
            return src;
        }
        // Removes every trailing slash or backslash.
        return src.replaceFirst("[\\/\\\\]+$", "");
    }

    /**
     * Substitute single backward slashes (ASCII 92) with forward slashes (ASCII 47 ).
     * 
     * @param src The String to parse.
     * @return <code>src</code> with substitutions for all backward slashes or <code>src</code> if <code>src</code> is
     *         null.
     */
    public static String translateBackslashesToForwardSlashes(String src) {
        if (src == null) {
            return src;
        }
        // The regex "\\\\" matches one backslash.
        src = src.replaceAll("\\\\", "/");
        return src;
    }

    /**
     * Substitute single escaped-spaces (back slash + space) with a space.
     * 
     * @param src Source String for translation.
     * @return Source string with single-escaped spaces replaced with spaces, or, if <code>src</code> is null, null.
     */
    public static String pruneSpaceEscapes(String src) {
        if (src == null) {
            return src;
        }
        // Only a backslash directly followed by a space is changed.
        src = src.replaceAll("\\\\ ", " ");
        return src;
    }

    /**
     * Escape all spaces in the String (ASCII 32) with a backward slash (ASCII 92).
     * 
     * @param src Source String.
     * @return Source string of which every space has been escaped or, if <code>src</code> is null, null.
     */
    public static String escapeSpaces(String src) {
        if (src == null) {
            return src;
        }
        // The replacement "\\\\ " inserts a single backslash before each space.
        src = src.replaceAll(" ", "\\\\ ");
        return src;
    }

    /**
     * Slices characters from the string. If the index of the slice is positive it will return beginning characters and
     * from the rear if it is negative. Ex slice("String", 3) is "Str" and slice("String", -3) is "ing"
     * 
     * @param src String to slice.
     * @param length The index number/length of the slice.
     * @return slice(length = positive int) = returned characters from beginning of string and index = negative int
     *         returns characters from end of string.
     */
    public static String slice(String src, int length) {

        // Whatever LangUtils.hasValue rejects is returned unchanged.
        if (!LangUtils.hasValue(src)) {
            return src;
        }

        // A positive length of at least the string's size returns it whole.
        if (src.length() <= length) {
            return src;
        }

        if (length >= 0) {
            // slice from beginning of string
            return src.substring(0, length);
        }

        // A negative length whose size is more than the string's length makes substring throw.
        return src.substring(src.length() + length);
    }

    private static class Formats {
        /**
         * One pair of DecimalFormats per thread, because DecimalFormat keeps mutable state.
         */
        private static ThreadLocal<Formats> FORMATS = new ThreadLocal<Formats>() {
            @Override
            protected Formats initialValue() {
                return new Formats();
            }
        };

        public static DecimalFormat getSizeDecimalFormat(boolean morePrecision) {
            return morePrecision ? FORMATS.get().sizePreciseDecimalFormat : FORMATS.get().sizeDecimalFormat;
        }

        private final DecimalFormat sizeDecimalFormat = new DecimalFormat("0.0");
        private final DecimalFormat sizePreciseDecimalFormat = new DecimalFormat("0.00");
    }
}
