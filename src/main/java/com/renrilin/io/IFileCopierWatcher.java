package com.renrilin.io;

/**
 * Follows the jobs of a FileCopier.
 */
public interface IFileCopierWatcher {

    /**
     * The job's progress or state changed.
     */
    void notify(CopyJob job);

    /**
     * The job's state should be saved.
     */
    void save();

    /**
     * True when the copying thread should stop.
     */
    boolean isInterrupted();
}
