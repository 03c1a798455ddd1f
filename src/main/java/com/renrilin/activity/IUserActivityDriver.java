/*
 * Contract for a source that reports when the user last acted.
 */
package com.renrilin.activity;

public interface IUserActivityDriver {

    /**
     * Watchers compare successive readings and treat any change as new activity.
     */
    public abstract long getLastActivityTimeInMs();

}
