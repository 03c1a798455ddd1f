package com.renrilin.utils.properties;

import java.util.concurrent.TimeUnit;

/**
 * A time typed property, stored as a long in a defined time unit.
 */
public class TimeProperty extends LongProperty {

    private final TimeUnit definedUnit;

    /**
     * Create a new time property.
     * 
     * @param unit the unit the property value is defined in.
     * @return the new time property.
     */
    public static TimeProperty create(TimeUnit unit) {
        return new TimeProperty(unit);
    }

    /**
     * Constructs a property for {@link #create(TimeUnit)}.
     */
    private TimeProperty(TimeUnit unit) {
        definedUnit = unit;
    }

    /**
     * Obtain the time as the desired time unit.
     * 
     * This is PURPOSELY a non-primitive. It may be null.
     * 
     * Note, if the defined unit is set at microseconds and the desired unit is nanoseconds you will not be able to
     * retrieve precision nanoseconds
     */
    public Long getValue(TimeUnit unit) {
        Long value = getValue();

        // TimeUnit.convert truncates and saturates: 1500 ms asked for in seconds gives 1, and a
        // huge value in nanoseconds clamps to Long.MAX_VALUE.
        return value == null ? null : unit.convert(value, definedUnit);
    }

    public TimeUnit getDefinedUnit() {
        return definedUnit;
    }
}
