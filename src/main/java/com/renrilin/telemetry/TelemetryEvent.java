package com.renrilin.telemetry;

/**
 * Something measured once, reported as one point under its measurement name.
 */
public interface TelemetryEvent {

    String getName$$();
}
