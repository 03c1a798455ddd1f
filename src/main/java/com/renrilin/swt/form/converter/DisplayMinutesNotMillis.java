/*
 * Shows a millisecond duration as whole minutes, raising results below the minimum up to it.
 */
package com.renrilin.swt.form.converter;

public class DisplayMinutesNotMillis implements IConverter<Long> {
	private final long minimum;

	public DisplayMinutesNotMillis(long min) {
		minimum = min;
	}

	@SuppressWarnings("boxing")
	@Override
	public Long fromControl(Long minutes) {
		// 5 minutes gives 300,000 ms.
		return minutes * 60 * 1000l; // in millis
	}

	@Override
	public Long toControl(Long millis) {
		// Division truncates, so 90,000 ms gives 1 minute, and with a minimum of 5 the control
		// shows 5.
		long minutes = (millis / ((long) 60 * 1000));
		if (minutes < minimum) {
			minutes = minimum;
		}
		return minutes;
	}
}
