/*
 * String message whose value is a list of fields joined by "|". Senders build it from an array
 * with arrayToString; receivers call getTokenizer and read fields in order with the typed getters,
 * each consuming one token and falling back to zero or false.
 */
package com.renrilin.messaging.message;

import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public abstract class TokenMessage extends StringMessage {
    private static final long serialVersionUID = -4167895879452297415L;

    public static final String DELIM = "|"; //$NON-NLS-1$

    public TokenMessage() {
    }

    public TokenMessage(String msg) {
        super(msg);
    }

    public TokenMessage(Object[] o) {
        super(arrayToString(o));
    }

    /**
     * No token left or a token without value gives 0; a non-numeric token throws
     * NumberFormatException.
     */
    protected int getInt(StringTokenizer tokens) {
        int i = 0;
        if (tokens.hasMoreTokens()) {
            String value = tokens.nextToken();
            if (LangUtils.hasValue(value)) {
                i = new Integer(value);
            }
        }
        return i;
    }

    protected long getLong(StringTokenizer tokens) {
        long l = 0;
        if (tokens.hasMoreTokens()) {
            String value = tokens.nextToken();
            if (LangUtils.hasValue(value)) {
                l = new Long(value);
            }
        }
        return l;
    }

    protected double getDouble(StringTokenizer tokens) {
        double d = 0;
        if (tokens.hasMoreTokens()) {
            String value = tokens.nextToken();
            if (LangUtils.hasValue(value)) {
                d = new Double(value);
            }
        }
        return d;
    }

    protected boolean getBoolean(StringTokenizer tokens) {
        boolean b = false;
        if (tokens.hasMoreTokens()) {
            String value = tokens.nextToken();
            if (LangUtils.hasValue(value)) {
                // Parsing ignores case, so any token other than "true" yields false rather than an
                // error.
                b = new Boolean(value);
            }
        }
        return b;
    }

    /**
     * For example {1, "a", true} becomes "1|a|true"; a null element throws.
     */
    public static String arrayToString(Object[] o) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < o.length; i++) {
            if (i != 0) {
                str.append(DELIM);
            }
            str.append(o[i].toString());
        }
        return str.toString();
    }

    public StringTokenizer getTokenizer() {
        if (getValue() == null) {
            return null;
        }
        // Empty fields are skipped, so "1||3" yields two tokens and later getters shift by one.
        return new StringTokenizer(getValue(), DELIM);
    }
}
