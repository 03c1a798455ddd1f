/*
 * Declares tunable service settings as static typed property fields, grouped into nested
 * containers for the event bus executor, the service executors, settings publishing, migration
 * backup retention and the HTTP server. Each field carries a property name, a default written as a
 * string, a flag for whether a change needs a restart, and a description. TimeProperty fields also
 * fix the unit their value is read in. Every class here has a private constructor, so the fields
 * are only reached statically.
 */
package com.ixlatra.service;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

public final class CpsProperty {

    private CpsProperty() {
        // not instantiable
    }

    /**
     * Settings for the event bus executor; every value here is marked as needing a restart to take
     * effect.
     */
    @PropertyContainer
    public static final class EventBus {
        private EventBus() {
            // do nothing
        }

        /**
         * With MAX_THREAD_COUNT, the defaults let the pool start with 1 thread and grow to 4.
         */
        @Property(name = "eventBus-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the event bus executor")
        public static final IntProperty INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "eventBus-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the event bus executor")
        public static final IntProperty MAX_THREAD_COUNT = IntProperty.create();

        /**
         * The value is read in seconds, so the default "5" means five seconds of idle time.
         */
        @Property(name = "eventBus-keepAlive", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the event bus executor")
        public static final TimeProperty KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);

        /**
         * Default capacity is 2048 queued tasks.
         */
        @Property(name = "eventBus-queueSize", defaultValue = "2048", requiresRestart = true)
        @PropertyDescription("Size of queue used by the event bus executor")
        public static final IntProperty QUEUE_SIZE = IntProperty.create();
    }

    /**
     * Thread settings for two service executors; the scheduled one has only an initial count,
     * while the message one also has a maximum and a keep-alive.
     */
    @PropertyContainer
    public static final class ServiceExecutors {
        private ServiceExecutors() {
            // do nothing
        }

        @Property(name = "serviceScheduledExecutor-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the scheduled service executor")
        public static final IntProperty SCHEDULED_INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "serviceMessageExecutor-initThreadCount", defaultValue = "1", requiresRestart = true)
        @PropertyDescription("Initial number of threads for the message service executor")
        public static final IntProperty MSG_INIT_THREAD_COUNT = IntProperty.create();

        @Property(name = "serviceMessageExecutor-maxThreadCount", defaultValue = "4", requiresRestart = true)
        @PropertyDescription("Maximum number of threads for the message service executor")
        public static final IntProperty MSG_MAX_THREAD_COUNT = IntProperty.create();
        /**
         * Read in seconds, like the event bus keep-alive; the default is five seconds.
         */
        @Property(name = "serviceMessageExecutor-keepAlive", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("How long to keep idle threads alive for the message service executor")
        public static final TimeProperty MSG_KEEP_ALIVE_SECONDS = TimeProperty.create(TimeUnit.SECONDS);
    }

    @PropertyContainer
    public static final class Settings {
        private Settings() {
            // do nothing
        }

        /**
         * Read in milliseconds, so the default 900000 is 900 seconds, or 15 minutes.
         */
        @Property(name = "settings-retryDelayMillis", defaultValue = "900000", requiresRestart = true)
        @PropertyDescription("Time to wait before retrying publishing settings")
        public static final TimeProperty PUBLISH_RETRY_WORKER_DELAY_MILLIS = TimeProperty.create(TimeUnit.MILLISECONDS);
    }

    @PropertyContainer
    public static final class Migration {

        private Migration() {
            // do nothing.
        }

        /**
         * These two migration settings are the only properties here with requiresRestart false;
         * both default to 7.
         */
        @Property(name = "c42.migration.numDaysToKeep", defaultValue = "7", requiresRestart = false)
        @PropertyDescription("The number of days should we keep a backup locally")
        public static final IntProperty NUM_DAYS_TO_KEEP_BACKUPS = IntProperty.create();

        @Property(name = "c42.migration.numLocalBackupsToKeep", defaultValue = "7", requiresRestart = false)
        @PropertyDescription("The number of minimum backups should we keep locally")
        public static final IntProperty NUM_LOCAL_BACKUPS_TO_KEEP = IntProperty.create();
    }

    @PropertyContainer
    public static final class HttpServer {

        private HttpServer() {
            // private; do nothing
        }

        /**
         * Default cap of 10 server threads.
         */
        @Property(name = "httpServer-maxThreadCount", defaultValue = "10", requiresRestart = true)
        @PropertyDescription("The maximum number of threads used by the http server")
        public static final IntProperty SERVER_MAX_THREADS = IntProperty.create();
        /**
         * Defaults to "false", so the server stays enabled unless this is set to true.
         */
        @Property(name = "httpServer-disabled", defaultValue = "false", requiresRestart = true)
        @PropertyDescription("Whether or not the http server is disabled")
        public static final BooleanProperty DISABLED = BooleanProperty.create();

    }
}
