/*
 * Publishes anonymous app events asynchronously. publish wraps each event in a CpcPublisher task
 * and submits it to a small bounded thread pool. Each task reads the "platform-app-events-enabled"
 * general setting through getPublishingEnabled when it runs. If the setting parses as true, the
 * task drains the shared heldEvents buffer, bundles those events with its own and sends the bundle
 * to the CPC peer. If the setting is absent, the event is parked in heldEvents instead; any other
 * value drops it. stop shuts the pool down at once.
 */
package com.ixlatra.service.application.event;

import com.ixlatra.common.application.event.IPublishEventStrategy;
import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.protos.shared.application.event.AppEventMessage.AnonymousAppEventBundle;
import com.renrilin.protos.shared.application.event.AppEventStructure.AnonymousAppEvent;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.EvictingQueue;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;

/**
 * Publishes events by sending them to the CPC.
 */
public class PublishToCpcStrategy implements IPublishEventStrategy {

    private final static Logger log = LoggerFactory.getLogger(PublishToCpcStrategy.class);

    /**
     * Source of the peer controller and settings manager that every task reads at run time.
     */
    private final CPService app;

    /**
     * Built once in the constructor. After stop, submit throws RejectedExecutionException, which
     * publish logs at debug.
     */
    private final ExecutorService executorService;

    /**
     * Every property requires a restart because each is read once: the pool sizes when the
     * executor is built, and the held-queue size when heldEvents is created.
     */
    @PropertyContainer
    static class Config {
        /**
         * Capacity of the executor's ArrayBlockingQueue, which must be positive or construction
         * throws IllegalArgumentException. With the default pool sizes, one task runs and 256
         * wait, so the 258th pending event is rejected.
         */
        @Property(name = "c42.feature.app.events.queue.max.size",
                defaultValue = "256",
                requiresRestart = true)
        @PropertyDescription("Events Queue: Max Size. If the queue overflows " +
                "then incoming events will be discarded.")
        static IntProperty QUEUE_MAX_SIZE = IntProperty.create();


        /**
         * Core size; ThreadPoolExecutor throws IllegalArgumentException unless 0 <= min <= max and
         * max > 0.
         */
        @Property(name = "c42.feature.app.events.thread.pool.min.size",
                defaultValue = "1",
                requiresRestart = true)
        @PropertyDescription("Thread pool: Min Size")
        static IntProperty THREAD_POOL_MIN_SIZE = IntProperty.create();


        /**
         * Threads above the core size are only created once the bounded work queue is full. With
         * min and max both 1, events are sent one at a time in submission order.
         */
        @Property(name = "c42.feature.app.events.thread.pool.max.size",
                defaultValue = "1",
                requiresRestart = true)
        @PropertyDescription("Thread pool: Max Size")
        static IntProperty THREAD_POOL_MAX_SIZE = IntProperty.create();

        /**
         * Converted to milliseconds for the executor. It must be above zero, because
         * allowCoreThreadTimeOut(true) throws IllegalArgumentException otherwise. With the
         * default, the single thread exits after 300 s idle and is recreated on the next submit.
         */
        @Property(name = "c42.feature.app.events.thread.pool.keep.alive.sec",
                defaultValue = "300",
                requiresRestart = true)
        @PropertyDescription("Thread pool: Keep Alive in seconds")
        static TimeProperty THREAD_POOL_KEEP_ALIVE = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Bounds the EvictingQueue. Once it is full, each new held event pushes out the oldest
         * one.
         */
        @Property(name = "c42.feature.app.events.held.queue.max.size",
                defaultValue = "32",
                requiresRestart = true)
        @PropertyDescription("Held Events Queue: Max Size. A maximum of this many " +
                "events will be held for delayed publishing.")
        static IntProperty HELD_QUEUE_MAX_SIZE = IntProperty.create();
    }

    // buffer for events held while the publishing setting is not yet known.
    private final Queue<AnonymousAppEvent> heldEvents = EvictingQueue
            .create(Config.HELD_QUEUE_MAX_SIZE.getValue().intValue());


    public PublishToCpcStrategy(CPService app) {
        this.app = app;
        executorService = buildExecutorService();
    }

    /**
     * Daemon threads do not keep the JVM alive at exit, and the "AppEvent-%d" pattern numbers
     * threads AppEvent-0, AppEvent-1, and so on.
     */
    private final static ExecutorService buildExecutorService() {
        final ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("AppEvent-%d")
                .build();
        final BlockingQueue<Runnable> workQueue =
                new ArrayBlockingQueue<Runnable>(Config.QUEUE_MAX_SIZE.getValue().intValue());
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(Config.THREAD_POOL_MIN_SIZE.getValue().intValue(),
                Config.THREAD_POOL_MAX_SIZE.getValue().intValue(),
                Config.THREAD_POOL_KEEP_ALIVE.getValue(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS,
                workQueue, threadFactory);
        // want all threads to die quickly
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    @Override
    public void publish(AnonymousAppEvent event) {
        // A null event is dropped before any task is created, so CpcPublisher never sees null.
        if ((event == null)) {
            log.log(Level.DEBUG, "Null app event  submitted for publishing");
            return;
        }
        try {
            final CpcPublisher cpcPublisher = new CpcPublisher(event);
            executorService.submit(cpcPublisher);
        } catch (RejectedExecutionException ree) {
            // Happens when the work queue and all allowed threads are busy, or after stop. The
            // event is lost, not retried.
            log.debug("Incoming event was rejected. msg={}", ree.getMessage());
        } catch (Exception e) {
            log.warn("Failed to publish app event.", e);
        }

    }

    /**
     * Carries one event. The publish, hold or skip choice is made when the task runs, not when it
     * is submitted, so queued tasks follow the setting's latest value.
     */
    private class CpcPublisher implements Runnable {
        private final AnonymousAppEvent event;

        CpcPublisher(AnonymousAppEvent event) {
            this.event = event;
        }

        public void run() {
            try {
                final PublishingEnabled publishing = getPublishingEnabled();
                // Boolean.parseBoolean ignores case, so "true" or "TRUE" publishes. A null setting
                // holds the event. "false", "", "yes" or any other value skips it.
                if (publishing.isPublishing()) {
                    this.publish(getEventBundle());
                } else if (publishing.isHoldingEvents()) {
                    this.buffer(event);
                } else {
                    // We're not publishing, and we're not holding events.
                    log.debug("Skipping publish of AnonymousAppEvent");
                }
            } catch (Exception e) {
                // Without this catch, a failure would be captured in the discarded Future that
                // submit returns and never logged.
                log.warn("Failed to send AnonymousAppEvent to CPC", e, event);
            }
        }

        /**
         * Drains heldEvents under the same lock that buffer uses, so each held event goes into one
         * bundle only. Held events come first, oldest first, and this task's event comes last. For
         * example, 3 held events give a bundle of 4 and leave heldEvents empty.
         */
        private final AnonymousAppEventBundle getEventBundle() {
            final AnonymousAppEventBundle.Builder b = AnonymousAppEventBundle.newBuilder();
            // add the stored batch
            synchronized (heldEvents) {
                AnonymousAppEvent event;
                while ((event = heldEvents.poll()) != null) {
                    b.addEvent(event);
                }
            }
            // add the current event
            b.addEvent(this.event);
            return b.build();
        }

        /**
         * Returns quietly with a debug log when the CPC is not logged in or the peer is null. An
         * unavailable peer is logged at debug; any other failure is logged at warn with the
         * bundle.
         */
        private final void publish(AnonymousAppEventBundle bundle) {
            log.debug("Publishing AnonymousAppEventBundle: {}", bundle);
            try {
                PeerController pc = app.getPeer();
                if (!pc.isCPCLoggedIn()) {
                    log.debug("Abandoning publish. CPC is not logged in.");
                    return;
                }
                RemotePeer cpc = pc.getCPC();
                if (cpc == null) {
                    log.debug("Abandoning publish. CPC Peer is null.");
                    return;
                } else {
                    final ProtoWrapper protoMsg = ProtoFactory.wrapMessage(bundle);
                    cpc.sendMessage(protoMsg);
                }

            } catch (PeerUnavailableException pue) {
                log.debug("CPC Peer Unavailable. msg={}", pue.getMessage());

            } catch (Exception e) {
                log.warn("Unexpected failure to send AnonymousAppEventBundle to CPC", e, bundle);
            }
        }

        /**
         * The lock is needed because EvictingQueue is not thread-safe and the pool may run several
         * tasks at once. With the default size 32, the 33rd held event evicts the first.
         */
        private final void buffer(AnonymousAppEvent ev) {
            synchronized (heldEvents) {
                heldEvents.offer(ev);
            }
        }
    }

    @VisibleForTesting
    final PublishingEnabled getPublishingEnabled() {
        final String generalSetting = app.getSettingsManager()
                .getGeneralSetting("platform-app-events-enabled", null);
        return new PublishingEnabled(generalSetting);
    }

    @VisibleForTesting
    class PublishingEnabled {
        private final String publishSetting;

        PublishingEnabled(String publishSetting) {
            this.publishSetting = publishSetting;
        }

        boolean isPublishing() {
            return (publishSetting != null) ? Boolean.parseBoolean(publishSetting) : false;
        }

        boolean isHoldingEvents() {
            // Holding happens only when the setting is absent. Because isPublishing is false for a
            // null setting, this is true exactly when publishSetting is null.
            return !isPublishing() && (publishSetting == null);
        }

        @Override
        public String toString() {
            return "PublishingEnabled [publishSetting=" + publishSetting + ", isPublishing()="
                    + isPublishing() + ", isHoldingEvents()=" + isHoldingEvents() + "]";
        }

    }

    @Override
    public void stop() {
        try {
            executorService.shutdownNow();
        } catch (Exception e) {
            log.info("Publisher may not have shut down cleanly. msg={}", e.getMessage());
        }
    }
}
