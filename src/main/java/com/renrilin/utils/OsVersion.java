/*
 * Lists named operating system versions plus an Other value.
 */
package com.renrilin.utils;

public enum OsVersion {
    WindowsXp, MacTiger, Solaris, OpenSolaris, Other
}
