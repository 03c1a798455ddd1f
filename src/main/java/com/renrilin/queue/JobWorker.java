package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the jobs of a {@link JobQueue} on one or more worker threads: each thread takes the next
 * ready job, processes it and reports it finished back to the queue.
 *
 * @param <Job> the job type
 */
public abstract class JobWorker<Job extends IJob> {
    private static final Logger log = LoggerFactory.getLogger(JobWorker.class);

    protected final JobQueue<Job> queue;
    private final String name;
    private final List<Thread> threads = new ArrayList<Thread>();
    private volatile boolean running;

    public JobWorker(String name, JobQueue<Job> queue) {
        this.name = name;
        this.queue = queue;
    }

    /**
     * @return true if the job is done, false if it stopped before the end
     */
    public abstract boolean processJob(Job job) throws Throwable;

    public void start() {
        start(false);
    }

    public void start(boolean daemon) {
        start(daemon, 1);
    }

    /**
     * Starts the worker threads unless they are already running.
     */
    public synchronized void start(boolean daemon, int numThreads) {
        if (this.running) {
            return;
        }
        this.running = true;
        for (int i = 0; i < numThreads; i++) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, this.name + "-" + i);
            t.setDaemon(daemon);
            this.threads.add(t);
            t.start();
        }
    }

    /**
     * Stops taking jobs and interrupts the worker threads, which ends a job in progress.
     */
    public synchronized void stop() {
        this.running = false;
        for (Thread t : this.threads) {
            t.interrupt();
        }
        this.threads.clear();
    }

    /**
     * True once the worker is stopped or the calling worker thread has been interrupted; a job in
     * progress checks this to end early.
     */
    public boolean isInterrupted() {
        return !this.running || Thread.currentThread().isInterrupted();
    }

    private void work() {
        while (this.running) {
            Job job;
            try {
                job = this.queue.getNextJob();
            } catch (InterruptedException e) {
                break;
            }
            boolean done = false;
            this.queue.incrementWorkerCount();
            try {
                done = processJob(job);
            } catch (Throwable t) {
                // A failed job is finished so it is not taken again at once; one cut short by
                // stop stays unfinished for the next start.
                done = this.running;
                if (this.running) {
                    log.warn("Exception processing job, job={}, {}", job, t.toString(), t);
                }
            } finally {
                this.queue.decrementWorkerCount();
                this.queue.finish(job, done);
            }
        }
    }
}
