/*
 * Static helpers for pausing the current thread, waiting on a monitor, blocking until standard
 * input gives a line, listing live threads with optional stack traces, and waiting on a Future
 * within a total time budget. delay(ms, msg) and sleep both reach delay(ms), which logs
 * interruption and otherwise ignores it. logThreads and logThreadsAndStackTraces log the text that
 * dumpThreads builds from one snapshot of all threads.
 */
package com.renrilin.lang;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadUtils {

	private static final Logger log = LoggerFactory.getLogger(ThreadUtils.class);

    public static void delay(long ms, String msg) {
        log.info("Delaying " + ms + " ms: " + msg);
        delay(ms);
    }
    
    public static void sleep(long ms) {
    	delay(ms);
    }

    public static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption ends the sleep early and is only logged, so the caller returns with
            // less than ms elapsed and the thread's interrupt status cleared.
            log.info("Interrupted while sleeping.", e);
        }
    }

    public static void wait(Object monitor, long ms) {
    	// Object.wait needs the caller to hold the monitor's lock; an ms of 0 waits until
    	// notified.
    	synchronized (monitor) {
    		try {
    			monitor.wait(ms);
    		} catch (InterruptedException e) {
    			Thread.interrupted();
    		}
		}
    }
    
    public static void logThreads() {
        log.info(" ** THREADS ** " + dumpThreads(false));
    }
    
    public static void logThreadsAndStackTraces() {
        log.info(" ** THREADS AND STACK TRACES ** " + dumpThreads(true));
    }

    public static StringBuilder dumpThreads(boolean includeStack) {
        StringBuilder b = new StringBuilder();
        // One snapshot maps each live thread to its stack, so threads and stacks come from the
        // same moment.
        Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
        Set<Thread> threads = stacks.keySet();
        for (Thread t : threads) {
            StackTraceElement[] stack = stacks.get(t);

            // Dump thread
            b.append("\n + " + t + ", t.isDaemon = " + t.isDaemon());
            if (includeStack) {
                b.append("\n     Stack:");
                for (StackTraceElement trace : stack) {
                    b.append("\n       " + trace);
                }
            }
        }

        return b;
    }

    public static void waitForInput(String s) {
        try {
            // open up standard input
            log.info("Waiting for input: " + s);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

            // block until a line is read from standard input
            in.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Set<Thread> getThreads() {
        return Thread.getAllStackTraces().keySet();
    }

    
    /**
     * Invokes future.get(long,TimeUnit.MILLISECONDS) repeatedly until the total timeout value is hit, retrying
     * with the remaining time whenever the wait is interrupted.
     * 
     * @param future
     * @param timeoutMs
     * @return the result of the future
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public static final <T> T get(Future<T> future, long timeoutMs) throws ExecutionException, TimeoutException {
    	long start = System.currentTimeMillis();
    	while (true) {
    		try {
    			// Remaining time is the budget minus elapsed time, never below 0: with timeoutMs
    			// 1000 and an interruption after 700 ms, the retry waits 300 ms.
    			long timeToWaitMs = Math.max(timeoutMs - (System.currentTimeMillis() - start), 0);
    			return future.get( timeToWaitMs, TimeUnit.MILLISECONDS);
    		} catch (InterruptedException e) {
    			// ignore and keep trying
    		}
    	}
    }
    
    public static void main(String[] args) {
        log.info("threads=" + getThreads());

        logThreads();

        logThreadsAndStackTraces();
    }

}
