package com.renrilin.swt.util;

import com.renrilin.utils.ThrottlerManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Widget;

/** Allows asynchronous execution of swt renderers. */
public class SWTExec
{

    /**
     * One worker thread runs all tasks in order; the unbounded queue keeps them from being
     * rejected until shutdown.
     */
    private static final BlockingQueue<Runnable> queue     = new LinkedBlockingQueue<Runnable>();
    private static final ThreadPoolExecutor      exec      = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, queue,
                                                                   new SWTRejectedTask());
    private static final ThrottlerManager        throttler = new ThrottlerManager(1000);
    private static final ThrottlerManager.ThrottlerInstance throttle = throttler.getInstance();

    /** Runs the widget renderer if not disposed. */
    public static void run(Widget w, Runnable r) {
        if (w.isDisposed() || w.getDisplay().isDisposed()) {
            return;
        }
        // Returns at once; r runs later on the display thread, and never if the widget is disposed
        // first.
        Runnable task = getTask(w, r);
        exec.execute(task);
    }

    /** Run the renderer in the background but also block until it completes. */
    public static void runAndWait(Widget w, Runnable r) {
        if (w.isDisposed() || w.getDisplay().isDisposed()) {
            return;
        }
        if (Thread.currentThread() == w.getDisplay().getThread()) {
            // Already on the display thread: run in place, since waiting here would block syncExec
            new SWTTask(w, r).run();
            return;
        }
        Runnable task = getTask(w, r);
        // Run the task and wait for completion
        Future<?> f = exec.submit(task);
        try {
            // An interrupt while waiting returns early without the task having run.
            f.get();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (CancellationException e) {
            // Rejected after shutdown; nothing to wait for
        } catch (InterruptedException e) {
            // Ignore this one
        }
    }

    /** Runs this runnable later. */
    public static void runLater(final Widget w, final Runnable r, long delay) {
        // Each call makes its own Timer thread; the task goes through run(), so it is still
        // throttled and checked for dispose.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                SWTExec.run(w, r);
            }
        };
        timer.schedule(task, delay);
    }

    public static void shutdown() {
        exec.shutdownNow();
    }

    private static Runnable getTask(final Widget w, final Runnable r) {
        final SWTTask uiTask = new SWTTask(w, r);
        Runnable task = new Runnable() {

            @Override
            public void run() {
                if (w.isDisposed() || w.getDisplay().isDisposed()) {
                    return;
                }

                // Slow down the buffer to throttle high usage of swt messages
                throttler.setRunDuration(800L);
                throttle.throttle();

                if (w.isDisposed() || w.getDisplay().isDisposed()) {
                    return;
                }
                // syncExec keeps the single worker blocked until the UI thread has run the task,
                // so tasks reach the UI one at a time.
                w.getDisplay().syncExec(uiTask);
            }
        };
        return task;
    }

    private static class SWTRejectedTask implements RejectedExecutionHandler
    {

        @Override
        public void rejectedExecution(Runnable task, ThreadPoolExecutor e) {
            // Do nothing (the SWTTask may be rejected after dispose is called, this prevents mass exceptions being
            // thrown in this scenario); a waiting future is cancelled so its caller is released
            if (task instanceof Future) {
                ((Future<?>) task).cancel(false);
            }
        }
    }

    public static ThrottlerManager.ThrottlerInstance getThrottler() {
        return throttle;
    }

    private static class SWTTask implements Runnable
    {
        private final Widget   w;
        private final Runnable r;

        public SWTTask(Widget w, Runnable r) {
            this.w = w;
            this.r = r;
        }

        @Override
        public void run() {
            if (w.isDisposed() || w.getDisplay().isDisposed()) {
                return;
            }
            r.run();
        }

    }
}
