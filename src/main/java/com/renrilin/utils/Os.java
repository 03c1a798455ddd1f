package com.renrilin.utils;

/**
 * The operating system families the application tells apart. The code names the OS folders, such
 * as those holding native libraries and images.
 */
public enum Os {
    Windows("win"), Macintosh("mac"), Linux("linux"), Solaris("solaris"), Other("other");

    private final String code;

    Os(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
