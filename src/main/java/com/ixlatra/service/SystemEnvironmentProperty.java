package com.ixlatra.service;

/**
 * Constant names for system environment properties: user name, user home and registration key.
 */
public interface SystemEnvironmentProperty {

    public static final String USER_NAME = "CP_USER_NAME";
    public static final String USER_HOME = "CP_USER_HOME";
    public static final String REGKEY = "CP_REG_KEY";

}
