package com.renrilin.security;

import com.renrilin.utils.Time;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Usage:<br>
 * {@code LoginAttemptResult res = atm.attemptLogin(username, new LoginAttemptMonitor.ILoginAttempt() { public boolean login() { return passwordHasher.checkPassword(username, password);} })}
 * <br>
 * Pre-atm API:<br>
 * {@code
 * if (LoginMonitor.get().isDisabled(username)) {
 *     // skip further login attempts
 * } else if (passwordHasher.checkPassword(username, password)) {
 *     LoginMonitor.get().loginSucceeded(username);
 *     // do whatever you do after a successful login. Cache a session?
 * } else {
 *     LoginMonitor.get().loginFailed(username);
 *     // maybe log something?
 * }
 * </p>}
 * 
 */
public class LoginAttemptMonitor implements ILoginMonitor {
	@PropertyContainer
	public static final class Config {
		/**
		 * {@link BooleanProperty}: Whether or not the login monitor is enabled
		 */
		@Property(name = "c42.loginAttemptMonitor.enabled", defaultValue = "true", requiresRestart = false)
		@PropertyDescription("Whether or not the login monitor is enabled")
		public static final BooleanProperty ENABLED = BooleanProperty.create();
		/**
		 * {@link TimeProperty}: The time in minutes to block login attempts for
		 */
		@Property(name = "c42.loginAttemptMonitor.lockoutTimeInMinutes", defaultValue = "10", requiresRestart = false)
		@PropertyDescription("The time in minutes to block login attempts for")
		public static final TimeProperty LOCKOUT_TIME = TimeProperty.create(TimeUnit.MINUTES);
		/**
		 * {@link IntProperty}: The maximum number of login attempts before enabling the lockout
		 */
		@Property(name = "c42.loginAttemptMonitor.maxRetries", defaultValue = "10", requiresRestart = false)
		@PropertyDescription("The maximum number of login attempts before enabling the lockout")
		public static final IntProperty MAX_RETRIES = IntProperty.create();
	}

	public static interface ILoginAttempt {
		public boolean login();
	}

	/**
	 * Null settings make every check read the Config properties on each call, so runtime changes
	 * take effect without a restart.
	 */
	public static LoginAttemptMonitor newUsingSystemProperties() {
		return new LoginAttemptMonitor(null, null, null);
	}

	public enum LoginAttemptResult {
		/**
		 * Login is disabled
		 */
		LOGIN_DISABLED,
		/**
		 * Login failed
		 */
		LOGIN_FAILED,
		/**
		 * Login succeeded
		 */
		LOGIN_SUCCEEDED,
	}

	/**
	 * A null value in any of these means the matching Config property is read instead.
	 */
	private final Boolean enabled;
	private final Integer maxRetries;
	private final Integer lockoutTimeInMinutes;
	private final Map<String, UsernameManager> map = new HashMap<String, UsernameManager>();

	@VisibleForTesting
	LoginAttemptMonitor(int maxRetries, int lockoutTimeInMinutes) {
		this(true, maxRetries, lockoutTimeInMinutes);
	}

	private LoginAttemptMonitor(Boolean enabled, Integer maxRetries, Integer lockoutTimeInMinutes) {
		this.enabled = enabled;
		this.maxRetries = maxRetries;
		this.lockoutTimeInMinutes = lockoutTimeInMinutes;
	}

	private UsernameManager createMonitoredKey(String key) {
		UsernameManager m = new UsernameManager(maxRetries, lockoutTimeInMinutes);
		m.username = key;
		map.put(key, m);
		return m;
	}

	@Override
	public synchronized LoginAttemptResult attemptLogin(String key, ILoginAttempt attempt) {
		if (!this.isMonitorEnabled()) {
			return attempt.login() ? LoginAttemptResult.LOGIN_SUCCEEDED : LoginAttemptResult.LOGIN_FAILED;
		}

		// Keys are lower-cased so that "Bob" and "bob" share one failure count; a null key throws
		// NullPointerException here.
		key = key.toLowerCase();
		UsernameManager m = map.get(key);

		// A tracked key is only created on a failure, so a key with no entry has never failed and
		// cannot be locked out.
		if (m != null) {
			if (m.isDisabled()) {
				return LoginAttemptResult.LOGIN_DISABLED;
			}
		}

		boolean loginAttemptSuccess = false;
		try {
			loginAttemptSuccess = attempt.login();
		} catch (Throwable e) {
			// If something bad happened while logging in, we still have to mark this as a failed attempt
			if (m == null) {
				// The throwable is counted as a failed attempt before it is rethrown, so a login()
				// that throws still moves the key toward lockout.
				m = createMonitoredKey(key);
			}
			m.loginFailed();
			throw e; // rethrow
		}

		if (!loginAttemptSuccess) {
			if (m == null) {
				m = createMonitoredKey(key);
			}
			m.loginFailed();
			return LoginAttemptResult.LOGIN_FAILED;
		}

		// If we got here, we logged in successfully
		if (m != null) {
			m.loginSucceeded();
		}
		return LoginAttemptResult.LOGIN_SUCCEEDED;
	}

	@Override
	public LoginAttemptResult attemptLogin(String key, int userUid, ILoginAttempt attempt) {
		// Appends the uid so that equal names with different uids are counted apart, e.g. "bob"
		// and 7 give "bob_7".
		key = key + "_" + Integer.toString(userUid);
		return this.attemptLogin(key, attempt);
	}

	/**
	 * @deprecated Use {@link #attemptLogin(String, ILoginAttempt)} instead.
	 */
	@Deprecated
	public synchronized boolean loginFailed(String username) {
		if (!this.isMonitorEnabled()) {
			return false;
		}

		username = username.toLowerCase();
		UsernameManager m = map.get(username);
		if (m == null) {
			m = new UsernameManager(maxRetries, lockoutTimeInMinutes);
			m.username = username;
			map.put(username, m);
		}
		return m.loginFailed();
	}

	/**
	 * @deprecated Use {@link #attemptLogin(String, ILoginAttempt)} instead.
	 */
	@Deprecated
	public synchronized void loginSucceeded(String username) {
		username = username.toLowerCase();
		UsernameManager m = map.get(username);
		if (null == m) {
			return;
		}
		m.loginSucceeded();
		map.remove(username);
	}

	/**
	 * @deprecated Use {@link #attemptLogin(String, ILoginAttempt)} instead.
	 */
	@Deprecated
	public synchronized boolean isDisabled(String username) {
		if (!this.isMonitorEnabled()) {
			return false;
		}

		username = username.toLowerCase();
		UsernameManager m = map.get(username);
		if (m == null) {
			return false;
		}
		return m.isDisabled();
	}

	/**
	 * An explicit flag from the constructor takes precedence over the ENABLED property.
	 */
	private boolean isMonitorEnabled() {
		if (this.enabled != null) {
			return this.enabled;
		}
		return Config.ENABLED.getValueAsPrimitive();
	}

	/**
	 * Holds the failure count for one key. Once the count reaches the maximum, the key is locked
	 * for the lockout time, measured from the failure that reached the maximum.
	 */
	private static class UsernameManager {

		private String username;
		private int failedLoginAttempts = 0;
		private long lastFailedLogin = 0;

		private final Integer maxRetries;
		private final Integer lockoutTimeInMinutes;

		UsernameManager(Integer maxRetries, Integer lockoutTimeInMinutes) {
			this.maxRetries = maxRetries;
			this.lockoutTimeInMinutes = lockoutTimeInMinutes;
		}

		boolean isDisabled() {
			assert failedLoginAttempts <= getMaxRetries();
			// With maxRetries 3 and a lockout of 10 minutes, the third failure at time T locks the
			// key until T + 600000 ms.
			if (failedLoginAttempts >= getMaxRetries()) {
				// Try to avoid overflows
				long millisToDisable = getLockoutTimeInMinutes() * 60000L;
				// A negative product, from a negative lockout setting, keeps the key locked with
				// no expiry.
				if (millisToDisable < 0) {
					return true;
				}
				if (Time.getNowInMillis() < lastFailedLogin + millisToDisable) {
					return true;
				}
				// we can re-enable once the timeouts have passed
				reset();
			}
			return false;
		}

		/**
		 * @return true if this user has been disabled due to too many failed login attempts, false otherwise
		 */
		boolean loginFailed() {
			if (isDisabled()) {
				return true;
			}
			// The count never rises past the maximum, so lastFailedLogin is set only once, by the
			// failure that reached it.
			if (failedLoginAttempts < getMaxRetries()) {
				failedLoginAttempts++;
				if (failedLoginAttempts == getMaxRetries()) {
					lastFailedLogin = Time.getNowInMillis();
					return true;
				}
			}
			return false;
		}

		void loginSucceeded() {
			// A success during an active lockout leaves the lockout in place.
			if (!isDisabled()) {
				reset();
			}
		}

		void reset() {
			failedLoginAttempts = 0;
			lastFailedLogin = 0;
		}

		int getMaxRetries() {
			if (this.maxRetries != null) {
				return this.maxRetries;
			}
			return Config.MAX_RETRIES.getValueAsPrimitive();
		}

		int getLockoutTimeInMinutes() {
			if (this.lockoutTimeInMinutes != null) {
				return this.lockoutTimeInMinutes;
			}
			return Config.LOCKOUT_TIME.getValue(TimeUnit.MINUTES).intValue();
		}

		@Override
		public String toString() {
			return "UsernameManager [username=" + username + ", failedLoginAttempts=" + failedLoginAttempts
					+ ", lastFailedLogin=" + lastFailedLogin + ", maxRetries=" + maxRetries + ", lockoutTimeInMinutes="
					+ lockoutTimeInMinutes + "]";
		}
	}
}
