/*
 * Splits a signed span in milliseconds into day, hour, minute, second and millisecond parts and
 * formats it as text. The constructors store the sign and the magnitude separately, then
 * calculate() fills the parts once. The get* methods return one part, while the to* methods return
 * the whole span truncated to one unit; both put the sign back. toString renders either the
 * non-zero parts or a fixed-width form.
 */
package com.renrilin.utils;

import java.util.concurrent.TimeUnit;

public class TimeDuration {

	/**
	 * Unit sizes in milliseconds. calculate() subtracts these multiples after each TimeUnit
	 * conversion, so they must match TimeUnit's own factors.
	 */
	private static long SECOND = 1000;
	private static long MINUTE = 60 * SECOND;
	private static long HOUR = 60 * MINUTE;
	private static long DAY = 24 * HOUR;

	/**
	 * The sign is kept apart, so duration and every part field hold non-negative magnitudes.
	 */
	private final boolean isNegative;
	private final long duration;
	private long days;
	private long hours;
	private long minutes;
	private long seconds;
	private long milliseconds;

	public TimeDuration(long start, long end) {
		// If end comes before start, the duration is negative and isNegative is set.
		this(end - start);
	}

	public TimeDuration(long duration) {
		this.isNegative = (duration < 0 ? true : false);
		this.duration = Math.abs(duration);
		calculate();
	}

	/**
	 * Peels off units greedily from largest to smallest. For example, 90061001 ms gives 1 day,
	 * leaving 3661001; then 1 hour, leaving 61001; then 1 minute, leaving 1001; then 1 second,
	 * leaving 1 millisecond.
	 */
	private void calculate() {
		// Remaining duration.
		long msDuration = this.duration;

		this.days = TimeUnit.MILLISECONDS.toDays(msDuration);
		msDuration -= (this.days * DAY);

		this.hours = TimeUnit.MILLISECONDS.toHours(msDuration);
		msDuration -= (this.hours * HOUR);

		this.minutes = TimeUnit.MILLISECONDS.toMinutes(msDuration);
		msDuration -= (this.minutes * MINUTE);

		this.seconds = TimeUnit.MILLISECONDS.toSeconds(msDuration);
		msDuration -= (this.seconds * SECOND);

		this.milliseconds = msDuration;
	}

	public long getDays() {
		return (isNegative ? days * -1 : days);
	}

	public long getHours() {
		return (isNegative ? hours * -1 : hours);
	}

	public long getMinutes() {
		return (isNegative ? minutes * -1 : minutes);
	}

	public long getSeconds() {
		return (isNegative ? seconds * -1 : seconds);
	}

	public long getMilliseconds() {
		return (isNegative ? milliseconds * -1 : milliseconds);
	}

	/**
	 * Converts the whole span, not the remainder. For 90061001 ms, toHours gives 25 while getHours
	 * gives 1.
	 */
	public long toDays() {
		long inDays = TimeUnit.MILLISECONDS.toDays(this.duration);
		return (isNegative ? inDays * -1 : inDays);
	}

	public long toHours() {
		long inHours = TimeUnit.MILLISECONDS.toHours(this.duration);
		return (isNegative ? inHours * -1 : inHours);
	}

	public long toMinutes() {
		long inMinutes = TimeUnit.MILLISECONDS.toMinutes(this.duration);
		return (isNegative ? inMinutes * -1 : inMinutes);
	}

	public long toSeconds() {
		long inSeconds = TimeUnit.MILLISECONDS.toSeconds(this.duration);
		return (isNegative ? inSeconds * -1 : inSeconds);
	}

	public long toMilliseconds() {
		return (isNegative ? this.duration * -1 : this.duration);
	}

	/**
	 * Reads the unsigned fields and prints the sign once in front. For example, -90061001 ms gives
	 * "-1 day 1 hour 1 minute 1 second 1 millisecond".
	 */
	public String toString(boolean full) {
		StringBuilder sb = new StringBuilder();

		// Zero returns early, so the compact branch never produces an empty string.
		if (this.duration == 0) {
			return "0 milliseconds";
		}

		if (isNegative) {
			sb.append('-');
		}

		if (full == true) {
			sb.append(String.format("%03d days %02d hours %02d minutes %02d seconds %03d milliseconds", days, hours, minutes, seconds, milliseconds));
		} else {

			if (days > 0) {
				sb.append(days).append((days == 1 ? " day " : " days "));
			}

			if (hours > 0) {
				sb.append(hours).append((hours == 1 ? " hour " : " hours "));
			}

			if (minutes > 0) {
				sb.append(minutes).append((minutes == 1 ? " minute " : " minutes "));
			}

			if (seconds > 0) {
				sb.append(seconds).append((seconds == 1 ? " second " : " seconds "));
			}

			if (milliseconds > 0) {
				sb.append(milliseconds).append((milliseconds == 1 ? " millisecond " : " milliseconds "));
			}

			// Each part appends a trailing space, and this strips the last one.
			if (sb.toString().endsWith(" ")) {
				sb.deleteCharAt(sb.length() - 1);
			}
		}

		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * Formats a raw millisecond span in the compact form.
	 */
	public static String print(long duration) {
		return new TimeDuration(duration).toString();
	}
}
