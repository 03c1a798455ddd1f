package com.renrilin.utils;

import java.io.Serializable;

/**
 * Simple stopwatch object used to stop on elapsed time
 * 
 */
public class Stopwatch implements Serializable {
	private static final long	serialVersionUID	= 7858948392265953213L;

	private long				start;
	private long				stop;
	/**
	 * -1 means still running; stop fixes elapsed, and getElapsed reads the clock until then.
	 */
	private long				elapsed				= -1;

	/**
	 * Constructor sets the start time
	 */
	public Stopwatch() {
		reset();
	}

	/**
	 * Reset the stopwatch.
	 * 
	 * @return the elapsed time so far
	 */
	public long reset() {
		// Returns the time up to the reset, including a stopped value, and then restarts running.
		long tmpElapsed = getElapsed();

		start = System.currentTimeMillis();
		elapsed = -1;
		return tmpElapsed;
	}

	/**
	 * This stops the stopwatch. Once the clock is stopped, the elapsed time won't grow, but you can get it once it's
	 * stopped. You must either reset() or create a new stopwatch to start counting again.
	 */
	public long stop() {
		stop = System.currentTimeMillis();
		// Calling stop again restarts from the same start, so elapsed grows across repeated stops.
		elapsed = stop - start;

		return (elapsed);
	}

	/**
	 * Gets the elapsed time.
	 */
	public long getElapsed() {
		if (elapsed == -1) {
			return (System.currentTimeMillis() - start);
		} else {
			return (elapsed);
		}
	}

	public long getElapsedInSeconds() {
		// Integer division truncates; 1999 ms reports as 1 second.
		return getElapsed() / 1000;
	}

	@Override
	public String toString() {
		return Time.getLoggingElapsedTimeShortString(getElapsed());
	}
}
