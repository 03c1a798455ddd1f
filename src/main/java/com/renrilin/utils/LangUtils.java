package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Null-safe helpers for strings, collections, arrays and classes.
 */
public class LangUtils {
    private static final Logger log = LoggerFactory.getLogger(LangUtils.class);

    private static final String LIST_SEP = ",";

    /**
     * Proto text fields whose name mentions a password, key, secret or token, with their values.
     */
    private static final Pattern REDACTED_FIELD = Pattern.compile(
            "(\\w*(?:password|key|secret|token)\\w*:\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[^\\s}]+)", Pattern.CASE_INSENSITIVE);

    // // Values

    /**
     * True for a string that is not null and not only whitespace.
     */
    public static boolean hasValue(String s) {
        return s != null && s.trim().length() > 0;
    }

    public static boolean hasElements(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean hasElements(Map<?, ?> m) {
        return m != null && !m.isEmpty();
    }

    public static boolean hasElements(Object[] a) {
        return a != null && a.length > 0;
    }

    public static boolean equals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    public static int length(String s) {
        return s == null ? 0 : s.length();
    }

    /**
     * Compares two values that may be null; a null sorts after any value when nullIsGreater, and
     * before it otherwise.
     */
    public static <T extends Comparable<? super T>> int compare(T o1, T o2, boolean nullIsGreater) {
        if (o1 == null || o2 == null) {
            if (o1 == o2) {
                return 0;
            }
            return (o1 == null) == nullIsGreater ? 1 : -1;
        }
        return o1.compareTo(o2);
    }

    /**
     * @return the first value that is not null, or null
     */
    @SafeVarargs
    public static <T> T coalesce(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static boolean in(long value, long[] values) {
        for (long v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean in(Object value, Object[] values) {
        return Arrays.asList(values).contains(value);
    }

    // // Strings and lists

    /**
     * Splits a comma separated list into its trimmed items; null or blank gives an empty list.
     */
    public static List<String> split(String list) {
        List<String> items = new ArrayList<String>();
        if (hasValue(list)) {
            for (String item : list.split(LIST_SEP)) {
                items.add(item.trim());
            }
        }
        return items;
    }

    public static List<String> toList(String list) {
        return split(list);
    }

    /**
     * Adds the items of a comma separated list to the collection.
     */
    public static void toCollection(String list, Collection<String> c) {
        c.addAll(split(list));
    }

    /**
     * Splits on the character; runs of it count as one and give no empty items.
     */
    public static String[] split(String s, char separator) {
        return StringUtils.split(s, separator);
    }

    /**
     * Splits on the whole separator text, which is not a regular expression.
     */
    public static String[] split(String s, String separator) {
        return StringUtils.splitByWholeSeparator(s, separator);
    }

    public static String join(Collection<?> c, String separator) {
        return StringUtils.join(c, separator);
    }

    /**
     * Writes the items as a comma separated list, as read by {@link #split(String)}.
     */
    public static String toString(Collection<?> c) {
        return toString(c, LIST_SEP);
    }

    public static String toString(Collection<?> c, String separator) {
        return toString(c == null ? null : c.toArray(), "", separator, "");
    }

    public static String toString(Object[] a, String prefix, String separator, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        if (a != null) {
            for (int i = 0; i < a.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(a[i]);
            }
        }
        return sb.append(suffix).toString();
    }

    /**
     * Replaces each case-insensitive match of the regular expression with the replacement text,
     * taken literally.
     */
    public static String replaceAllIgnoreCase(String s, String regex, String replacement) {
        if (s == null) {
            return null;
        }
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(s).replaceAll(
                Matcher.quoteReplacement(replacement));
    }

    /**
     * Hides the values of password, key, secret and token fields in a proto text dump.
     */
    public static String getRedactedProtoMessageString(String msg) {
        if (msg == null) {
            return null;
        }
        return REDACTED_FIELD.matcher(msg).replaceAll("$1\"<redacted>\"");
    }

    public static String stackElementsToString(StackTraceElement[] elements) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement e : elements) {
            sb.append("\tat ").append(e).append('\n');
        }
        return sb.toString();
    }

    public static String dumpStack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // // Threads and classes

    /**
     * Sleeps; an interrupt ends the sleep and is kept on the thread.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The implementation class named by the system property of the type's name, else the default.
     */
    public static Class<?> getImplClass(Class<?> type, Class<?> defaultImpl) {
        String name = SystemProperties.getOptional(type.getName());
        if (hasValue(name)) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                log.warn("Implementation class not found, type={}, impl={}", type.getName(), name);
            }
        }
        return defaultImpl;
    }

    /**
     * A new instance of the implementation class named by the system property of the type's name,
     * else of the default class; null if it cannot be made.
     */
    public static Object getImpl(Class<?> type, String defaultImplName) {
        String name = SystemProperties.getOptional(type.getName(), defaultImplName);
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            log.warn("Unable to create implementation, type={}, impl={}, {}", type.getName(), name, e.toString());
            return null;
        }
    }
}
