package com.ixlatra.common;

/**
 * What kind of device signs in to the authority.
 */
public enum ComputerType {
    COMPUTER
}
