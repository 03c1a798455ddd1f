package com.renrilin.swt.form.converter;

public class DisplayMinutesNotMillis implements IConverter<Long> {
	private final long minimum;

	public DisplayMinutesNotMillis(long min) {
		minimum = min;
	}

	@SuppressWarnings("boxing")
	@Override
	public Long fromControl(Long days) {
		// Despite the name, the input is minutes: 5 gives 300,000 ms.
		return days * 60 * 1000l; // in millis
	}

	@Override
	public Long toControl(Long millis) {
		// Truncates to whole minutes, then clamps up to the minimum.
		long days = (millis / ((long) 60 * 1000));
		if (days < minimum) {
			days = minimum;
		}
		return days;
	}
}
