/*
 * Default values as strings, which DesktopProperties parses into numbers or booleans when a key is
 * absent.
 */
package com.ixlatra.desktop.utils;

public interface DesktopPropertyDefault {
    // defaults
    final String COMPUTER_ID = "-1";
    final String POLLER_PERIOD = "1000";
    final String CONNECT_RETRY_DELAY = "4000";
    final String CONNECT_RETRY_ATTEMPTS = "15";
    final String SERVICE_PORT = "4243";
    final String LOCK_SIZE = "false";
    final String TREE_BATCH_SIZE = "10000";
}
