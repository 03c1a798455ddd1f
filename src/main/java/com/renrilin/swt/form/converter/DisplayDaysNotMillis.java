/*
 * Shows a millisecond duration as whole days, raising anything below the minimum up to it.
 */
package com.renrilin.swt.form.converter;

public class DisplayDaysNotMillis implements IConverter<Long> {
	private final long minimum;

	public DisplayDaysNotMillis(long min) {
		minimum = min;
	}

	@SuppressWarnings("boxing")
	@Override
	public Long fromControl(Long days) {
		return days * 24 * 60 * 60 * 1000l; // in millis
	}

	@Override
	public Long toControl(Long millis) {
		// Integer division truncates, so 36 hours (129,600,000 ms) shows as 1 day.
		long days = (millis / ((long) 24 * 60 * 60 * 1000));
		if (days < minimum) {
			days = minimum;
		}
		return days;
	}
}
