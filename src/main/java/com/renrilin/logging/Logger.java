/*
 * Wraps a log4j2 logger so callers pass a message with "{}" placeholders plus any objects, and
 * each event carries one pre-rendered string. Each level method checks its level first, then
 * buildMessage calls the static processObjects, which fills placeholders, appends leftover values
 * (expanding arrays, collections and maps up to ten items), and ends with the text and stack trace
 * of any Throwable. The result is wrapped in C42MapMessage together with the logger's metadata
 * map. Entry and exit calls log at a custom FLOW level between DEBUG and TRACE, prefixed with the
 * caller's class, method and line. An optional LoggingConverter, shared by all instances and set
 * once, renders the objects it claims.
 */
package com.renrilin.logging;

import com.google.common.base.Supplier;
import com.google.common.collect.Iterators;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.message.MapMessage;

/**
 * This is the main interface for performing logging.
 */
public class Logger {

    /**
     * log4j2 ranks DEBUG at 500 and TRACE at 600, so FLOW sits at 550: entry and exit lines appear
     * when the logger is configured at TRACE but not at DEBUG.
     */
    private static final Level FLOW_LOG_LEVEL = Level.forName("FLOW",
        (Level.DEBUG.intLevel() + Level.TRACE.intLevel()) / 2);

    /**
     * Placeholder that processObjects replaces in order; the replace call there assumes its length
     * is 2.
     */
    private static final String TOKEN = "{}";

    /**
     * Most elements or map entries printed for one array, collection or map before the rest are
     * summarised as "... N more".
     */
    private static final int LIST_LIMIT = 10;

    /**
     * Shared by every Logger instance and by the static formatting helpers; while it is null, no
     * object gets custom formatting.
     */
    private static LoggingConverter loggingConverter;

    /**
     * May be null; when present, its entries are put into each message object this logger emits.
     */
    private final Map<String, String> msgMetadata;

    private final org.apache.logging.log4j.Logger log;

    protected Logger(Class<?> clazz) {
        this(clazz, null);
    }

    /**
     * Constructors are protected, so instances come from LoggerFactory or from subclasses such as
     * PrefixLogger.
     */
    protected Logger(Class<?> clazz, Map<String, String> msgMetadata) {
        this.log = LogManager.getLogger(clazz);
        this.msgMetadata = msgMetadata;
    }

    protected Logger(String name) {
        this(name, null);
    }

    protected Logger(String name, Map<String, String> msgMetadata) {
        this.log = LogManager.getLogger(name);
        this.msgMetadata = msgMetadata;
    }

    public final boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    public final boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    public final boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public final boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public final boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public final boolean isEnabled(final Level level) {
        return log.isEnabled(level);
    }

    /**
     * True only when the configured level includes the custom FLOW level; entry and exit return
     * early otherwise.
     */
    public final boolean isEntryExitEnabled() {
        return log.isEnabled(FLOW_LOG_LEVEL);
    }

    /**
     * Formats through processObjects before log4j checks the level and hands log4j a plain string,
     * so no metadata is attached and the buildMessage override of a subclass is not applied.
     */
    public void log(final Level level, final String msg, final Object... objects) {
        log.log(level, processObjects(msg, objects));
    }

    /**
     * A lone throwable goes through error(null, throwable): with no message and no placeholders it
     * lands in the leftover pass of processObjects, so the output is the throwable text followed
     * by "STACKTRACE:: " and its trace.
     */
    public void error(final Throwable throwable) {
        if (isErrorEnabled()) {
            error(null, throwable);
        }
    }

    public void error(final String message, final Object... objects) {
        if (isErrorEnabled()) {
            // Formatting runs only after the level check, so a disabled level costs just the check
            // and the varargs array.
            log.error(new C42MapMessage(buildMessage(message, objects), msgMetadata));
        }
    }

    /**
     * Suppliers are evaluated only when ERROR is enabled, in argument order, and their results
     * fill placeholders like ordinary objects; first must not be null.
     */
    public void error(final String message, final Supplier<?> first, final Supplier<?>... suppliers) {
        if (isErrorEnabled()) {
            error(message, suppliersToObjects(first, suppliers));
        }
    }

    /**
     * Any exception from the callable propagates to the caller. Its result is used as the whole
     * message with no objects, so any "{}" in it stays literal.
     */
    public void error(final Callable<java.lang.String> callable) throws Exception {
        if (isErrorEnabled() && callable != null) {
            error(callable.call());
        }
    }

    /**
     * A null supplier is ignored rather than logged.
     */
    public void error(final Supplier<java.lang.String> supplier) {
        if (isErrorEnabled() && supplier != null) {
            error(supplier.get());
        }
    }

    public void warn(final Throwable throwable) {
        if (isWarnEnabled()) {
            warn(null, throwable);
        }
    }

    public void warn(final String message, final Object... objects) {
        if (isWarnEnabled()) {
            log.warn(new C42MapMessage(buildMessage(message, objects), msgMetadata));
        }
    }

    public void warn(final String message, final Supplier<?> first, final Supplier<?>... suppliers) {
        if (isWarnEnabled()) {
            warn(message, suppliersToObjects(first, suppliers));
        }
    }

    public void warn(final Callable<java.lang.String> callable) throws Exception {
        if (isWarnEnabled() && callable != null) {
            warn(callable.call());
        }
    }

    public void warn(final Supplier<java.lang.String> supplier) {
        if (isWarnEnabled() && supplier != null) {
            warn(supplier.get());
        }
    }

    /**
     * The info, debug and trace families mirror the error family, differing only in the level
     * checked and the log4j method called.
     */
    public void info(final String message, final Object... objects) {
        if (isInfoEnabled()) {
            log.info(new C42MapMessage(buildMessage(message, objects), msgMetadata));
        }
    }

    public void info(final String message, final Supplier<?> first, final Supplier<?>... suppliers) {
        if (isInfoEnabled()) {
            info(message, suppliersToObjects(first, suppliers));
        }
    }

    public void info(final Callable<java.lang.String> callable) throws Exception {
        if (isInfoEnabled() && callable != null) {
            info(callable.call());
        }
    }

    public void info(final Supplier<java.lang.String> supplier) {
        if (isInfoEnabled() && supplier != null) {
            info(supplier.get());
        }
    }

    public void debug(final String message, final Object... objects) {
        if (isDebugEnabled()) {
            log.debug(new C42MapMessage(buildMessage(message, objects), msgMetadata));
        }
    }

    public void debug(final String message, final Supplier<?> first, final Supplier<?>... suppliers) {
        if (isDebugEnabled()) {
            debug(message, suppliersToObjects(first, suppliers));
        }
    }

    public void debug(final Callable<java.lang.String> callable) throws Exception {
        if (isDebugEnabled() && callable != null) {
            debug(callable.call());
        }
    }

    public void debug(final Supplier<java.lang.String> supplier) {
        if (isDebugEnabled() && supplier != null) {
            debug(supplier.get());
        }
    }

    public void trace(final String message, final Object... objects) {
        if (isTraceEnabled()) {
            log.trace(new C42MapMessage(buildMessage(message, objects), msgMetadata));
        }
    }

    public void trace(final String message, final Supplier<?> first, final Supplier<?>... suppliers) {
        if (isTraceEnabled()) {
            trace(message, suppliersToObjects(first, suppliers));
        }
    }

    public void trace(final Callable<java.lang.String> callable) throws Exception {
        if (isTraceEnabled() && callable != null) {
            trace(callable.call());
        }
    }

    public void trace(final Supplier<java.lang.String> supplier) {
        if (isTraceEnabled() && supplier != null) {
            trace(supplier.get());
        }
    }

    /**
     * Passes a null message and an empty array, so only the source prefix and "ENTRY " are logged.
     */
    public void entry() {
        _entry(null);
    }

    /**
     * With no message the values are joined by the leftover pass: entry(5, "x") logs the source
     * prefix followed by "ENTRY 5, x".
     */
    public void entry(final Object... objects) {
        _entry(null, objects);
    }

    public void entry(final String msg, final Object... objects) {
        _entry(msg, objects);
    }

    /**
     * Each public entry overload calls this directly, which keeps the original caller at the stack
     * depth getSourceString expects; an extra wrapper call in between would report the wrong
     * frame.
     */
    private final void _entry(final String msg, final Object... objects) {
        if (!isEntryExitEnabled()) {
            return;
        }
        final StringBuilder sb = new StringBuilder(getSourceString());
        sb.append("ENTRY ");
        // Without this check buildMessage would still run, and in PrefixLogger a bare ENTRY line
        // would gain the prefix followed by "null".
        if (hasValue(msg) || hasElements(objects)) {
            sb.append(buildMessage(msg, objects));
        }
        log.log(FLOW_LOG_LEVEL, new C42MapMessage(sb.toString(), msgMetadata));
    }

    public void exit() {
        _exit(null, null);
    }

    /**
     * Returns its argument so a method can end with return log.exit(value). Because this
     * non-varargs overload wins overload resolution, exit("done") logs "return done" instead of
     * treating "done" as a message.
     */
    public <ReturnValue> ReturnValue exit(final ReturnValue returnValue) {
        _exit(null, returnValue);
        return returnValue;
    }

    public void exit(final String msg, final Object... objects) {
        _exit(msg, null, objects);
    }

    private final <ReturnValue> void _exit(final String msg, final ReturnValue rv, final Object... objects) {
        if (!isEntryExitEnabled()) {
            return;
        }
        final StringBuilder sb = new StringBuilder(getSourceString());
        sb.append("EXIT ");
        // exit(ReturnValue) never passes a message, so exit(null) falls through both branches and
        // logs just "EXIT ".
        if (rv != null) {
            sb.append(buildMessage("return {}", rv));
        } else if (hasValue(msg) || hasElements(objects)) {
            sb.append(buildMessage(msg, objects));
        }
        log.log(FLOW_LOG_LEVEL, new C42MapMessage(sb.toString(), msgMetadata));
    }

    public String getName() {
        return log.getName();
    }

    /**
     * @param first Supplier to execute
     * @param suppliers Supplier varargs to call in sequence
     * @return {@link Object[]} of resulting objects evaluated from <code>suppliers</code>
     */
    private static Object[] suppliersToObjects(
        final Supplier<?> first,
        final Supplier<?>[] suppliers) {

        // Sized for first plus the varargs; an exception from any get() propagates before anything
        // is logged.
        final List<Object> objects = new ArrayList<>(suppliers.length + 1);

        objects.add(first.get());

        for (final Supplier<?> supplier : suppliers) {
            objects.add(supplier.get());
        }

        return objects.toArray();
    }

    /**
     * Hook overridden by PrefixLogger. Every level method and every entry or exit call with
     * content routes through it, while log(Level, ...) and the static processObjects do not.
     */
    protected String buildMessage(final String message, final Object... objects) {
        return processObjects(message, objects);
    }

    @Override
    public String toString() {
        return new StringBuilder("Logger[").append(log).append("]").toString();
    }

    /**
     * After a non-null converter is set, any later call throws, even with the same converter; a
     * first call with null leaves the field unset.
     */
    public static final void setLoggingConverter(final LoggingConverter converter) {
        if (loggingConverter != null) {
            throw new RuntimeException("Unable to add another LoggingConverter, only one allowed.");
        }
        loggingConverter = converter;
    }

    /**
     * Trace: message "a {} b {}" with objects "x", an exception e, "y" and "z" gives "a x b y, z,
     * " followed by e's text and stack trace. The exception is skipped by the placeholder pass,
     * "z" is left over, and throwables always come last.
     */
    public static final String processObjects(final String message, final Object... objects) {

        // return the original message right away if we have nothing to do here.
        if (objects == null || objects.length <= 0) {
            // A null message is returned as null, and any "{}" in the message stays literal.
            return message;
        }

        final int numObjects = objects.length;
        // countMatches returns 0 for a null message, so with a null message every object goes to
        // the leftover pass.
        final int numBrackets = StringUtils.countMatches(message, TOKEN);
        int replaced = 0;

        int searchIdx = 0;

        final List<Throwable> throwables = new ArrayList<Throwable>(1);
        final StringBuilder buffer = new StringBuilder(message != null ? message : "");

        // Stops once every placeholder has a value or the objects run out; a throwable never
        // consumes a placeholder, so the value after an exception fills the next "{}".
        for (int i = 0; replaced < numBrackets && i < numObjects; i++) {
            if (objects[i] instanceof Throwable) {
                throwables.add((Throwable) objects[i]);
            } else {
                replaced++;

                // try to replace the token with the supplied object
                final int foundIdx = buffer.indexOf(TOKEN, searchIdx);
                if (foundIdx == -1) {
                    break;
                }
                // Placeholder values go through toString below, which expands Object arrays, maps
                // and collections but leaves long[] and int[] to their own toString.
                final String replacement = toString(objects[i]);
                buffer.replace(foundIdx, foundIdx + 2, replacement);
                // Searching resumes after the inserted text, so a "{}" inside a value is not
                // itself replaced.
                searchIdx = foundIdx + replacement.length();
            }
        }

        // Now pick up any objects we didn't use
        for (int i = replaced + throwables.size(); i < numObjects; i++) {
            // This leftover pass starts at replaced plus the throwables seen so far, which is the
            // index where the placeholder pass stopped; exceptions found here are also deferred to
            // the end.
            if (objects[i] instanceof Throwable) {
                throwables.add((Throwable) objects[i]);
            } else {
                // A blank buffer gets no leading separator, so a null message with objects "a" and
                // "b" yields "a, b".
                if (hasValue(buffer.toString())) {
                    buffer.append(", ");
                }
                if (objects[i] == null) {
                    buffer.append("null");
                } else if (objects[i] instanceof Object[]) {
                    processArray(buffer, (Object[]) objects[i]);
                } else if (objects[i] instanceof long[]) {
                    // Unlike placeholder values, leftover long[] and int[] values are expanded
                    // through boxed copies.
                    processArray(buffer, ArrayUtils.toObject((long[]) objects[i]));
                } else if (objects[i] instanceof int[]) {
                    processArray(buffer, ArrayUtils.toObject((int[]) objects[i]));
                } else if (objects[i] instanceof Map<?, ?>) {
                    processMap(buffer, (Map<?, ?>) objects[i]);
                } else if (objects[i] instanceof java.util.Collection<?>) {
                    processCollection(buffer, (Collection<?>) objects[i]);
                } else if ((loggingConverter != null) && loggingConverter.shouldFormat(objects[i])) {
                    processObject(buffer, objects[i]);
                } else {
                    buffer.append(objects[i].toString());
                }
            }
        }

        // Throwables are appended after all other text, in the order they appeared among the
        // arguments.
        processThrowables(buffer, throwables);

        return buffer.toString();
    }

    /**
     * Renders one placeholder value; null becomes "null".
     */
    private static final String toString(final Object o) {
        if (o == null) {
            return "null";
        }
        final StringBuilder buffer = new StringBuilder();
        if (o instanceof Object[]) {
            processArray(buffer, (Object[]) o);
        } else if (o instanceof Map<?, ?>) {
            processMap(buffer, (Map<?, ?>) o);
        } else if (o instanceof java.util.Collection<?>) {
            processCollection(buffer, (Collection<?>) o);
        } else if ((loggingConverter != null) && loggingConverter.shouldFormat(o)) {
            processObject(buffer, o);
        } else {
            buffer.append(o.toString());
        }

        return buffer.toString();
    }

    /**
     * Each throwable adds its toString and a newline, then "STACKTRACE:: " and the printed trace,
     * which repeats that toString line at its top. For an SQLException, only the toString of the
     * immediate next exception is added, not its trace or any further chain.
     */
    private static final void processThrowables(final StringBuilder builder, final List<Throwable> throwables) {
        for (final Throwable t : throwables) {
            if (hasValue(builder.toString())) {
                builder.append(", ");
            }

            builder.append(t.toString()).append("\n");

            final StringWriter sw = new StringWriter(1024);
            final PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            builder.append("STACKTRACE:: ");
            builder.append(sw.toString());

            if (t instanceof SQLException) {
                final SQLException sqlException = (SQLException) t;
                if (sqlException.getNextException() != null) {
                    builder.append("\nNEXT EXCEPTION:: ");
                    builder.append(sqlException.getNextException().toString());
                }
            }
        }
    }

    private static StringBuilder processArray(final StringBuilder buffer, final Object[] items) {
        // Arrays.asList gives a list view of the array, so the collection rules and limit apply
        // unchanged.
        return processCollection(buffer, Arrays.asList(items));
    }

    /**
     * This method is used to see the contents of all types of {@link Collection}s. If the count of items in the
     * {@link Collection} is over the limit of 10 set by {@link #LIST_LIMIT}, it will display how many are not
     * displayed.
     */
    private static <T> StringBuilder processCollection(final StringBuilder buffer, final Collection<T> items) {
        if (items == null) {
            buffer.append("null");
            return buffer;
        }
        buffer.append("[");
        final Iterator<T> iter = items.iterator();

        int cnt = 0;

        while (iter.hasNext()) {
            final T obj = iter.next();
            // Null elements print nothing but still use one of the ten slots.
            if (obj == null) {
                cnt++;
                continue;
            }

            // Trace with elements 1 to 12: the first nine are each followed by ",", the tenth is
            // appended, and Iterators.size counts the two remaining by draining the iterator,
            // giving "[1,2,3,4,5,6,7,8,9,10, ... 2 more]".
            if (++cnt != LIST_LIMIT) {
                buffer.append(obj.toString());
                if (iter.hasNext()) {
                    buffer.append(",");
                }
            } else {
                buffer.append(obj.toString());
                if (iter.hasNext()) {
                    buffer.append(", ... ");
                    buffer.append(Iterators.size(iter));
                    buffer.append(" more");
                }
                break;
            }
        }
        buffer.append("]");
        return buffer;
    }

    /**
     * This method is used to see the contents of all types of {@link Map}s. If the count of items in the {@link Map}
     * map is over the limit of 10 set by {@link #LIST_LIMIT}, it will display how many are not displayed.
     */
    private static <K, V> StringBuilder processMap(final StringBuilder buffer, final Map<K, V> items) {
        if (items == null) {
            buffer.append("null");
            return buffer;
        }

        int count = 0;

        buffer.append("[");
        final Set<Map.Entry<K, V>> entrySet = items.entrySet();
        // Stops after 10 entries; the trailing "more" count uses the entry set size, so 12 entries
        // print 10 then ", ... 2 more". A null key prints as "null".
        for (final Map.Entry<K, V> entry : entrySet) {
            // Keys and values are appended as their string values, so nested collections use their
            // own toString rather than the ten-item limit.
            buffer.append("{").append(entry.getKey()).append("=").append(entry.getValue()).append("}");
            if (++count >= LIST_LIMIT) {
                break;
            }
            // No comma follows the last entry or the tenth, where the loop has already broken; the
            // "more" suffix brings its own ", ".
            if (count < items.size()) {
                buffer.append(",");
            }
        }
        if (entrySet.size() > LIST_LIMIT) {
            buffer.append(", ... ").append(entrySet.size() - LIST_LIMIT).append(" more");
        }
        buffer.append("]");
        return buffer;
    }

    /**
     * Method displays objects with a customization of their logging.
     */
    private static StringBuilder processObject(final StringBuilder buffer, final Object o) {
        // Reached only after shouldFormat returned true, which requires a non-null converter.
        final String msgStr = loggingConverter.formatObject(o);
        buffer.append(msgStr);
        return buffer;
    }

    /**
     * Whitespace-only strings count as empty; callers use this to decide whether a ", " separator
     * is needed.
     */
    private static boolean hasValue(final String str) {
        return str != null ? str.trim().length() > 0 : false;
    }

    public static boolean hasElements(final Object[] array) {
        return array != null && array.length > 0;
    }

    /**
     * Fits text to exactly length characters. Shorter text is space-padded, on the right when
     * leftJustify. Longer text keeps its start when leftJustify and its end otherwise, so class
     * names keep their simple name. trimOrPad("abcdef", 4, false) gives "cdef", and null gives
     * four spaces.
     */
    private static String trimOrPad(String string, final int length, final boolean leftJustify) {
        final String formatString = "%" + (leftJustify ? "-" : "") + length + "s";

        if (string == null) {
            string = "";
        } else if (string.length() <= length) {
            // do nothing
        } else {
            if (leftJustify) {
                string = string.substring(0, length);
            } else {
                string = string.substring(string.length() - length);
            }
        }
        return String.format(formatString, string);
    }

    protected static String getSourceString() {
        // Frame 4 skips getStackTrace, this method, _entry or _exit, and the public entry or exit
        // overload, so it names the code that called entry or exit; a shorter stack yields
        // "[unknown source] ".
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        final StackTraceElement src = stack.length <= 4 ? null : stack[4];
        if (src != null) {
            // 1 bracket, 30 class characters, '#', 15 method characters, ':', 4 line characters
            // and "] " add up to 54, the exact output length.
            final StringBuilder sb = new StringBuilder(54);
            sb.append('[');
            sb.append(trimOrPad(src.getClassName(), 30, false));
            sb.append('#');
            sb.append(trimOrPad(src.getMethodName(), 15, true));
            sb.append(':');
            sb.append(trimOrPad(Integer.toString(src.getLineNumber()), 4, true));
            sb.append("] ");
            return sb.toString();
        }
        return "[unknown source] ";
    }

    /**
     * Map message that carries an already formatted text along with the logger's metadata.
     */
    private static class C42MapMessage extends MapMessage {
        private static final long serialVersionUID = 4958590001944602745L;

        private final String formattedMsg;

        /**
         * Metadata entries become this message's map data, while the text stays the prebuilt
         * string; a null map adds none.
         */
        C42MapMessage(final String formattedMsg, final Map<String, String> msgMetadata) {
            this.formattedMsg = formattedMsg;
            if (msgMetadata != null) {
                this.putAll(msgMetadata);
            }
        }

        /**
         * These overrides give layouts asking for the message text the prebuilt string, instead of
         * MapMessage's rendering of the map entries.
         */
        @Override
        public String getFormattedMessage() {
            return formattedMsg;
        }

        @Override
        public String asString() {
            return this.getFormattedMessage();
        }

        @Override
        public void formatTo(final StringBuilder buffer) {
            buffer.append(formattedMsg);
        }
    }
}
