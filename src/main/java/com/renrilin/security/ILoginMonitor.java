package com.renrilin.security;

import com.renrilin.security.LoginAttemptMonitor.ILoginAttempt;
import com.renrilin.security.LoginAttemptMonitor.LoginAttemptResult;

/**
 * Runs login attempts for a key and locks the key out after too many failures.
 */
public interface ILoginMonitor {

    LoginAttemptResult attemptLogin(String key, ILoginAttempt attempt);

    LoginAttemptResult attemptLogin(String key, int userUid, ILoginAttempt attempt);
}
