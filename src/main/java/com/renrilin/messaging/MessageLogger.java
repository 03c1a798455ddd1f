/*
 * Decides whether each message sent or received by the peer messaging layer should be logged and,
 * if so, writes one info line and one debug line describing it. All state is static: an enabled
 * switch, a wildcard switch, an outbound stack-trace switch, and four filters. Two of the filters,
 * by peer guid and by message type, are changed at runtime through the package-private accessors.
 * The other two are blacklists: a fixed system one and a configurable stats one. The static
 * initializer seeds the blacklists and reads startup values from Config, and send and recv pass
 * each message through shouldLog before formatting it.
 */
package com.renrilin.messaging;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.protos.shared.application.event.AppEventMessage;
import com.renrilin.protos.shared.application.event.AppEventStructure;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.LongListProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDefault;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringListProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * A class whose only responsibility is logging messages being sent/received by the peer management system. It provides
 * a set of filters and appropriate convenience methods to turn message logging on/off and at varying levels of
 * granularity.
 */
public class MessageLogger {
    /**
     * Used both for this class's own errors and, through send and recv, for the message lines
     * themselves.
     */
    private static final Logger log = LoggerFactory.getLogger(MessageLogger.class, "MSG:: ");
    /**
     * Passed to the list-valued properties in Config as their separator, and named in their
     * descriptions.
     */
    static final String FILTER_DELIMITER = ";";

    /**
     * The three switches are volatile because the command handlers write them while shouldLog and
     * log read them without any locking.
     */
    private static volatile boolean enabled = false;
    /**
     * Wildcard and outboundStack are mutually exclusive; setWildcard and setStackTraceLogging each
     * refuse to turn theirs on while the other is on.
     */
    private static volatile boolean wildcard = false;
    private static volatile boolean outboundStack = false;

    private static final PeerGuidFilter peerFilter = new PeerGuidFilter();
    private static final MessageTypeFilter typeFilter = new MessageTypeFilter();

    /**
     * Made a blacklist in the static block and consulted in shouldLog right after the enabled
     * check, ahead of wildcard. reset never touches it, so its types are never logged.
     */
    private static final MessageTypeFilter systemBlacklist = new MessageTypeFilter();
    /**
     * When false, shouldLog skips statsTypeBlacklist entirely, and its entries stay in place for
     * when it is turned back on.
     */
    private static volatile boolean statsTypeBlacklistEnabled = true;
    private static final MessageTypeFilter statsTypeBlacklist = new MessageTypeFilter();

    static {
        // Filters start as empty whitelists because their constructor calls reset; switching the
        // type only passes while the set is empty, so this must run before any items are added.
        systemBlacklist.setToBlacklist();
        statsTypeBlacklist.setToBlacklist();

        // Never log anonymous app events or app event bundles.
        systemBlacklist.addFilterItem(AppEventStructure.AnonymousAppEvent.class);
        systemBlacklist.addFilterItem(AppEventMessage.AnonymousAppEventBundle.class);
        // If reading properties throws, for example when wildcard and stack tracing are both
        // configured true or the type filter names an unknown class, the error is logged and
        // rethrown, so class initialization fails.
        try {
            loadFromProperties();
        } catch (Throwable t) {
            log.error("Failed to initialize the MessageLogger: {}", t);
            throw t;
        }
    }

    @VisibleForTesting
    static enum MsgDirection {
        /**
         * prefix starts every log line, and arrow sits between the local and remote guid in the
         * peer line.
         */
        SEND("SEND: ", "->"), RECV("RECV: ", "<-");
        final String prefix;
        final String arrow;

        MsgDirection(String prefix, String arrow) {
            this.prefix = prefix;
            this.arrow = arrow;
        }
    }

    /**
     * Reads out initial properties for the message logger. These should generally only pertain to startup state. To
     * change state at runtime the logger should be controlled through it's static API.
     */
    @PropertyContainer
    @VisibleForTesting
    static class Config {
        /**
         * Read once by loadFromProperties; every entry is marked requiresRestart, so runtime
         * changes go through the static methods instead.
         */
        @Property(name = "c42.messageLogger.enabled", defaultValue = "false", requiresRestart = true)
        @PropertyDefault(cluster = PropertyDefault.Cluster.NOT_PRD, defaultValue = "true")
        @PropertyDescription(value = "Enable or disable the message logger. At runtime you can change the enabled status through the cli.")
        public static BooleanProperty LOGGER_ENABLED = BooleanProperty.create();

        @Property(name = "c42.messageLogger.wildcard", defaultValue = "false", requiresRestart = true)
        @PropertyDescription(value = "Set the message logger to be in wildcard mode meaning everything gets logged. Be warned that this can result in heavy logging.")
        public static BooleanProperty LOGGER_WILDCARD = BooleanProperty.create();

        @Property(name = "c42.messageLogger.stackTraceOutbound", defaultValue = "false", requiresRestart = true)
        @PropertyDescription(value = "Log a stack trace when a message is being sent. This cannot be set along with wildcard mode.")
        public static BooleanProperty LOGGER_STACKTRACE = BooleanProperty.create();

        @Property(name = "c42.messageLogger.peerFilter.guids", defaultValue = "", requiresRestart = true)
        @PropertyDescription(value = "Specify an initial set of peer guids delimited by ';' to filter for messaging. Only messages from these guids can be logged. To change at runtime use the cli.")
        public static LongListProperty PEER_GUID_FILTER = LongListProperty.create(FILTER_DELIMITER);

        @Property(name = "c42.messageLogger.peerFilter.whitelist", defaultValue = "true", requiresRestart = true)
        @PropertyDescription(value = "If true the peer filter will act as a whitelist. Otherwise a blacklist. To change at runtime use the cli.")
        public static BooleanProperty PEER_GUID_WHITELIST = BooleanProperty.create();

        @Property(name = "c42.messageLogger.typeFilter.classes", defaultValue = "", requiresRestart = true)
        @PropertyDescription(value = "Specify an initial set of class types delimited by ';' to filter for messaging. Only message of these types can be logged. To change at runtime use the cli.")
        public static StringListProperty CLASS_TYPE_FILTER = StringListProperty.create(FILTER_DELIMITER);

        @Property(name = "c42.messageLogger.typeFilter.whitelist", defaultValue = "true", requiresRestart = true)
        @PropertyDescription(value = "If true the type filter will act as a whitelist. Otherwise a blacklist. To change at runtime use the cli.")
        public static BooleanProperty CLASS_TYPE_WHITELIST = BooleanProperty.create();

        @Property(name = "c42.messageLogger.statsTypeFilter.enabled", defaultValue = "true", requiresRestart = true)
        @PropertyDescription(value = "Enable or disable filtering the stats messages as a group. At runtime you can change the enabled status through the cli.")
        public static BooleanProperty STATS_TYPE_FILTER_ENABLED = BooleanProperty.create();

        /**
         * Unlike the type filter property, names here that cannot be resolved are skipped rather
         * than failing startup, because they go through addTypesFromStringsNoException.
         */
        @Property(name = "c42.messageLogger.statsTypeFilter.classes", defaultValue = ";com.renrilin.stats.messages.AggregateOnlineStatusMessage;com.renrilin.stats.messages.AggregateOnlineStatusForwardingMessage;com.renrilin.backup.stats.messages.AggregateBackupStatsMessage;com.renrilin.backup.stats.messages.AggregateBackupStatsClusterMessage;com.renrilin.backup.stats.messages.AggregateBackupStatsForwardingMessage;com.renrilin.backup.stats.messages.AggregateBackupStatsSpaceDeviceMessage;com.renrilin.stats.messages.AggregateStorageStatsMessage;com.renrilin.stats.messages.AggregateStorageStatsForwardingMessage", requiresRestart = true)
        @PropertyDescription(value = "Specify a set of stats-related class types delimited by ';' to block them from being logged.")
        public static StringListProperty STATS_TYPE_FILTER = StringListProperty.create(FILTER_DELIMITER);
    }

    /**
     * Read properties and set up the filters appropriately.
     */
    @VisibleForTesting
    static void loadFromProperties() {
        // enabled is assigned directly, but wildcard and stack tracing go through their checked
        // setters. Wildcard is applied first, so if both properties are true, setStackTraceLogging
        // throws.
        enabled = Config.LOGGER_ENABLED.getValue();
        setWildcard(Config.LOGGER_WILDCARD.getValue());
        setStackTraceLogging(Config.LOGGER_STACKTRACE.getValue());

        // The filter type is set while the set is still empty; setting it after adding items could
        // trip the swap precondition.
        peerFilter.setFilterType(Config.PEER_GUID_WHITELIST.getValue());
        List<Long> guidsToFilter = Config.PEER_GUID_FILTER.getValue();
        peerFilter.addFilterItems(guidsToFilter);

        typeFilter.setFilterType(Config.CLASS_TYPE_WHITELIST.getValue());
        List<String> typesToFilter = Config.CLASS_TYPE_FILTER.getValue();
        // An unresolvable class name throws DebugRuntimeException here, which aborts class
        // initialization.
        typeFilter.addTypesFromStrings(typesToFilter);
        
        statsTypeBlacklistEnabled = Config.STATS_TYPE_FILTER_ENABLED.getValue();
        // Adds to whatever the set already holds; nothing clears it first.
        statsTypeBlacklist.addTypesFromStringsNoException(Config.STATS_TYPE_FILTER.getValue());
    }

    static boolean isEnabled() {
        return enabled;
    }

    static void enable() {
        enabled = true;
    }

    static void disable() {
        enabled = false;
    }

    /**
     * Turning wildcard off always passes; turning it on while stack tracing is on throws
     * IllegalArgumentException.
     */
    private static void setWildcard(boolean wildcard) {
        Preconditions.checkArgument(!wildcard || !outboundStack, "Cannot enable wildcard mode while stack trace logging is enabled");
        MessageLogger.wildcard = wildcard;
    }

    static void enableWildcard() {
        setWildcard(true);
    }

    static void disableWildcard() {
        setWildcard(false);
    }

    static boolean isWildcard() {
        return wildcard;
    }

    static boolean isStatsTypeBlacklistEnabled() {
        return statsTypeBlacklistEnabled;
    }

    static void enableStatsTypeBlacklist() {
        statsTypeBlacklistEnabled = true;
    }

    static void disableStatsTypeBlacklist() {
        statsTypeBlacklistEnabled = false;
    }
    
    /**
     * Turning stack tracing off always passes; turning it on while wildcard is on throws
     * IllegalArgumentException.
     */
    private static void setStackTraceLogging(boolean logStacks) {
        Preconditions.checkArgument(!logStacks || !isWildcard(), "Cannot enable stack trace logging when wildcard is enabled");
        MessageLogger.outboundStack = logStacks;
    }

    static void enableStackTraceLogging() {
        setStackTraceLogging(true);
    }

    static void disableStackTraceLogging() {
        setStackTraceLogging(false);
    }

    static boolean isStackTraceLogging() {
        return outboundStack;
    }

    /**
     * These getters return the live filter objects, so changes made through them take effect on
     * the next logged message.
     */
    static MessageLogFilter<Long> getPeerGuidFilter() {
        return peerFilter;
    }

    static MessageLogFilter<Class<?>> getMessageTypeFilter() {
        return typeFilter;
    }

    static MessageLogFilter<Class<?>> getStatsTypeBlacklist() {
        return statsTypeBlacklist;
    }

    /**
     * send and recv are the entry points for the messaging layer. Any Exception raised while
     * logging is caught and logged as a warning, not thrown to the caller.
     */
    static void send(IMessage msg) {
        log(msg, MsgDirection.SEND);
    }

    static void recv(IMessage msg) {
        log(msg, MsgDirection.RECV);
    }

    /**
     * The off switch and both blacklists win even in wildcard mode. Wildcard then bypasses the
     * peer and type filters.
     */
    @VisibleForTesting
    static boolean shouldLog(Session session, IMessage msg) {
        if (!enabled) {
            return false;
        }
        
        if (systemBlacklist.isFiltered(session, msg)) {
            return false;
        }
        
        if (statsTypeBlacklistEnabled && statsTypeBlacklist.isFiltered(session, msg)) {
            return false;
        }

        if (wildcard) {
            return true;
        }

        // With both user filters empty, nothing is logged, so turning the logger on alone produces
        // no output until wildcard is set or a filter item is added.
        if (peerFilter.isEmpty() && typeFilter.isEmpty()) {
            return false;
        }

        // A message must pass both filters, and an empty one passes everything. Example: peer
        // whitelist {42} with an empty type filter logs a message from guid 42 but rejects one
        // from guid 7.
        return !peerFilter.isFiltered(session, msg) && !typeFilter.isFiltered(session, msg);
    }
    
    /**
     * Uses the class logger and turns any failure into a warning that names the message and
     * direction.
     */
    private static void log(IMessage msg, MsgDirection direction) {
        try {
            log(log, msg, direction);
        } catch (Exception e) {
            log.warn("Error logging message {}, direction={}", msg, direction, e);
        }
    }

    /**
     * Takes the logger as a parameter so tests can supply their own; shouldLog is evaluated here
     * once per message.
     */
    @VisibleForTesting
    static void log(Logger logger, IMessage msg, MsgDirection direction) {
        if (msg == null) {
            logger.debug("Null message {}", direction);
            return;
        }

        Session session = msg.getSession();
        if (shouldLog(session, msg)) {
            String typeName = msg.getActualMessageClass().getCanonicalName();
            // A null session can reach this point, because the peer filter never rejects one; only
            // the type filter or the blacklists can stop it.
            if (session == null) {
                logger.info("{} !!! Received message without session. type={}", direction.prefix, typeName);
                return;
            }

            RemotePeer remotePeer = session.getRemotePeer();
            if (remotePeer != null) {
                long localGuid = remotePeer.getParent().getGuid();
                long remoteGuid = remotePeer.getGuid();
                // DIRECT marks a remote peer whose guid equals its parent's guid; otherwise the
                // session's remote identity is shown.
                String remoteIdentity = (localGuid == remoteGuid) ? "DIRECT" : session.getRemoteIdentity().toString();
                String stackTraceLog;
                // The trace comes from an Exception built here, so it shows the call path into
                // send. Received messages never get one, and "-" keeps the line's shape the same.
                if (outboundStack && direction == MsgDirection.SEND) {
                    stackTraceLog = ExceptionUtils.getStackTrace(new Exception());
                } else {
                    stackTraceLog = "-";
                }

                // Example with stack tracing off: "SEND:   5 -> 9 (id) | type = a.b.Msg | -".
                logger.info("{}  {} {} {} ({}) | type = {} | {}", direction.prefix, localGuid, direction.arrow, 
                        remoteGuid, remoteIdentity, typeName, stackTraceLog);
                logger.debug("{} DEBUG INFO type={}, remote location={}, sessionId={}", direction.prefix, typeName, 
                        session.getRemoteLocation(), session.getSessionId());
            } else {
                // Without a remote peer there are no guids, so the message provider's name, remote
                // location and session id identify the message instead.
                logger.info("{} No RemotePeer. layer={}, remoteLocation={}, sessionId={}, type = {}", direction.prefix, 
                        session.getMessageProvider().getName(), session.getRemoteLocation(), session.getSessionId(), typeName);
            }
        }
    }

    /**
     * Restores runtime defaults: empty whitelist peer and type filters, logger off, wildcard and
     * stack tracing off, stats blacklist on. Disabling never fails either precondition, so the
     * order of the two disable calls is free. The stats blacklist's contents and the system
     * blacklist are left untouched.
     */
    static void reset() {
        peerFilter.reset();
        typeFilter.reset();
        disable();
        disableWildcard();
        disableStackTraceLogging();
        enableStatsTypeBlacklist();
    }

    /**
     * A set of items plus a mode. In whitelist mode a message is filtered unless contains matches;
     * in blacklist mode it is filtered when contains matches; an empty set filters nothing in
     * either mode.
     */
    static abstract class MessageLogFilter<T> {
        protected volatile boolean whitelist;
        /**
         * Backed by a ConcurrentHashMap so command handlers can add and remove items while logging
         * threads read the set.
         */
        protected Set<T> filterSet = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());

        /**
         * Every filter starts as an empty whitelist.
         */
        MessageLogFilter() {
            this.reset();
        }

        void setToWhitelist() {
            // Switching from a non-empty blacklist would turn its entries into allowed items, so
            // it is refused; calling this on a filter that is already a whitelist always passes.
            Preconditions.checkArgument(this.whitelist || this.filterSet.isEmpty(), "Must clear filter set before swapping to a whitelist");
            this.whitelist = true;
        }

        void setToBlacklist() {
            // Same rule as setToWhitelist in the other direction: only an empty whitelist or an
            // existing blacklist may become a blacklist.
            Preconditions.checkArgument(!this.whitelist || this.filterSet.isEmpty(), "Must clear filter set before swapping to a blacklist");
            this.whitelist = false;
        }

        void setFilterType(boolean whitelist) {
            if (whitelist) {
                setToWhitelist();
            } else {
                setToBlacklist();
            }
        }

        public boolean isWhitelist() {
            return this.whitelist;
        }

        /**
         * Nulls are rejected with NullPointerException; duplicates are absorbed by the set.
         */
        void addFilterItem(T item) {
            com.google.common.base.Preconditions.checkNotNull(item, "Cannot insert null filter item");
            this.filterSet.add(item);
        }

        /**
         * Items are added one at a time, so a null part-way through leaves the earlier items in
         * the set.
         */
        void addFilterItems(Collection<T> items) {
            for (T item : items) {
                this.addFilterItem(item);
            }
        }

        /**
         * Removing an item that is not present leaves the set unchanged.
         */
        void removeFilterItem(T item) {
            this.filterSet.remove(item);
        }

        void removeFilterItems(Collection<T> items) {
            for (T item : items) {
                this.removeFilterItem(item);
            }
        }

        void clearFilter() {
            this.filterSet.clear();
        }

        @VisibleForTesting
        boolean isEmpty() {
            return this.filterSet.isEmpty();
        }

        /**
         * Example: a whitelist {42} with a message from guid 7 means contains is false, so this
         * returns true and the message is filtered.
         */
        protected boolean isFiltered(Session session, IMessage msg) {
            if (isEmpty()) {
                return false;
            }

            if (whitelist) {
                return !contains(session, msg);
            } else {
                return contains(session, msg);
            }
        }

        /**
         * Check to see if this message matches the filter item.
         * 
         * @param session
         * @param msg
         * @return True if this message's attributes are in the filter set.
         */
        protected abstract boolean contains(Session session, IMessage msg);
        
        /**
         * Converts a String into the appropriate instance type for this filter (Long for guid filter, Class for type filter).
         */
        abstract T parseString(String value);

        /**
         * Produces text such as "PeerGuidFilter[whitelist, filterSet=[42]]", which is used in the
         * command's status report.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(this.getClass().getSimpleName());
            sb.append("[").append((this.whitelist) ? "whitelist" : "blacklist");
            sb.append(", filterSet=").append(this.filterSet);
            sb.append("]");
            return sb.toString();
        }

        @VisibleForTesting
        void reset() {
            this.clearFilter();
            // An empty whitelist filters nothing, and it leaves the set empty so either type can
            // be chosen next.
            this.setToWhitelist(); // Anything goes
        }
    }

    @VisibleForTesting
    static class PeerGuidFilter extends MessageLogFilter<Long> {
        @Override
        protected boolean contains(Session session, IMessage msg) {
            // Returning the mode means a null session is never filtered: a whitelist gets true and
            // does not filter, and a blacklist gets false and does not filter.
            if (session == null) {
                return whitelist;
            }

            RemotePeer remote = session.getRemotePeer();
            // A session with no remote peer counts as no match, so it passes a blacklist but fails
            // a non-empty whitelist.
            return ((remote != null) && filterSet.contains(remote.getGuid()));
        }

        @Override
        Long parseString(String guid) {
            // Throws NumberFormatException for text that is not a decimal long.
            return Long.parseLong(guid);
        }
    }

    @VisibleForTesting
    static class MessageTypeFilter extends MessageLogFilter<Class<?>> {
        @Override
        protected boolean contains(Session session, IMessage msg) {
            // Matches only the exact class; a subclass or superclass of a listed type does not
            // match.
            Class<?> msgClass = msg.getActualMessageClass();
            return filterSet.contains(msgClass);
        }

        /**
         * Throws DebugRuntimeException when the name cannot be resolved, and adds nothing in that
         * case.
         */
        void addTypeFromString(String typeName) {
            addFilterItem(this.parseString(typeName));
        }

        void addTypesFromStrings(List<String> types) {
            for (String type : types) {
                addTypeFromString(type);
            }
        }
        
        /**
         * Tries to add types from a list of strings, logging exceptions at the trace level. No exceptions are
         * propagated. This is used only during initialization.
         * @param types
         */
        void addTypesFromStringsNoException(List<String> types) {
            // Each name is tried on its own, so one bad entry is logged at trace level and the
            // rest are still added.
            for (String type : types) {
                try {
                    addTypeFromString(type);
                } catch (Exception e) {
                    log.trace("Failed to add the class type from a String name. type={}", e, type);
                }
            }
        }

        @Override
        Class<?> parseString(String className) {
            try {
                // Class.forName expects the binary name, so a nested class must be written as
                // Parent$Child.
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new DebugRuntimeException("Unabled to find class {} for type filter. If referencing a nested class it should look like Parent$Child.", className, e);
            }
        }
    }
}
