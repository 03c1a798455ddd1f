package com.renrilin.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilin.security.LoginAttemptMonitor.LoginAttemptResult;

import org.junit.jupiter.api.Test;

class LoginAttemptMonitorTest {

    @Test
    void monitorSwitchedOffStillLetsACorrectLoginIn() {
        LoginAttemptMonitor.Config.ENABLED.getValue(); // reads the property's name from its annotation
        final String enabled = LoginAttemptMonitor.Config.ENABLED.getPropertyName();
        System.setProperty(enabled, "false");
        try {
            assertEquals(LoginAttemptResult.LOGIN_SUCCEEDED,
                    LoginAttemptMonitor.newUsingSystemProperties().attemptLogin("bob", () -> true));
        } finally {
            System.clearProperty(enabled);
        }
    }
}
