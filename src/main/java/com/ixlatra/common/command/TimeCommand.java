package com.ixlatra.common.command;

import com.renrilin.utils.Time;

import java.util.Date;
import java.util.regex.Pattern;

/**
 * Shows the clock, resets it, shifts it by a relative offset, or sets it to an absolute date. All
 * of this goes through Time, not the system clock.
 */
public class TimeCommand extends ACommonCommand {

    private static final String dateTimeFormat = "yyyy/MM/dd HH:mm";

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        if (args.length == 0) {
            result.setResult("Time: " + Time.getCurrentTimeString(dateTimeFormat));
            return;
        }

        String first = args[0];
        if (first.equalsIgnoreCase("show")) {
            result.setResult("Time: " + Time.getCurrentTimeString(dateTimeFormat));
            return;
        }

        // Both "reset" and "now" clear any offset or absolute time. No result text is set.
        if (first.equalsIgnoreCase("reset") || first.equalsIgnoreCase("now")) {
            Time.resetNow();
            return;
        }

        TimeValue v = new TimeValue(args);
        // A zero offset such as "+0 day" is treated as not understood, because 0 means no offset.
        if (v.millis != 0) {
            Time.setOffset(v.millis);
            result.setResult("Time offset set.  Time is now: " + Time.getCurrentTimeString(dateTimeFormat));
        } else if (v.date != null) {
            Time.setNow(v.date);
            result.setResult("Absolute time set.  Time is now: " + Time.getCurrentTimeString(dateTimeFormat));
        } else {
            result.setResult("Command not understood \n" + "Time: " + Time.getCurrentTimeString(dateTimeFormat));
        }
    }

    public static void main(final String[] args) throws Exception {
        // These asserts only run with -ea. The pattern accepts "2222-22-22" even though the month
        // is out of range.
        assert new TimeValue("2222-22-22").date != null;
        assert new TimeValue("2222-22-22", "22:22").date != null;
        assert new TimeValue("-1", "hour").millis == -3600000L;
        assert new TimeValue("+1", "min").millis == 60000L;
        // With 7 days the real product is 604800000. 86400007 is not 7 × 86400000, so this assert
        // fails when assertions are enabled.
        assert new TimeValue("7", "days").millis == 86400007L;
    }

    // Parses either an absolute date (with optional time) or a relative offset such as "+2 days"
    static class TimeValue {
        private static final String dateFormat = "yyyy/MM/dd";
        private static final String dateTimeFormat = "yyyy/MM/dd HH:mm";

        /**
         * Dashes and slashes are both accepted, and dashes are rewritten to slashes before
         * parsing.
         */
        private static final Pattern datePattern = Pattern.compile("\\d{4}[/-]\\d{2}[/-]\\d{2}");
        private static final Pattern offsetPattern = Pattern
                .compile("^([+-]?\\d+)\\s+(i?year|years|month|months|week|weeks|day|days|hour|hours|hr|min|minute|minutes)");

        String format = dateFormat;
        long millis = 0;
        Date date = null;

        TimeValue(final String... args) throws Exception {
            if (datePattern.matcher(args[0]).matches()) {
                // A second argument is appended as the time, and the time format is used with it.
                String newTime = args[0].replaceAll("-", "/");
                if (args.length > 1) {
                    newTime += " " + args[1];
                    format = dateTimeFormat;
                }
                date = Time.parseDateFromString(format, newTime);
            } else {
                if (args.length > 1) {
                    String offset = args[0] + " " + args[1];
                    if (offsetPattern.matcher(offset).matches()) {
                        // Integer.valueOf accepts a leading "-", but the "+" is stripped first.
                        // For example, "-2" and "hours" give -7200000.
                        int num = Integer.valueOf(args[0].replace("+", ""));
                        String scale = args[1].toLowerCase();
                        if (scale.startsWith("year")) {
                            // Fixed lengths are used: a year is 365 days and a month is 30 days.
                            // The multiplication is done in long, so large counts do not overflow
                            // int.
                            millis = 31536000000L * num;
                        } else if (scale.startsWith("mo")) {
                            millis = 2592000000L * num;
                        } else if (scale.startsWith("w")) {
                            millis = 604800000L * num;
                        } else if (scale.startsWith("day")) {
                            millis = 86400000L * num;
                        } else if (scale.startsWith("h")) {
                            millis = 3600000L * num;
                        } else if (scale.startsWith("min")) {
                            millis = 60000L * num;
                        }
                    }
                }
            }
        }
    }
}
