/*
 * Carries one parsed command through execution: the resolved CommandInfo and its arguments go in,
 * and the command or executor sets an error code and a result object. A null error means success.
 * Each setUsageError and setSystemError variant sets its error code, and those taking a Throwable
 * or message also replace the result with that text.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

public class CommandResult implements Serializable {

    private static final long serialVersionUID = 6538993885953670696L;

    /**
     * Not final, so setCommand can swap the metadata after parsing.
     */
    private CommandInfo command;
    private final String[] arguments;
    private Enum error;
    private Object result;
    private boolean closeCommandUI;

    public CommandResult(CommandInfo cmd, String[] args) {
        this.command = cmd;
        this.arguments = args;
    }

    public CommandResult(CommandInfo cmd, String[] args, Enum error) {
        this.command = cmd;
        this.arguments = args;
        this.error = error;
    }

    public CommandResult(CommandInfo cmd, String[] args, Object result) {
        this.command = cmd;
        this.arguments = args;
        this.result = result;
    }

    public boolean isSuccess() {
        return this.error == null;
    }

    public void setError(Enum error) {
        this.error = error;
    }

    /**
     * Stores only the Throwable's message, which may be null.
     */
    public void setUsageError(Throwable e) {
        this.error = CPErrors.Command.USAGE;
        this.result = e.getMessage();
    }

    public void setUsageError(String message) {
        this.error = CPErrors.Command.USAGE;
        this.result = message;
    }

    /**
     * Leaves any earlier result in place.
     */
    public void setUsageError() {
        this.error = CPErrors.Command.USAGE;
    }

    public void setSystemError() {
        this.error = CPErrors.Global.SYSTEM;
    }

    public void setSystemError(Throwable e) {
        this.error = CPErrors.Global.SYSTEM;
        this.result = e.getMessage();
    }

    public void setSystemError(String message) {
        this.error = CPErrors.Global.SYSTEM;
        this.result = message;
    }

    public Enum getError() {
        return this.error;
    }

    public CommandInfo getCommand() {
        return this.command;
    }

    public void setCommand(CommandInfo ci) {
        this.command = ci;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return this.result;
    }

    public String getCommandName() {
        return this.command.getName();
    }

    public String getCommandDescription() {
        return this.command.getDescription();
    }

    public String getCommandUsage() {
        return this.command.getUsage();
    }

    public String[] getArguments() {
        return this.arguments;
    }

    /**
     * An index past the end returns null, so optional arguments can be read without a length
     * check; a negative index still throws.
     */
    public String getArgument(int index) {
        if (index < this.arguments.length) {
            return this.arguments[index];
        } else {
            return null;
        }
    }

    public String getFlatArguments() {
        // Joins the arguments with single spaces and no brackets.
        return LangUtils.toString(this.arguments, "", " ", "");
    }

    public boolean isCommandVisible() {
        return this.command.isVisible();
    }

    public String[] getCommandAliases() {
        return this.command.getAliases();
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode())
            .append("[ ");
        buffer.append(this.command);
        // The result appears only on success; with an error only the code is shown.
        if (this.error != null) {
            buffer.append(", error=").append(this.error);
        } else {
            buffer.append(", success=true");
            buffer.append(", result=").append(this.result);
        }
        buffer.append(" ]");
        return buffer.toString();
    }

    public void setCloseCommandUI(boolean closeCommandUI) {
        this.closeCommandUI = closeCommandUI;
    }

    public boolean isCloseCommandUI() {
        return this.closeCommandUI;
    }

    public void setPermissionDeniedError() {
        this.error = CPErrors.Global.PERMISSION_DENIED;
    }
}
