package com.ixlatra.common.command;

import com.ixlatra.common.IClientBackupApp;

import java.util.List;
import java.util.Set;

/**
 * Parses command lines and runs the matching commands, returning one result per command.
 */
public interface ICliExecutor {

    public void setBackupApp(IClientBackupApp backupApp);

    public List<CommandResult> runAll(String commandLine);

    public List<CommandResult> preprocessCommands(String commandline);

    public List<CommandResult> runAll(List<CommandResult> cmdList);

    public CommandResult run(CommandResult CommandResult);

    /**
     * Get the filter for command auto completion. This set should contain all first words e.g. prop.set, backup.maint, backup.data
     */
    public void getAutoCompleteCommands(Set<String> commands);

    /**
     * Get the characters that activate command auto completion.
     */
    public void getAutoActivationChars(Set<Character> chars);

    /**
     * Passing devEnv decides whether hidden commands are included.
     */
    public Set<CommandInfo> getVisibleCommands(boolean devEnv);

}
