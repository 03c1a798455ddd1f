/*
 * Callbacks for moving between the active and idle states.
 */
package com.renrilin.activity;

public interface IUserActivityListener {

    /**
     * Called once on each move from idle back to active.
     */
    public abstract void active();

    /**
     * Called once on each move to idle after the idle delay has passed.
     */
    public abstract void idle();

}
