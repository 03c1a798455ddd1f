/*
 * Thrown by a command's execute so CliExecutor.run marks the result as a usage error.
 */
package com.ixlatra.common.command;

public class CommandUsageException extends Exception {
    private static final long serialVersionUID = -5697689434429571293L;
}
