package com.renrilin.utils;

import java.util.Map;
import java.util.Properties;

/**
 * Reads program arguments and flattens properties to one line of text and back.
 */
public class AppUtil {

    private static final String SEP = ";";

    /**
     * Reads arguments of the form key=value, with any leading dashes dropped, such as
     * "--scanInterval=3600" or "config=conf/my.xml"; a bare "-license" gives the key with an empty
     * value.
     */
    public static Properties getCommandLineProperties(String[] args) {
        Properties props = new Properties();
        if (args != null) {
            for (String arg : args) {
                put(props, arg.replaceFirst("^-+", ""));
            }
        }
        return props;
    }

    /**
     * Writes the properties as "key=value" pairs separated by ";", as read by {@link #fromString}.
     */
    public static String toString(Properties props) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Object, Object> e : props.entrySet()) {
            if (sb.length() > 0) {
                sb.append(SEP);
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads "key=value" pairs separated by ";"; null gives no properties.
     */
    public static Properties fromString(String s) {
        Properties props = new Properties();
        if (s != null) {
            for (String pair : s.split(SEP)) {
                put(props, pair);
            }
        }
        return props;
    }

    private static void put(Properties props, String pair) {
        pair = pair.trim();
        if (pair.length() == 0) {
            return;
        }
        int i = pair.indexOf('=');
        if (i < 0) {
            props.setProperty(pair, "");
        } else {
            props.setProperty(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
        }
    }
}
