/*
 * Makes Publisher delivery asynchronous: send only adds the event to a queue. A worker thread,
 * started in the constructor, takes events off the queue and delivers them through sendSynch.
 * close() closes that queue.
 */
package com.renrilin.event;

import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;

public class QueuePublisher extends Publisher {
    private final Queue<IEvent> queue = new Queue<IEvent>();

    public QueuePublisher(String workerName) {
        if (workerName == null) {
            workerName = hashCode() + "";
        }
        new PublisherWorker("QPub-" + workerName, queue).start();
    }

    public void close() {
        queue.close();
    }

    @Override
    public void send(IEvent event) {
        queue.add(event);
    }

    /**
     * Delivers on the caller's thread, bypassing the queue; the worker also calls this.
     */
    public void sendSynch(IEvent event) {
        super.send(event);
    }

    private class PublisherWorker extends QueueWorker<IEvent> {
        public PublisherWorker(String threadName, Queue<IEvent> queue) {
            super(threadName, queue);
        }

        @Override
        protected void handle(IEvent event) {
            sendSynch(event);
        }
    }
}
