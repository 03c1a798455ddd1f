package com.renrilin.queue;

/**
 * A job held in a {@link JobQueue}; the queue starts, stops, pauses and cancels it.
 */
public interface IJob {

    long getId();

    boolean isDone();

    boolean isCanceled();

    boolean isPaused();

    boolean isRunning();

    void setPaused(boolean paused);

    void start();

    void stop(boolean done);

    void cancel();
}
