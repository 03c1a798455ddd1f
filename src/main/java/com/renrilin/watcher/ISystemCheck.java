package com.renrilin.watcher;

/**
 * A periodic check run by {@link SystemWatcher}.
 */
public interface ISystemCheck {

	/**
	 * @return how long (in ms) to wait before the next run of performCheck
	 */
	long getDelay();

	/**
	 * @return true to be run again after getDelay, false to be dropped
	 */
	boolean performCheck();
}
