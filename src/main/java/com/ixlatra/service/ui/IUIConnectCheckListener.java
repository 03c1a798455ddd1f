/*
 * Receives the true or false outcome of a connection check.
 */
package com.ixlatra.service.ui;

public interface IUIConnectCheckListener {
    void handleConnectCheck(boolean connected);
}
