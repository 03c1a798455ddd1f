/*
 * Command-line handler that changes MessageLogger's static switches and its peer and type filters
 * at runtime. execute lowercases the first argument and passes the remaining arguments to one
 * handler. Each handler that succeeds replies with its own message followed by the full status
 * report. Bad argument counts, unknown filter names, unparsable items and conflicting wildcard and
 * stack settings surface as exceptions thrown out of execute. An empty argument list, an unknown
 * command or an unknown on/off value is reported through the result instead.
 */
package com.renrilin.messaging;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.messaging.MessageLogger.MessageLogFilter;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class MessageLoggerCommand extends ACommonCommand {
    /**
     * "on" and "off" serve both as top-level commands and as the argument to the wildcard, stats
     * and stack commands.
     */
    private static final String ENABLE = "on";
    private static final String DISABLE = "off";
    private static final String ADD_CMD = "add";
    private static final String REMOVE_CMD = "remove";
    private static final String CLEAR_CMD = "clear";
    private static final String WHITELIST_CMD = "whitelist";
    private static final String BLACKLIST_CMD = "blacklist";
    private static final String ON_CMD = ENABLE;
    private static final String OFF_CMD = DISABLE;
    private static final String WILDCARD_CMD = "wildcard";
    private static final String STACK_CMD = "stack";
    private static final String STATUS_CMD = "status";
    private static final String STATS_CMD = "stats";

    /**
     * Filter names are matched case-insensitively by getFilterForString.
     */
    private static final String TYPE_FILTER_ALIAS = "type";
    private static final String PEER_FILTER_ALIAS = "peer";

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length < 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }

        // Only the command word is lowercased; the arguments keep their case, which matters for
        // class names and for the on/off values.
        String command = args[0].toLowerCase();
        // Example: "add peer 42 43" gives command "add" and cmdArgs [peer, 42, 43].
        List<String> cmdArgs = Lists.newArrayList(args).subList(1, args.length);

        switch (command) {
            case ADD_CMD:
                handleAdd(result, cmdArgs);
                break;
            case REMOVE_CMD:
                handleRemove(result, cmdArgs);
                break;
            case CLEAR_CMD:
                handleClear(result, cmdArgs);
                break;
            case WHITELIST_CMD:
                handleWhitelist(result, cmdArgs);
                break;
            case BLACKLIST_CMD:
                handleBlacklist(result, cmdArgs);
                break;
            case ON_CMD:
                handleOn(result, cmdArgs);
                break;
            case OFF_CMD:
                handleOff(result, cmdArgs);
                break;
            case WILDCARD_CMD:
                handleWildcard(result, cmdArgs);
                break;
            case STATS_CMD:
                handleStats(result, cmdArgs);
                break;
            case STACK_CMD:
                handleStack(result, cmdArgs);
                break;                
            case STATUS_CMD:
                handleStatus(result, cmdArgs);
                break;
            default:
                result.setUsageError("Unknown command: " + command);
                break;
        }
    }

    /**
     * An unknown name throws IllegalArgumentException, which propagates out of execute.
     */
    private MessageLogFilter<?> getFilterForString(String filterStr) {
        filterStr = filterStr.toLowerCase();
        if (TYPE_FILTER_ALIAS.equals(filterStr)) {
            return MessageLogger.getMessageTypeFilter();
        } else if (PEER_FILTER_ALIAS.equals(filterStr)) {
            return MessageLogger.getPeerGuidFilter();
        } else {
            throw new IllegalArgumentException("Unknown filter - " + filterStr);
        }
    }

    /**
     * Collections2.transform returns a lazy view, so parseString runs each time the result is
     * iterated, not once here; size() reads the backing list without parsing.
     */
    private <T> Collection<T> convertArgsToList(final MessageLogFilter<T> filter, Collection<String> args) {
        return Collections2.transform(args, new Function<String, T>() {
            public T apply(String item) {
                return filter.parseString(item);
            }
        });
    }

    /**
     * Parsing happens while items are being added, so if one argument fails to parse, the ones
     * before it stay in the filter.
     */
    private <T> Collection<T> convertArgsAndAdd(MessageLogFilter<T> filter, Collection<String> args) {
        Collection<T> items = convertArgsToList(filter, args);
        filter.addFilterItems(items);
        return items;
    }

    /**
     * Parsing failures work as in convertArgsAndAdd: arguments before the bad one have already
     * been removed.
     */
    private <T> Collection<T> convertArgsAndRemove(MessageLogFilter<T> filter, Collection<String> args) {
        Collection<T> items = convertArgsToList(filter, args);
        filter.removeFilterItems(items);
        return items;
    }

    /**
     * The peer and type filters are reported inactive in wildcard mode because shouldLog returns
     * before consulting them. Each filter prints through its toString.
     */
    private String getStatusString() {
        StringBuilder sb = new StringBuilder("MessageLogger Status:\n\n");
        sb.append("Enabled: ").append(MessageLogger.isEnabled()).append("\n");
        sb.append("Wildcard: ").append(MessageLogger.isWildcard()).append("\n");
        sb.append("Stats Filter: (enabled=" + MessageLogger.isStatsTypeBlacklistEnabled() + "); ");
        sb.append(MessageLogger.getStatsTypeBlacklist()).append("\n");
        sb.append("Peer Filter: (active=" + !MessageLogger.isWildcard() + "); ");
        sb.append(MessageLogger.getPeerGuidFilter()).append("\n");
        sb.append("Type Filter: (active=" + !MessageLogger.isWildcard() + "); ");
        sb.append(MessageLogger.getMessageTypeFilter()).append("\n");
        sb.append("Stacktraces: ").append(MessageLogger.isStackTraceLogging()).append("\n");
        return sb.toString();
    }

    /**
     * Every state-changing handler ends here, so its reply always shows the resulting state.
     */
    private void setSuccessResult(CommandResult result, String successMsg) {
        result.setResult(successMsg + "\n\n" + getStatusString());
    }

    private void handleAdd(CommandResult result, List<String> args) {
        // Example: "add type a.B a.C" gives filter "type" and two class names, and reports 2
        // items.
        Preconditions.checkArgument(args.size() >= 2, "Expected at least two arguments to the 'add' command");
        MessageLogFilter<?> filter = getFilterForString(args.get(0));
        Collection<?> filterItems = convertArgsAndAdd(filter, args.subList(1, args.size()));
        setSuccessResult(result, String.format("Added %s items to the %s filter.", filterItems.size(), args.get(0)));
    }

    private void handleRemove(CommandResult result, List<String> args) {
        Preconditions.checkArgument(args.size() >= 2, "Expected at least two arguments to the 'remove' command");
        MessageLogFilter<?> filter = getFilterForString(args.get(0));
        Collection<?> filterItems = convertArgsAndRemove(filter, args.subList(1, args.size()));
        // The reported count is the number of arguments given, including any that were not in the
        // set.
        setSuccessResult(result, String.format("Removed %s items to the %s filter.", filterItems.size(), args.get(0)));
    }

    private void handleClear(CommandResult result, List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'clear' command");
        MessageLogFilter<?> filter = getFilterForString(args.get(0));
        // Clearing empties the set but keeps its whitelist or blacklist mode.
        filter.clearFilter();
        setSuccessResult(result, String.format("Cleared the %s filter", args.get(0)));
    }

    private void handleWhitelist(CommandResult result, List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'whitelist' command");
        MessageLogFilter<?> filter = getFilterForString(args.get(0));
        // A blacklist that still holds items throws IllegalArgumentException here; it must be
        // cleared first.
        filter.setToWhitelist();
        setSuccessResult(result, String.format("Set %s filter to whitelist", args.get(0)));
    }

    private void handleBlacklist(CommandResult result, List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'blacklist' command");
        MessageLogFilter<?> filter = getFilterForString(args.get(0));
        // A whitelist that still holds items throws IllegalArgumentException here; it must be
        // cleared first.
        filter.setToBlacklist();
        setSuccessResult(result, String.format("Set %s filter to blacklist", args.get(0)));
    }

    /**
     * on and off ignore any extra arguments.
     */
    private void handleOn(CommandResult result, List<String> args) {
        MessageLogger.enable();
        setSuccessResult(result, "Enabled message logger");
    }

    private void handleOff(CommandResult result, List<String> args) {
        MessageLogger.disable();
        setSuccessResult(result, "Disabled message logger");
    }

    private void handleWildcard(CommandResult result, List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'wildcard' command");
        String toggleDirection = args.get(0);

        // Compared case-sensitively, so only lowercase "on" or "off" is accepted.
        if (ENABLE.equals(toggleDirection)) {
            // Throws IllegalArgumentException while stack tracing is on.
            MessageLogger.enableWildcard();
        } else if (DISABLE.equals(toggleDirection)) {
            MessageLogger.disableWildcard();
        } else {
            result.setUsageError("Unknown option for 'wildcard' command: " + args.get(0));
            return;
        }

        setSuccessResult(result, String.format("Successfully turned %s wildcard logging", toggleDirection));
    }

    private void handleStats(CommandResult result, List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'stats' command");
        String toggleDirection = args.get(0);

        // "on" turns the stats blacklist on so its types are suppressed; "off" lets those types go
        // on to the other filters.
        if (ENABLE.equals(toggleDirection)) {
            MessageLogger.enableStatsTypeBlacklist();
        } else if (DISABLE.equals(toggleDirection)) {
            MessageLogger.disableStatsTypeBlacklist();
        } else {
            result.setUsageError("Unknown option for 'stats' command: " + args.get(0));
            return;
        }

        setSuccessResult(result, String.format("Successfully turned %s stats logging", toggleDirection));
    }
    
    private void handleStack(CommandResult result, List<String> args) {
        Preconditions.checkArgument(args.size() == 1, "One and only one argument expected for the 'stack' command");
        String toggleDirection = args.get(0);

        if (ENABLE.equals(toggleDirection)) {
            // Throws IllegalArgumentException while wildcard mode is on.
            MessageLogger.enableStackTraceLogging();
        } else if (DISABLE.equals(toggleDirection)) {
            MessageLogger.disableStackTraceLogging();
        } else {
            result.setUsageError("Unknown option for 'stack' command: " + args.get(0));
            return;
        }

        setSuccessResult(result, String.format("Successfully turned %s stack trace logging", toggleDirection));
    }

    private void handleStatus(CommandResult result, List<String> args) {
        // Reports state only, with no success message in front; any arguments are ignored.
        result.setResult(getStatusString());
    }
}
