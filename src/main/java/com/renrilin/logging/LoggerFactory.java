/*
 * Hands out Logger and PrefixLogger instances and a fixed set of named loggers, after a static
 * initializer has run the C42LoggerConfig bootstrap. Class initialization runs that bootstrap
 * before any getLogger call returns. Each call builds a new wrapper, and nothing here caches them.
 */
package com.renrilin.logging;

public class LoggerFactory {

    private static final CustomLoggers customLoggers = new CustomLoggers();

    /**
     * Maps each custom logger to the log4j logger name it is looked up under.
     */
    protected static enum CustomLoggerName {

        HISTORY("HistoryLogger"),
        PEER("PeerLogger"),
        REST("RestLogger"),
        REQUEST("org.eclipse.jetty.server.RequestLog"),
        STATS("StatsLogger"),
        RECOVERY("RecoveryLogger"),
        BACKUP("BackupLogger"),
        RESTORE("RestoreLogger"),
        APP_EVENT("AppEventLogger");

        private final String name;

        private CustomLoggerName(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    static {
        // initialize the underlying logging implementation
        C42LoggerConfig.bootstrap();
    }

    public static final Logger getLogger(final Class<?> clazz) {
        return new Logger(clazz);
    }

    @Deprecated
    public static final Logger getLogger(final String name) {
        return new Logger(name);
    }

    /**
     * The prefix variants delegate to PrefixLogger, whose messages start with the given prefix.
     */
    public static final Logger getLogger(final Class<?> clazz, final String prefix) {
        return PrefixLogger.getLogger(clazz, prefix);
    }

    @Deprecated
    public static final Logger getLogger(final String name, final String prefix) {
        return PrefixLogger.getLogger(name, prefix);
    }

    public static final CustomLoggers getCustomLogger() {
        return customLoggers;
    }

    /**
     * A single shared instance is reachable through getCustomLogger; each getter builds a fresh
     * Logger for its fixed name through the String factory method.
     */
    public static final class CustomLoggers {

        private CustomLoggers() {}

        public final Logger getHistoryLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.HISTORY.getName());
        }

        public final Logger getPeerLogger(final String category) {
            // Category " sync " gives the name "PeerLogger.sync", so settings for PeerLogger are
            // inherited by each category unless configured separately; a null category throws
            // NullPointerException from trim.
            return LoggerFactory.getLogger(CustomLoggerName.PEER.getName() + '.' + category.trim());
        }

        public final Logger getRestLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.REST.getName());
        }

        public final Logger getStatsLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.STATS.getName());
        }

        public final Logger getRecoveryLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.RECOVERY.getName());
        }

        public final Logger getBackupLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.BACKUP.getName());
        }

        public final Logger getRestoreLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.RESTORE.getName());
        }

        public final Logger getAppEventLogger() {
            return LoggerFactory.getLogger(CustomLoggerName.APP_EVENT.getName());
        }

    }

}
