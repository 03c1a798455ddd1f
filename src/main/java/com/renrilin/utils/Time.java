package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Facade around JAVA DateFormat class that is home to most of the Time utility methods.
 */
public class Time {

    private static final Logger log = LoggerFactory.getLogger(Time.class);

    // Pattern for ISO_8601 dates
    public static final String FORMAT_ISO_8601_DATE = "yyyy-MM-dd";
    public static final String FORMAT_ISO_8601_DATETIME = FORMAT_ISO_8601_DATE + " HH:mm";
    public static final String FORMAT_ISO_8601_LONG = FORMAT_ISO_8601_DATETIME + ":ss:SSS";

    // 'T' between date and time
    public static final String FORMAT_ISO_8601_ONE_FIELD_SHORT = FORMAT_ISO_8601_DATE + "'T'HH:mm:ss";
    public static final String FORMAT_ISO_8601_ONE_FIELD = FORMAT_ISO_8601_ONE_FIELD_SHORT + ":SSS";

    // 'T' between date and time, ':' before milliseconds and a time zone suffix
    public static final String FORMAT_ISO_8601_ONE_FIELD_W_TZ = FORMAT_ISO_8601_ONE_FIELD + "Z";

    public static final long SECOND = 1000; // in milliseconds
    public static final long MINUTE = 60 * SECOND; // in milliseconds
    public static final long HOUR = 60 * MINUTE; // in milliseconds
    public static final long DAY = 24 * HOUR; // in milliseconds
    public static final long WEEK = 7 * DAY; // in milliseconds
    public static final long YEAR = 365 * DAY; // in milliseconds

	/**
     * A simple pool implementation of SimpleDateFormat objects. SimpleDateFormat is not thread-safe so this is a way of
     * having a few available to different Threads.
     */
    private final Stack<SimpleDateFormat> sdfPool = new Stack<SimpleDateFormat>();
    private int maxPoolSize = 10;

    // for the pooling
    private static final Time self;
    private static final TimeZone defaultTz;
    static {

        // self is created before defaultTz is assigned. The constructor only fills the pool, so it
        // does not depend on defaultTz.
        self = new Time();
        // Captured once at class load. Later changes to the JVM default zone are not seen by the
        // formatting methods.
        defaultTz = TimeZone.getDefault();
    }


    public static void setMaxPoolSize(int size) {

        if (size < 1) {
            // A size below 1 is rejected before the pool is touched, so the current size and
            // contents stay as they are.
            throw new RuntimeException("Time SDF pool must be at least 1!");
        }
        self.setPoolSize(size);
    }

    private void setPoolSize(int size) {

        synchronized (sdfPool) {

            maxPoolSize = size;
            // Runs under the same sdfPool monitor that reinitializePool takes again. Java monitors
            // are reentrant, so the nested lock does not deadlock. Instances on loan when this
            // runs are pushed back later only if there is room under the new size.
            this.reinitializePool();
        }
    }

    public static void reinitializePool() {

        synchronized (self.sdfPool) {

            // Clears before refilling, so afterwards the pool holds exactly maxPoolSize new
            // instances.
            self.sdfPool.clear();
            self.init();
        }
    }

    private Time() {

        init();
    }

    private void init() {
        synchronized (sdfPool) {
            for (int i = 0; i < maxPoolSize; i++) {
                sdfPool.push(new SimpleDateFormat());
            }
        }
    }

    /**
     * Using current time finds a delay that would put you at the next period. For example, if you wanted to perform a
     * task every 6 hours and current ticks was such that it was 8am then you would sleep 4 hours so you would wake up
     * at noon.
     */
    public static long calculateDelay(long frequency) {

        return calculateDelay(frequency, Calendar.getInstance().getTime());
    }

    /**
     * Using the passed date finds a delay that would put you at the next period. For example, if you wanted to perform
     * a task every 6 hours and the passed date was such that it was 8am then you would sleep 4 hours so you would wake
     * up at noon.
     */
    public static long calculateDelay(long frequency, Date d) {

        Calendar c = Calendar.getInstance();
        c.setTime(d);

        // Built from the local wall-clock fields of the default-zone Calendar, not from epoch
        // millis. The int products stay in range: the largest, 23 * 3,600,000, is 82,800,000.
        long ticksToday = c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + c.get(Calendar.MINUTE) * 60 * 1000
                + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND);

        // Worked example: frequency 6h (21,600,000) at 08:00 gives ticksToday 28,800,000,
        // remainder 7,200,000, so the delay is 14,400,000 (4h) and the wake-up is at noon. Exactly
        // on a boundary the delay is a full frequency, never 0. A frequency of 0 throws
        // ArithmeticException from the long remainder.
        return frequency - (ticksToday) % frequency;
    }

    /**
     * Get a formatted date string for the current time.
     */
    public static String getCurrentTimeString(String format) {
        return getTimeString(getNow(), format);
    }

    /**
     * Format the passed date with the passed format.
     */
    public static String getTimeString(Date date, String format) {
        return getTimeString(date, format, defaultTz);
    }

    public static String getTimeString(Date date, String format, TimeZone timeZone) {

        String timeString = null;

        // The borrowed instance is shared state. The zone and pattern set below must be reset or
        // overwritten before it goes back to the pool. If the pool is empty, a fresh instance is
        // created.
        SimpleDateFormat sdf = getSdfInstance();

        if (timeZone == null) {
            timeZone = defaultTz;
        }

        sdf.setTimeZone(timeZone);

        sdf.applyPattern(format);
        timeString = sdf.format(date).toString();

        // set it back for the next round
        sdf.setTimeZone(defaultTz);
        returnSdf(sdf);

        return timeString;
    }

    public static String getTimeString(long timestamp) {
        return (timestamp > 0) ? getTimeString(new Date(timestamp)) : ("" + timestamp);
    }

    /**
     * Convert a {@link Date} to the default formatted string. Typically used in logging the time of an event. Your
     * might see something like:
     * 
     * <pre>
     *  2008-02-11T14:38:13:522
     * </pre>
     */
    public static String getTimeString(Date date) {
        return getTimeString(date, FORMAT_ISO_8601_ONE_FIELD);
    }



    /**
     * Convert a date {@link Date} from a string of the format FORMAT_ISO_8601_ONE_FIELD
     * {@link #FORMAT_ISO_8601_ONE_FIELD}
     * 
     * @param dateAsString String representation of the date in question
     * @return The {@link Date} object represented by string
     * @throws ParseException
     */
    public static Date parseDateFromString(String dateAsString) throws ParseException {
        return parseDateFromString(FORMAT_ISO_8601_ONE_FIELD, dateAsString);
    }

    /**
     * Convert a date {@link Date} from a string of the format provided
     * 
     * @param format The format of the date string to parse
     * @param dateAsString String representation of the date in question
     * @return The {@link Date} object represented by string
     * @throws ParseException
     */
    public static Date parseDateFromString(String format, String dateAsString) throws ParseException {

        Date date = null;

        SimpleDateFormat sdf = getSdfInstance();
        sdf.applyPattern(format);
        date = sdf.parse(dateAsString);

        returnSdf(sdf);
        return date;
    }

    /**
     * Get the date representing the start of yesterday (today at 00:00:00.000 minus one day).
     */
    public static Date getYesterday() {

        Calendar cal = Calendar.getInstance();
        cal.setTime(getToday());
        cal.add(Calendar.DAY_OF_MONTH, -1);

        return cal.getTime();
    }

    /**
     * Get the date representing the start of tomorrow (today at 00:00:00.000 plus one day).
     */
    public static Date getTomorrow() {

        Calendar cal = Calendar.getInstance();
        cal.setTime(getToday());
        cal.add(Calendar.DAY_OF_MONTH, 1);

        return cal.getTime();
    }

    /**
     * Sets the future occurrence of this date, relative to the second date passed in. This should cover for weird edge
     * cases where time of day transfers us over to a new day - the resultant time will always be after the second date
     * and also after the current timeOfDay
     */
    public static Date getFutureDate(String timeOfDay, Date otherDate) throws ParseException {
        Date futureDate = getTodayAtTimeOfDay(timeOfDay);

        if (otherDate.after(futureDate)) {
            // getLengthInDays counts both end days. For example, futureDate today at 09:00 and
            // otherDate tomorrow at 10:00 give 2, so two whole days are added. A time that is
            // already after otherDate is returned unchanged.
            futureDate.setTime(futureDate.getTime() + (DAY * getLengthInDays(futureDate.getTime(), otherDate.getTime())));
        }

        return futureDate;
    }


    /**
     * Get a date for today at the specified time
     */
    public static Date getTodayAtTimeOfDay(String timeOfDay) throws ParseException {
        // timeOfDay is pasted into the pattern itself. Digits, spaces and ':' pass through the
        // formatter as literals, so "09:30" becomes today's date plus 09:30. Any letters in it
        // would be read as pattern letters. The result is then parsed as "yyyy-MM-dd HH:mm", so
        // timeOfDay must be HH:mm.
        return parseDateFromString(FORMAT_ISO_8601_DATETIME, getCurrentTimeString(FORMAT_ISO_8601_DATE + " "
                + timeOfDay.trim()));
    }


    /**
     * Get a date that is at specified time on the date that's given
     */
    public static Date getDateAtTimeOfDay(String timeOfDay, Date date) throws ParseException {
        // Same technique as getTodayAtTimeOfDay, but the date part comes from the passed date in
        // the default zone.
        return parseDateFromString(FORMAT_ISO_8601_DATETIME, getTimeString(date, FORMAT_ISO_8601_DATE + " "
                + timeOfDay.trim()));
    }


    /**
     * Get a date representing now.
     */
    public static Date getNow() {
        return new Date(getNowInMillis());
    }

    /**
     * Get a long representing a date/time to be considered now
     */
    public static long getNowInMillis() {
        long now = System.currentTimeMillis();

        // Test overrides apply only outside production. In production this is always the real
        // clock. A non-zero offset takes precedence over a fixed "now".
        if (!SystemProperties.isPrdEnv()) {
            long offset = SystemProperties.getOptionalLong("c42.system.time.offset", 0);
            if (offset != 0) {
                now = System.currentTimeMillis() + offset;
            }
            else {
                String nowValue = SystemProperties.getOptional("c42.system.now");
                // ignore a value that is just the property name itself
                boolean noChange = nowValue == null || "c42.system.now".equals(nowValue);

                if (LangUtils.hasValue(nowValue) && !noChange) {
                    try {
                        // A local instance rather than a pooled one. The text must match
                        // FORMAT_ISO_8601_LONG, e.g. "2012-03-27 14:05:09:123". If it does not
                        // parse, the real clock is used and a warning is logged.
                        SimpleDateFormat sdf = new SimpleDateFormat(Time.FORMAT_ISO_8601_LONG);
                        Date nowDate = sdf.parse(nowValue);
                        now = nowDate.getTime();
                    }
                    catch (ParseException e) {
                        log.warn("Invalid date/time format for NOW; format={}, now={}", Time.FORMAT_ISO_8601_LONG,
                                nowValue);
                    }
                }
            }
        }

        return now;
    }


    public static void setOffset(long millis) {
        if (!SystemProperties.isPrdEnv()) {
            // The offset and the fixed "now" are mutually exclusive, so both properties are
            // cleared before one is set. Passing 0 therefore only clears them.
            resetNow(); // only one or the other can be used
            if (millis != 0) {
                System.setProperty("c42.system.time.offset", String.valueOf(millis));
                log.info("CURRENT TIME offset is now {} {}", (millis < 0) ? "negative" : "positive",
                        getElapsedTimeString(Math.abs(millis)));
            }
        }
    }

    public static void setOffset(Date newDate) {
        // A null date gives 0, which just clears any override. Otherwise the offset is measured
        // against the real clock at call time.
        setOffset((newDate == null) ? 0 : newDate.getTime() - System.currentTimeMillis());
    }


    /**
     * Set current time for testing. Ignored in the production environment.
     * 
     * @param now
     */
    public static long setNow(Date now) {
        if (!SystemProperties.isPrdEnv()) {
            resetNow(); // clear existing offset

            if (now != null) {
                System.setProperty("c42.system.now", new SimpleDateFormat(FORMAT_ISO_8601_LONG).format(now));
                log.info("CURRENT TIME changed to {}", now);
            }
            else {
                log.info("CURRENT TIME changed to NOW");
            }
        }

        // Returns the effective current time. In production no property is written and this is the
        // real clock.
        return getNowInMillis();
    }


    public static Date setNowWithOffset(long offset) {
        if (!SystemProperties.isPrdEnv()) {
            resetNow(); // clear existing offset

            // resetNow ran first, so getNowInMillis here is the real clock. The result is stored
            // as a fixed "now", not as a running offset, so it does not advance.
            Date newDate = new Date(getNowInMillis() + offset);
            String formattedTime = new SimpleDateFormat(FORMAT_ISO_8601_LONG).format(newDate);

            System.setProperty("c42.system.now", formattedTime);
            log.info("CURRENT TIME changed to {}", formattedTime);
            return newDate;
        }

        return null;
    }


    public static long setNow() {
        return setNow(new Date());
    }

    public static boolean isNow() {
        // Reads the properties directly, regardless of the production check in getNowInMillis.
        return SystemProperties.getOptional("c42.system.time.offset") == null
                && SystemProperties.getOptional("c42.system.now") == null;
    }

    public static void resetNow() {
        System.clearProperty("c42.system.time.offset");
        System.clearProperty("c42.system.now");
    }

    /**
     * Get a date with a time component of 00:00:00.000 that is representative of today.
     */
    public static Date getToday() {
        // Uses new Date(), so the test overrides from getNowInMillis do not affect this or
        // anything built on it (yesterday, tomorrow, current year).
        return getDatePart(new Date());
    }

    /**
     * returns the year for today
     * 
     * @return the year for today as returned from Calendar
     */
    public static int getCurrentYear() {
        return getYear(getToday());
    }

    /**
     * Get the last millisecond before today, i.e. 23:59:59.999 of yesterday.
     */
    public static Date getTodayExclusive() {
        // Start of today, made non-inclusive: 00:00:00.000 minus 1 ms.
        return getDatePart(new Date(), true, false, null);
    }

    /**
     * Subtracts 1 days from the start date. If the start date is 2006-07-17 00:00:00.000, the new start date would be:
     * 2006-07-16 00:00:00.000
     */
    public static Timestamp getInclusiveStartDate(Timestamp startDate) {

        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(startDate);

        tmpCal.add(Calendar.DAY_OF_MONTH, -1);
        return new Timestamp(tmpCal.getTime().getTime());
    }

    /**
     * Adds 1 days to the end date. If the end date is 2006-07-22 23:59:59.999, then the new end date would be
     * 2006-07-23 23:59:59.999
     */
    public static Timestamp getInclusiveEndDate(Timestamp endDate) {

        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTime(endDate);

        tmpCal.add(Calendar.DAY_OF_MONTH, 1);
        return new Timestamp(tmpCal.getTime().getTime());
    }

    /**
     * Insert 00:00:00.000 on the passed date.
     */
    public static Date getDatePart(Date date) {
        return getDatePart(date, true, true, null);
    }

    /**
     * Insert 00:00:00.000 on the passed date.
     */
    public static Date getDatePart(Date date, TimeZone timeZone) {
        return getDatePart(date, true, true, timeZone);
    }

    /**
     * Get a Date for the beginning of the passed Date: 00:00:00.000 if inclusive, otherwise one millisecond earlier.
     */
    public static Date getStartOfDayDatePart(Date date, boolean inclusive) {
        return getDatePart(date, true, inclusive, null);
    }

    /**
     * Get a Date for the beginning of the passed Date: 00:00:00.000 if inclusive, otherwise one millisecond earlier.
     */
    public static Date getStartOfDayDatePart(Date date, boolean inclusive, TimeZone timeZone) {
        return getDatePart(date, true, inclusive, timeZone);
    }

    /**
     * Get a Date for the end of the passed Date: 23:59:59.999 if inclusive, otherwise 00:00:00.000 of the next day.
     */
    public static Date getEndOfDayDatePart(Date date, boolean inclusive) {
        return getDatePart(date, false, inclusive, null);
    }

    /**
     * Get a Date for the end of the passed Date: 23:59:59.999 if inclusive, otherwise 00:00:00.000 of the next day.
     */
    public static Date getEndOfDayDatePart(Date date, boolean inclusive, TimeZone timeZone) {
        return getDatePart(date, false, inclusive, timeZone);
    }

    /**
     * Calculate the lengthInDays between two timestamps. Dates are in the same TZ.
     * 
     * @param startTS beginning timestamp
     * @param endTS ending timestamp
     * @return the lengthInDays between the two timestamps on the day level, just like any other date.
     */
    public static int getLengthInDays(long startTS, long endTS) {
        GregorianCalendar gCal = new GregorianCalendar();
        gCal.setTimeInMillis(endTS);
        int endDay = gCal.get(GregorianCalendar.DAY_OF_YEAR);
        gCal.setTimeInMillis(startTS);
        int startDay = gCal.get(GregorianCalendar.DAY_OF_YEAR);
        if (endDay < startDay) {
            // Wraps across a year boundary using the leap status of the start year, since gCal was
            // last set to startTS. Example: start Dec 31 (day 365) and end Jan 1 (day 1) give 1 +
            // 365 = 366, and the result is 2.
            endDay += 365 + ((gCal.isLeapYear(gCal.get(GregorianCalendar.YEAR))) ? 1 : 0);
        }
        // Inclusive count: two timestamps on the same day give 1, and consecutive days give 2.
        // Only DAY_OF_YEAR is compared, so spans longer than a year are not counted in full.
        return (endDay - startDay + 1);
    }


    /**
     * Finds the first Sunday of the week, in server locale, given a services date. Same as calling getFirstOfTheWeek
     * without eliminating days in the Past.
     * 
     * @param date Current display date, saved in session and may or not be today.
     * @see getFirstOfTheWeek
     */
    public static Date getFirstOfTheWeek(Date date) {
        return getFirstOfTheWeek(date, false);
    }

    /**
     * Finds the first Sunday of the week, in server locale, given a services date where we can eliminate the days in the
     * past. If the adjustment causes the first of this week to fall in the past then we set the date to the current
     * date.
     * 
     * @param currentDisplayDate Current display date, saved in session and may or not be today.
     * @param eliminateThePast True if you want only this week and therefore if the first of the week is in fact in the
     *            past set it to now
     */
    public static Date getFirstOfTheWeek(Date currentDisplayDate, boolean eliminateThePast) {

        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);

        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so this always moves back to Sunday.
        // Wednesday (4) gives -3. The time of day is kept.
        int offset = 1 - displayCalendar.get(Calendar.DAY_OF_WEEK);

        displayCalendar.add(Calendar.DAY_OF_WEEK, offset);

        Calendar currentCal = Calendar.getInstance();
        // Compared with the real clock, not getNow. If true, the result becomes the current moment
        // including its time of day.
        if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
            displayCalendar.setTime(currentCal.getTime());
        }
        return (displayCalendar.getTime());
    }

    /**
     * Finds the first day of the month for the passed date.
     * 
     * @param date The date on which the month will be calculated.
     * @see getFirstOfTheWeek
     */
    public static Date getFirstOfTheMonth(Date date) {
        return getFirstOfTheMonth(date, false);
    }

    /**
     * Finds the first day of the month for the passed date.
     * 
     * @param currentDisplayDate The date on which the month will be calculated.
     * @param eliminateThePast If true, don't return anything before today &rsquo;s date.
     */
    public static Date getFirstOfTheMonth(Date currentDisplayDate, boolean eliminateThePast) {

        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);

        // Moves back to day 1 of the month, keeping the time of day.
        int offset = 1 - displayCalendar.get(Calendar.DAY_OF_MONTH);

        displayCalendar.add(Calendar.DAY_OF_MONTH, offset);

        Calendar currentCal = Calendar.getInstance();
        if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
            displayCalendar.setTime(currentCal.getTime());
        }
        return (displayCalendar.getTime());
    }

    /**
     * Finds the first day of the year for the passed date.
     * 
     * @param date The date on which the year will be calculated.
     * @see getFirstOfTheWeek
     */
    public static Date getFirstOfTheYear(Date date) {
        return getFirstOfTheYear(date, false);
    }

    /**
     * Finds the first day of the year for the passed date.
     * 
     * @param currentDisplayDate The date on which the year will be calculated.
     * @param eliminateThePast If true, don't return anything before today &rsquo;s date.
     */
    public static Date getFirstOfTheYear(Date currentDisplayDate, boolean eliminateThePast) {

        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);

        // Moves back to January 1, keeping the time of day.
        int offset = 1 - displayCalendar.get(Calendar.DAY_OF_YEAR);

        displayCalendar.add(Calendar.DAY_OF_YEAR, offset);

        Calendar currentCal = Calendar.getInstance();
        if (eliminateThePast && displayCalendar.getTime().compareTo(currentCal.getTime()) < 0) {
            displayCalendar.setTime(currentCal.getTime());
        }
        return (displayCalendar.getTime());
    }

    /**
     * Get the last day of the passed month.
     */
    public static Date getLastOfTheMonth(Date currentDisplayDate) {

        Calendar displayCalendar = Calendar.getInstance();
        displayCalendar.setTime(currentDisplayDate);

        int dayOfMonth = displayCalendar.get(Calendar.DAY_OF_MONTH);
        int daysInMonth = displayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Lands on the last day of the month and keeps the time of day. For example, Feb 10 in a
        // leap year moves 19 days to Feb 29.
        displayCalendar.add(Calendar.DAY_OF_MONTH, daysInMonth - dayOfMonth);

        return displayCalendar.getTime();
    }

    /*
     * Strips the time from the passed date (in the passed time zone, if any) and then moves it to the start or end of
     * that day, optionally one millisecond outside of it. Keeps Timestamp inputs as Timestamp.
     */
    private static Date getDatePart(Date date, boolean startOfDay, boolean inclusive, java.util.TimeZone timeZone) {

        // Year, month and day are read in the given zone, or in the default zone when it is null.
        Calendar cal = (timeZone != null) ? Calendar.getInstance(timeZone) : Calendar.getInstance();
        cal.setTime(date);
        Calendar dateOnly = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
                .get(Calendar.DAY_OF_MONTH));
        if (timeZone != null) {
            dateOnly.setTimeZone(timeZone);
        }

        if (startOfDay) {
            if (!inclusive) {
                // Moving 1 ms before midnight gives 23:59:59.999 of the previous day.
                dateOnly.add(Calendar.MILLISECOND, -1);
            }
        }
        else {
            if (inclusive) {
                dateOnly.add(Calendar.DAY_OF_MONTH, 1);
                // Next midnight minus 1 ms is 23:59:59.999 of the same day.
                dateOnly.add(Calendar.MILLISECOND, -1);
            }
            else {
                dateOnly.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        // A Timestamp input yields a Timestamp, so callers comparing or binding Timestamps keep
        // that type.
        return ((date instanceof Timestamp) ? new Timestamp(dateOnly.getTimeInMillis()) : new Date(dateOnly
                .getTimeInMillis()));
    }

    public static Date getLatest(Date date1, Date date2, boolean nullsAreBefore) {

        if (date1 == null && date2 == null) {
            return null;
        }
        if (date1 == null) {
            // With nullsAreBefore false, a null counts as later than any date, so null is
            // returned.
            return (nullsAreBefore ? date2 : null);
        }
        if (date2 == null) {
            return (nullsAreBefore ? date1 : null);
        }

        return (date1.after(date2) ? date1 : date2);
    }

    /**
     * Given two dates, return true if they're on the same date ignoring the time.
     */
    public static boolean isSameDay(Date d1, Date d2) {
        return getDatePart(d1).equals(getDatePart(d2));
    }

    public static boolean isLastDayOfMonth(Date d1) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Given a particular date get a date for the passed dayOfWeek value (i.e., Calendar.MONDAY, Calendar.TUESDAY, etc.)
     * which is in the same week (first to last day) as the passed date. The time of day is kept.
     * 
     * For example if the value of date was October 18 and the dayOfWeekValue was Calendar.Monday the date this would
     * return would be October 15.
     * 
     * @param date the date
     * @param dayOfWeekValue the day of the week integer value
     */
    public static Date getDayOfWeekDate(Date date, int dayOfWeekValue) {

        return getDayOfWeekDate(date, dayOfWeekValue, false);
    }

    public static Date getPreviousDayOfWeekDate(Date date, int dayOfWeekValue) {

        return getDayOfWeekDate(date, dayOfWeekValue, true);
    }

    private static Date getDayOfWeekDate(Date date, int dayOfWeekValue, boolean previous) {

        Calendar cal = Calendar.getInstance();

        cal.setTime(date);

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // diff lies between -6 and 6 and stays within the same Sunday-to-Saturday week. Thursday
        // (5) to Monday (2) gives -3.
        int diff = -(dayOfWeek - dayOfWeekValue);

        // For the previous variant, a target later in the week is moved back a week instead.
        // Thursday to Saturday gives 2, which becomes -5. The same weekday gives 0, i.e. the date
        // itself.
        cal.add(Calendar.DAY_OF_MONTH, (previous && (diff > 0) ? (diff - 7) : diff));

        return cal.getTime();
    }

    /**
     * Given a date return a new date that is the result of adding the passed number of months to the date.
     */
    public static Date addMonth(Date date, int amount) {
        return add(date, Calendar.MONTH, amount);
    }

    public static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }

    public static Date set(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(field, amount);
        return cal.getTime();
    }

    public static int getYear(Date date) {
        return getCalendarField(date, Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        return getCalendarField(date, Calendar.MONTH);
    }

    public static int getDayOfMonth(Date date) {
        return getCalendarField(date, Calendar.DAY_OF_MONTH);
    }

    /**
     * Get the day of the week; Starting with 1 = Sunday and going to 7 = Saturday.
     * 
     * @return the day of week; uses Calendar.DAY_OF_WEEK values
     */
    public static int getDayOfWeek(Date date) {
        return getCalendarField(date, Calendar.DAY_OF_WEEK);
    }

    public static int getHour(Date date) {
        return getCalendarField(date, Calendar.HOUR);
    }

    public static int getHourOfDay(Date date) {
        return getCalendarField(date, Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        return getCalendarField(date, Calendar.MINUTE);
    }

    public static int getAmPm(Date date) {
        return getCalendarField(date, Calendar.AM_PM);
    }

    /**
     * Get the designated field from the date with this calendar.
     * 
     * @param field i.e. Calendar.YEAR
     * @return -1 if the date is null, otherwise the value of the field
     */
    public static int getCalendarField(Date date, int field) {
        if (date == null) {
            return -1;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Fields are read in the default zone and locale. getHour is 0-11, while getHourOfDay is
        // 0-23.
        return cal.get(field);
    }

    /**
     * Get a string representing the date range between the passed dates in the format <startDateString> - <endDateString>.
     * If both dates are on the same day the end date is formatted with the time only format pattern, otherwise it is
     * formatted with the date format pattern.
     * 
     * @param startDate Start date
     * @param endDate End date
     * @param defaultDateFormat String to apply to the date for formatting
     * @param timeOnlyFormat String to apply to the endDate if same day
     * @return the String representing the start and end date
     */
    public static String getDateRangeString(Date startDate, Date endDate, String defaultDateFormat, String timeOnlyFormat) {
        if (startDate == null) {
            return null;
        }

        String dateString = Time.getTimeString(startDate, defaultDateFormat);
        if (endDate != null) {
            // "Same day" is judged in the default zone, whatever zone the formats assume.
            if (Time.getDatePart(startDate).equals(Time.getDatePart(endDate))) {
                dateString += " - " + Time.getTimeString(endDate, timeOnlyFormat);
            }
            else {
                dateString += " - " + Time.getTimeString(endDate, defaultDateFormat);
            }
        }
        return dateString;
    }

    /**
     * Get a string representation for the passed elapsed number of milliseconds. For example: "1.4 days". If you are
     * doing something with it other than displaying it on an interface (maybe logging it) you probably want to
     * use the {@link #getLoggingElapsedTimeShortString(long)} or
     * {@link #getLoggingElapsedTimeLongString(long)} method.
     * 
     * @param date a time reference
     * @return String representation
     */
    public static String getElapsedTimeString(Date date) {

        return getElapsedTimeString(date, false);
    }

    public static String getElapsedTimeString(Date date, boolean round) {

        if (date == null) {
            return null;
        }

        return getElapsedTimeString(Math.abs(getNowInMillis() - date.getTime()), round);
    }

    /**
     * Get a string representation for the passed elapsed number of milliseconds. For example: "1.4 days". If you are
     * doing something with it other than displaying it on an interface (maybe logging it) you probably want to
     * use the {@link #getLoggingElapsedTimeShortString(long)} or
     * {@link #getLoggingElapsedTimeLongString(long)} method.
     * 
     * @param timestamp an elapsed time to work with in milliseconds
     * @return String representation
     */
    public static String getElapsedTimeString(long timestamp) {

        return getElapsedTimeString(timestamp, false);
    }

    public static String getElapsedTimeString(long timestamp, boolean round) {
        return getElapsedTimeString(timestamp, round, new Properties());
    }

    public static String getElapsedTimeString(long timestamp, boolean round, Properties labels) {
        String number; // the numeric part of the label
        String label; // the non-numeric part of the label
        DecimalFormat df = new DecimalFormat("###,##0.#");

        // Thresholds are tested in order: minutes under 60, hours under 24, days under 90, then
        // months under 360 days, then years. 90 minutes gives "1.5 hours". 100 days gives "3.3
        // months".
        if (getElapsedTimeValue(timestamp, Time.MINUTE, round) < 1) {
            String result = labels.getProperty(Time.DurationLabelProperty.LESS_THAN_ONE_MINUTE,
                    "less than a minute");
            return result;
        }
        else if (getElapsedTimeValue(timestamp, Time.MINUTE, round) < 60) {
            double measurement = getElapsedTimeValue(timestamp, Time.MINUTE, round);
            // The integer formatter drops the fraction. Only an exact "1" selects the singular
            // label, so "1.5" takes the plural.
            number = NumberFormat.getIntegerInstance().format(measurement);
            if (number.equals("1")) {
                label = labels.getProperty(Time.DurationLabelProperty.MINUTE, "minute");
            }
            else {
                label = labels.getProperty(Time.DurationLabelProperty.MINUTES, "minutes");
            }
        }
        else if (getElapsedTimeValue(timestamp, Time.HOUR, round) < 24) {
            double measurement = getElapsedTimeValue(timestamp, Time.HOUR, round);
            number = df.format(measurement);
            if (number.equals("1")) {
                label = labels.getProperty(Time.DurationLabelProperty.HOUR, "hour");
            }
            else {
                label = labels.getProperty(Time.DurationLabelProperty.HOURS, "hours");
            }
        }
        else if (getElapsedTimeValue(timestamp, Time.DAY, round) < 90) {
            double measurement = getElapsedTimeValue(timestamp, Time.DAY, round);
            number = df.format(measurement);
            if (number.equals("1")) {
                label = labels.getProperty(Time.DurationLabelProperty.DAY, "day");
            }
            else {
                label = labels.getProperty(Time.DurationLabelProperty.DAYS, "days");
            }
        }
        else if (getElapsedTimeValue(timestamp, Time.DAY, round) < 360) {
            // a month is counted as 30 days
            double measurement = getElapsedTimeValue(timestamp, 30 * Time.DAY, false);
            number = df.format(measurement);
            if (number.equals("1")) {
                label = labels.getProperty(Time.DurationLabelProperty.MONTH, "month");
            }
            else {
                label = labels.getProperty(Time.DurationLabelProperty.MONTHS, "months");
            }
        }
        else {
            // A year is YEAR (365 days), so 360 to 364 days show as a fraction below 1, e.g. "1"
            // only from 365 days.
            double measurement = getElapsedTimeValue(timestamp, Time.YEAR, false);
            number = df.format(measurement);
            if (number.equals("1")) {
                label = labels.getProperty(Time.DurationLabelProperty.YEAR, "year");
            }
            else {
                label = labels.getProperty(Time.DurationLabelProperty.YEARS, "years");
            }
        }
        String result = number + " " + label;

        return result;
    }

    /**
     * Divides the elapsed milliseconds by the divisor, rounding values of at least 1 if requested.
     */
    private static double getElapsedTimeValue(long timestamp, long divisor, boolean round) {
        double measurement = (double) timestamp / (double) divisor;

        // Values below 1 are never rounded. This keeps the "less than a minute" branch reachable
        // with round set, e.g. 40 s stays 0.67 rather than becoming 1.
        if (round && measurement >= 1) {
            measurement = (double) Math.round(measurement);
        }

        return measurement;
    }

    /**
     * Formats returned in this method are conducive to <b>logging</b> or appearance compaction.
     */
    public static String getLoggingElapsedTimeShortString(long timestamp) {
        long total;
        if (timestamp < SECOND) {
            return timestamp + "ms";
        }
        else if (timestamp < MINUTE) {
            return (timestamp / SECOND) + "sec";
        }
        else if (timestamp < HOUR) {
            total = timestamp / SECOND;
            // 125,000 ms gives 125 s, shown as "2min 5sec". Each branch truncates and never
            // rounds.
            return (total / 60) + "min " + (total % 60) + "sec";
        }
        else if (timestamp < DAY) {
            total = timestamp / MINUTE;
            return (total / 60) + "hr " + (total % 60) + "min";
        }
        else {
            total = timestamp / HOUR;
            // 90,000,000 ms is 25 hours, shown as "1day 1hr". Negative input falls into the ms
            // branch.
            return (total / 24) + "day " + (total % 24) + "hr";
        }
    }

    /**
     * Formats returned in this method are conducive to <b>logging</b> or appearance compaction.
     */
    public static String getLoggingElapsedTimeLongString(long timestamp) {
        long total;
        if (timestamp < SECOND) {
            return "" + timestamp + " ms";
        }
        else if (timestamp < SECOND * 10) {
            DecimalFormat format = new DecimalFormat("0.0");
            // 2,500 ms gives "2.5 sec". From 10 s to under a minute only whole seconds are shown.
            double seconds = (float) timestamp / (float) SECOND;
            return format.format(seconds) + " sec";
        }
        else if (timestamp < SECOND * 60) {
            int seconds = (int) (timestamp / SECOND);
            return "" + seconds + " sec";
        }
        else if (timestamp < HOUR) {
            DecimalFormat format = new DecimalFormat("0.0");
            double minutes = (float) timestamp / (float) MINUTE;
            return format.format(minutes) + " min";
        }
        else {
            total = timestamp / MINUTE;
            // 5,400,000 ms is 90 minutes, shown as "1 hr 30 min". There is no day unit, so hours
            // grow past 24.
            return (total / 60) + " hr " + (total % 60) + " min";
        }
    }

    /**
     * Truncates a Date object. The field value
     * 
     * @param date
     * @param field Valid values are: Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
     *            Calendar.MINUTE and Calendar.SECOND. Any of the fields lower than the field
     *            referred to will be truncated to maximum precision. For example, Calendar.HOUR_OF_DAY will result in
     *            minutes, seconds and milliseconds getting truncated and set to 0.
     * @return A new date object with the part represented by field as well as finer values to maximum precision
     *         truncated to 0
     */
    public static Date truncateTo(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        boolean validField = false;
        switch (field) {
            // Fall-through is relied on: each case also clears every finer field below it. Only
            // SECOND breaks, and it marks the field as accepted.
            case Calendar.YEAR:
                cal.set(Calendar.MONTH, 0);
            case Calendar.MONTH:
                cal.set(Calendar.DAY_OF_MONTH, 1);
            case Calendar.DAY_OF_MONTH:
                cal.set(Calendar.HOUR_OF_DAY, 0);
            case Calendar.HOUR_OF_DAY:
                cal.set(Calendar.MINUTE, 0);
            case Calendar.MINUTE:
                cal.set(Calendar.SECOND, 0);
            case Calendar.SECOND:
                cal.set(Calendar.MILLISECOND, 0);
                validField = true;
                break;
        }
        if (validField == true) {
            return cal.getTime();
        }
        else {
            // Any field outside the listed six is rejected rather than ignored.
            throw new IllegalArgumentException("Time.truncateTo did not understand field argument: " + field);
        }
    }

    public interface DurationLabelProperty {
        public final static String LESS_THAN_ONE_MINUTE = "<1min";
        public final static String MINUTE = "min";
        public final static String HOUR = "hr";
        public final static String DAY = "day";
        public final static String MONTH = "mon";
        public final static String YEAR = "yr";
        public final static String MINUTES = "mins";
        public final static String HOURS = "hrs";
        public final static String DAYS = "days";
        public final static String MONTHS = "mons";
        public final static String YEARS = "yrs";
    }

    /**
     * Figures out if the current year is a leap year
     * 
     * @return true if yes, false if no
     */
    public static boolean isLeapYear() {

        return isLeapYear(new Date());
    }

    /**
     * Figures out if the year in the passed date is a leap year
     * 
     * @return true if yes, false if no
     */
    public static boolean isLeapYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // Gregorian rule: divisible by 4, except centuries not divisible by 400. So 2000 is a leap
        // year and 1900 is not.
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    public static int getOffsetInDays(long millisOffset) {
        // Division truncates toward zero: 1.5 days gives 1 and -1.5 days gives -1. The divisor is
        // int 86,400,000, which is promoted to long for the division.
        return (int) (millisOffset / (24 * 60 * 60 * 1000));
    }

    /**
     * This is private and accessible only to the Time class so that we can do some cleanup tasks in one place and not
     * have to remember to do them every time.
     */
    private static SimpleDateFormat getSdfInstance() {
        synchronized (self.sdfPool) {
            if (self.sdfPool.isEmpty()) {
                // An empty pool never blocks callers. Extra instances are made on demand and are
                // dropped by returnSdf if there is no room.
                return new SimpleDateFormat();
            }
            else {
                return self.sdfPool.pop();
            }
        }
    }

    /**
     * This is private and accessible only to the Time class so that we can do some cleanup tasks in one place and not
     * have to remember to do them every time.
     */
    private static void returnSdf(SimpleDateFormat sdf) {
        synchronized (self.sdfPool) {
            // When the pool is already full, the instance is not kept and is left to the garbage
            // collector. This holds the pool at most maxPoolSize.
            if (self.sdfPool.size() < self.maxPoolSize) {
                self.sdfPool.push(sdf);
            }
        }
    }


    public static void main(String[] args) throws Exception {

        // Parsed with FORMAT_ISO_8601_ONE_FIELD, so the milliseconds follow a ':' rather than a
        // '.'.
        String d = "2012-03-27T00:00:01:321";
        Date date = parseDateFromString(d);

        System.out.println(date + ": " + date.getTime());
    }
}
