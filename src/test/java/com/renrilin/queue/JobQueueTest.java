package com.renrilin.queue;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renrilin.io.CopyJob;

import org.junit.jupiter.api.Test;

class JobQueueTest {

    @Test
    void waiterReturnsWhenTheLastJobIsRemoved() throws Exception {
        final JobQueue<CopyJob> queue = new JobQueue<CopyJob>();
        queue.add(new CopyJob(1L));
        final Thread waiter = new Thread(() -> {
            try {
                queue.waitUntilCompleted();
            } catch (InterruptedException e) {
                // ends the thread
            }
        });
        waiter.setDaemon(true);
        waiter.start();
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        queue.remove(1L);
        waiter.join(5000);
        assertFalse(waiter.isAlive(), "still waiting although no job is left");
    }
}
