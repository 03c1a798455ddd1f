package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * WriteLogger is the static logger used for logging writes to disk.
 *
 */
public class WriteLogger {
	private static final Logger log = LoggerFactory.getLogger(WriteLogger.class);

	/**
	 * When trace is enabled, a new exception is passed to the log call so that the caller's stack
	 * appears with each write.
	 */
	public static final void log(String msg) {
		if (log.isTraceEnabled()) {
			// Only create the stack trace exception when it will actually be logged.
			log.trace("WRITE: " + msg, new Exception("Write Stack"));
		} else if (log.isTraceEnabled()) {
			log.trace("WRITE: " + msg);
		}
	}
}
