/*
 * Logger that puts a fixed prefix, with no separator, before every message built through
 * buildMessage; log(Level, ...) skips buildMessage and gets no prefix.
 */
package com.renrilin.logging;

public class PrefixLogger extends Logger {

    private final String logPrefix;

    private PrefixLogger(final Class<?> clazz, final String prefix) {
        super(clazz);
        logPrefix = prefix;
    }

    private PrefixLogger(final String name, final String prefix) {
        super(name);
        logPrefix = prefix;
    }

    public static final PrefixLogger getLogger(final Class<?> clazz, final String prefix) {
        return new PrefixLogger(clazz, prefix);
    }

    public static final PrefixLogger getLogger(final String name, final String prefix) {
        return new PrefixLogger(name, prefix);
    }

    @Override
    protected String buildMessage(final String message, final Object... objects) {
        // A null message becomes the prefix followed by "null", as with error(throwable).
        return super.buildMessage(logPrefix + message, objects);
    }

}
