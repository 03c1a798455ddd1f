package com.ixlatra.common.command;

/**
 * Used where a command's arguments must not be logged as typed.
 */
public interface ISecureCommand {

    /**
     * Convert the given command and arguments to a string (e.g. for logging) while eliminating any sensitive data from view.
     */
    public String toString(CommandInfo cmd, String... args);
}
