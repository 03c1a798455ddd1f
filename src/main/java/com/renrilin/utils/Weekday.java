package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

/**
 * An enumeration of the days in a week as defined in {@link Calendar}. It also contains some commonly used features such as all days in a work week as well
 * as some utility functions.
 *
 */
public enum Weekday {
    /**
     * Values match the Calendar.DAY_OF_WEEK constants, SUNDAY through SATURDAY as 1 to 7, so they
     * can be compared directly.
     */
    SUNDAY(1),
    MONDAY(2),
    TUESDAY(3),
    WEDNESDAY(4),
    THURSDAY(5),
    FRIDAY(6),
    SATURDAY(7);

    public static final EnumSet<Weekday> WORKDAYS = EnumSet.of(Weekday.MONDAY, Weekday.TUESDAY, Weekday.WEDNESDAY, Weekday.THURSDAY, Weekday.FRIDAY);
    public static final EnumSet<Weekday> ALL = EnumSet.allOf(Weekday.class);
    public static final EnumSet<Weekday> WEEKEND = EnumSet.of(Weekday.SATURDAY, Weekday.SUNDAY);
    /**
     * A shared mutable set; callers that change a returned NONE affect every later caller.
     */
    public static final EnumSet<Weekday> NONE = EnumSet.noneOf(Weekday.class);

    /** The int value representing this enum */
    private final int value;


    /**
     * Default constructor.
     *
     * @param value
     *            The int value representing this enum
     */
    private Weekday(int value) {
        this.value = value;
    }

    /**
     * @see Calendar
     * @return The enum unique identifier
     */
    public int getValue() {
        return this.value;
    }

    /**
     * Check whether or not we are the passed day.
     *
     * @param day
     *            The day to check against
     * @return The boolean evaluation result
     * @see Calendar
     */
    public final boolean isDay(int day) {
        return this.value == day;
    }

    /**
     * Check whether or not we are the passed day.
     *
     * @param day
     *            The day to check against
     * @return The boolean evaluation result
     */
    public final boolean isDay(Weekday day) {
        return this.value == day.value;
    }

    /**
     * @return true, if this is a day from Monday through Friday, false otherwise.
     */
    public final boolean isWorkday() {
        return WORKDAYS.contains(this);
    }

    /**
     * @return true, if this is a Saturday or Sunday, false otherwise.
     */
    public final boolean isWeekend() {
        return WEEKEND.contains(this);
    }

    /**
     * Retrieve the enum entry matching the specified day.
     *
     * @param day
     *            The day to match
     * @return The matching enum, or null if no match was found
     */
    public static Weekday getDay(int day) {
        // Scans in declaration order; returns null for anything outside 1 to 7.
        for (Weekday w : ALL) {
            if (w.isDay(day)) {
                return w;
            }
        }

        return null;
    }

    /**
     * Check whether or not the calendar represents a day in the week.
     *
     * @param schedule
     *            The days of the week to check against
     * @return true if the calendar represents one of the days in the passed schedule, false otherwise
     */
    public static boolean isScheduledForToday(EnumSet<Weekday> schedule) {
        return isScheduledForToday(schedule, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Internal implementation to check whether or not the calendar represents a day in the week.
     *
     * @param schedule
     *            The days of the week to check against
     * @param dayOfWeek
     *            The day of week the body intends to use as the check
     * @return true if the calendar represents one of the days in the passed schedule, false otherwise
     */
    protected static boolean isScheduledForToday(EnumSet<Weekday> schedule, final int dayOfWeek) {
        // An unknown day gives null, and EnumSet.contains of null returns false.
        Weekday today = getDay(dayOfWeek);
        return schedule.contains(today);
    }


    /**
     * Convert the schedule to a 7 character String. The 7 characters represent the 7 days of the week (SMTWHFS). If a day is included in days, its
     * corresponding character will be in the string otherwise an underscore is used '_'.
     *
     * @param days
     * @return
     */
    public static String toWeekString(EnumSet<Weekday> days) {
        // Always returns 7 characters in SMTWHFS order; both Sunday and Saturday use 'S', so
        // position, not letter, identifies the day.
        StringBuilder b = new StringBuilder();
        if (days.contains(Weekday.SUNDAY)) {
            b.append('S');
        } else {
            b.append('_');
        }
        if (days.contains(Weekday.MONDAY)) {
            b.append('M');
        } else {
            b.append('_');
        }
        if (days.contains(Weekday.TUESDAY)) {
            b.append('T');
        } else {
            b.append('_');
        }
        if (days.contains(Weekday.WEDNESDAY)) {
            b.append('W');
        } else {
            b.append('_');
        }
        if (days.contains(Weekday.THURSDAY)) {
            b.append('H');
        } else {
            b.append('_');
        }
        if (days.contains(Weekday.FRIDAY)) {
            b.append('F');
        } else {
            b.append('_');
        }
        if (days.contains(Weekday.SATURDAY)) {
            b.append('S');
        } else {
            b.append('_');
        }
        return b.toString();
    }


    /**
     * Inverse of toWeekString; any character other than '_' marks a day, so the letter itself is
     * never checked.
     */
    public static EnumSet<Weekday> fromWeekString(String days) {
        if (days == null) {
            // Null input returns the shared NONE set rather than a fresh one.
            return Weekday.NONE;
        }

        List<Weekday> included = new ArrayList<Weekday>();
        // Any length other than 7 is rejected.
        if (LangUtils.length(days) != Weekday.ALL.size()) {
            throw new RuntimeException("Unable to parse week string, " + days);
        }

        if (days.charAt(0) != '_') {
            included.add(Weekday.SUNDAY);
        }
        if (days.charAt(1) != '_') {
            included.add(Weekday.MONDAY);
        }
        if (days.charAt(2) != '_') {
            included.add(Weekday.TUESDAY);
        }
        if (days.charAt(3) != '_') {
            included.add(Weekday.WEDNESDAY);
        }
        if (days.charAt(4) != '_') {
            included.add(Weekday.THURSDAY);
        }
        if (days.charAt(5) != '_') {
            included.add(Weekday.FRIDAY);
        }
        if (days.charAt(6) != '_') {
            included.add(Weekday.SATURDAY);
        }

        // EnumSet.copyOf throws on an empty collection, so an all-underscore string needs this
        // branch.
        if (included.isEmpty()) {
            return EnumSet.noneOf(Weekday.class);
        }
        return EnumSet.copyOf(included);
    }
}
