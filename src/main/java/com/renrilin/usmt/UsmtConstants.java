package com.renrilin.usmt;

/**
 * Names shared with the authority for the USMT migration files.
 */
public class UsmtConstants {

    /**
     * Tag of a stored migration file: CONFIG marks the core configuration, any other tag a custom
     * one.
     */
    public enum UsmtFileType {
        CONFIG
    }
}
