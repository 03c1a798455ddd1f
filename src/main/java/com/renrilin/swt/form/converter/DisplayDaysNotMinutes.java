/*
 * Shows a duration stored in minutes as whole days, with the given minimum as a floor.
 */
package com.renrilin.swt.form.converter;

public class DisplayDaysNotMinutes implements IConverter<Integer> {
	private final int minimum;

	public DisplayDaysNotMinutes(int min) {
		minimum = min;
	}

	@SuppressWarnings("boxing")
	@Override
	public Integer fromControl(Integer days) {
		// The long factor keeps the multiplication in long arithmetic; 2 days gives 172,800,000 ms
		// divided by 60,000, so 2880 minutes.
		return (int) (days * (24 * 60 * 60 * 1000l) / (60 * 1000l));
	}

	@SuppressWarnings({ "boxing", "unused" })
	@Override
	public Integer toControl(Integer minutes) {
		if (minutes == null) {
			return minimum;
		}
		int days = (int) (minutes * (60 * 1000l) / (24 * 60 * 60 * 1000l));
		if (days < minimum) {
			days = minimum;
		}
		return days;
	}
}
