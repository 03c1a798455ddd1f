/*
 * Keys for command-line options and CP_-prefixed property names; each constant is only a name to
 * look a value up by.
 */
package com.ixlatra.service;

public interface CommandLineProperty {

    static final String CONFIG = "config";
    static final String VERSION = "version";
    static final String COMMAND = "command";
    static final String LICENSE = "license";
    static final String WAIT_FOR_CUSTOM = "waitForCustom";

    static final String USER_NAME = "CP_USER_NAME";
    static final String USER_HOME = "CP_USER_HOME";
    static final String REGKEY = "CP_REG_KEY";    
    static final String ARGS = "CP_ARGS";    
    static final String RETAIN_LOCATION = "retainLocation";
}
