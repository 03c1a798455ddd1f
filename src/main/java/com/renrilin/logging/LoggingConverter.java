/*
 * Logger uses formatObject's text for any object shouldFormat accepts.
 */
package com.renrilin.logging;

public interface LoggingConverter {
    public boolean shouldFormat(Object o);

    public String formatObject(Object o);
}
