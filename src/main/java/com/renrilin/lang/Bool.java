package com.renrilin.lang;

/**
 * One-character text form of a boolean, "T" or "F", for compact toString and token output.
 */
public class Bool {

    public static char toChar(boolean b) {
        return b ? 'T' : 'F';
    }

    /**
     * "T" in either case is true; anything else is false.
     */
    public static boolean fromChar(String s) {
        return "T".equalsIgnoreCase(s);
    }
}
