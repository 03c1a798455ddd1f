/*
 * Unlocks a locked data key with one stored password for a login-attempt monitor: login tries the
 * unlock and counts any non-null key as success, and getDataKey returns that key, which is null
 * before login or after a failed one.
 */
package com.ixlatra.service.ui;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.security.LoginAttemptMonitor;

public class SecureKeyLoginAttempt implements LoginAttemptMonitor.ILoginAttempt {
    private final SecureDataKey lockedKey;
    private final String password;
    private DataKey key;

    public SecureKeyLoginAttempt(SecureDataKey lockedKey, String password) {
        this.lockedKey = lockedKey;
        this.password = password;
    }

    public boolean login() {
        this.key = this.lockedKey.getDataKey(this.password);
        return this.key != null;
    }

    public DataKey getDataKey() {
        return this.key;
    }
}
