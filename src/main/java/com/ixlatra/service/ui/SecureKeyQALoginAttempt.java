package com.ixlatra.service.ui;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.utils.Base64DecodingException;

/**
 * The security questions and answers is one of two approaches for allowing the user to recover their data key - the other is
 * password-based.
 */
public class SecureKeyQALoginAttempt implements LoginAttemptMonitor.ILoginAttempt {
    private final SecureDataKeyQA lockedKey;
    private final String answer;
    private DataKey key;

    public SecureKeyQALoginAttempt(SecureDataKeyQA lockedKey, String answer) {
        this.lockedKey = lockedKey;
        this.answer = answer;
    }

    /**
     * A null key from getDataKey means the answer did not unlock the data key, which counts as a
     * failed attempt.
     */
    @Override
    public boolean login() {
        try {
            this.key = this.lockedKey.getDataKey(this.answer);
        } catch (Base64DecodingException e) {
            throw new RuntimeException(e);
        }
        return this.key != null;
    }

    public DataKey getDataKey() {
        return this.key;
    }
}
