/*
 * Estimates when the user was last active from the native idle time. Each call reads the idle
 * span, subtracts it from the current clock, and keeps the earlier estimate unless the new one
 * moves by more than a second. The main method plugs this driver into a UserActivityWatcher, adds
 * a listener that logs active and idle changes, and then blocks.
 */
package com.renrilin.os.mac.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.UInt64;

import java.util.Date;

/**
 * Mac driver.
 * 
 * It reads the user idle time through the native {@code idletime} library and derives the last active time from it.
 */
public class UserActivityDriver implements IUserActivityDriver {

	private static final Logger log = LoggerFactory.getLogger(UserActivityDriver.class);

	private final Library lib;
	
	public UserActivityDriver() { 
		// The 64-bit library is chosen on a 64-bit architecture, the plain one otherwise.
		String name = SystemProperties.isArch64bit() ? "idletime64" : "idletime";
		lib = new Library(name);
		System.out.println(name + " loaded");
		log.info("Mac UserActivityDriver constructed.");
	}
	
	
	/**
	 * Last user activity time. It is kept unchanged while a new reading falls within 1 second of it.
	 */
	private long lastActivityTimeInMs;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getLastActivityTimeInMs() {
				UInt64 idleTime = new UInt64();
				Function f = lib.getFunction("idletime");		
				f.invoke(idleTime);
				
				// The value is treated as milliseconds of idle time, so the estimate is the
				// current time minus that span.
				long msSince = idleTime.getValue();
				long tmpLastActivityTimeInMs = System.currentTimeMillis() - msSince;
				
				// Reuse the same time if the times are within a second of each other.
				boolean reuse;
				// Example: a stored value of 10,000, a current time of 20,500 and an idle time of
				// 9,800 give 10,700, which is within 1,000, so 10,000 is returned. An idle time of
				// 5,000 gives 15,500, which replaces it. The field starts at 0, so the first real
				// reading is stored.
				if (lastActivityTimeInMs >= tmpLastActivityTimeInMs - 1000L && lastActivityTimeInMs <= tmpLastActivityTimeInMs + 1000L) {
					reuse = true;
				} else {
					lastActivityTimeInMs = tmpLastActivityTimeInMs;
					reuse = false;
				}
		
				if (log.isTraceEnabled()) {
					log.trace((reuse ? "Reusing same last active time." : "New last active time.")
							+ " lastActivityTimeInMs=" + tod(lastActivityTimeInMs) 
							+ ", msSince=" + msSince 
							+ ", tmpLastActivityTimeInMs=" + tod(tmpLastActivityTimeInMs)
							);
				}
				return lastActivityTimeInMs;
	}

	private static final String tod(long ts) { return ts + " (" + new Date(ts) + ")"; }

	public static void main(String[] args) {
		TestLibPath.addTestDir();
		
		Logger log = LoggerFactory.getLogger(UserActivityDriver.class);
		System.setProperty("c42.system.build.env", "dev");

		UserActivityWatcher test = new UserActivityWatcher(new UserActivityDriver());
		test.addListener(new IUserActivityListener() {
			@Override
			public void active() { log.info("++++++++++ User is ACTIVE ++++++++++ "); }
			@Override
			public void idle() { log.info("++++++++++ User is IDLE ++++++++++ "); }
		});
		
		long idleDelay = 5000L;
		long idleSampleRate = 1000L;
		long activeSampleRate = 1000L;
		// The delay and the two sample rates are passed to start in this order.
		test.start(idleDelay, idleSampleRate, activeSampleRate);
		
		@SuppressWarnings("all")
		Object[] monitor = {};
		// Nothing notifies this private monitor, so main stays here unless it is interrupted.
		synchronized(monitor) {
			try {
				monitor.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
}
