/*
 * Parses a comma-separated command line into CommandResult entries, then runs each one by creating
 * its implementation class reflectively. Commands are registered from annotated static fields of
 * mapping classes into one static map, keyed by name and by alias, which every instance shares. A
 * later registration replaces an earlier one with the same key. preprocessCommands must come
 * before run or runAll(List), since it resolves names and marks unknown or help-requesting entries
 * with an error that run then skips. Registration, parsing and listing synchronize on that shared
 * map.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.IClientBackupApp;
import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.RemoteCommand;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * CliExecutor handles running and auto-completing commands.
 */
public final class CliExecutor implements ICliExecutor {

    private static final Logger log = LoggerFactory.getLogger(CliExecutor.class);

    /**
     * Tokens that, given as the first argument after a command name, turn that entry into a usage
     * error instead of running it, e.g. 'backup ?'.
     */
    public static final Set<String> HELP = new HashSet<String>(Arrays.asList(new String[] { "?",
        "h", "help", "/?", "-?", "-h", "/h", "usage" }));

    /**
     * Maps each name and alias to its command metadata; static, so every executor in the process
     * adds to and reads this same table, and an alias key points at the same CommandInfo as its
     * name.
     */
    private static final Map<String, CommandInfo> CMDS = new HashMap<String, CommandInfo>();

    /**
     * Passed to each command's init before execute; stays null with the no-argument constructor
     * until setBackupApp is called.
     */
    private IClientBackupApp app;

    public CliExecutor() {
    }

    /**
     * CommonCommand is registered first so any mapping can replace one of its commands by
     * declaring the same name; among the mappings, order follows the collection's iteration, which
     * for the HashSet built by the factories is not fixed.
     */
    private CliExecutor(IClientBackupApp app,
                        Collection<Class<? extends ICliCommandMapping>> mappings) {
        this();
        this.app = app;
        // Initial CommonCommands
        addCommandsFromInterface(CMDS, CommonCommand.class, true);
        // Add the mappings; overriding an existing command is ok.
        for (Class<? extends ICliCommandMapping> mapping : mappings) {
            addCommandsFromInterface(CMDS, mapping, true);
        }
    }

    /**
     * Build from a single ICliCommandMapping class
     */
    public static CliExecutor buildFromClass(IClientBackupApp app,
                                             Class<? extends ICliCommandMapping> mapping) {
        final Collection<Class<? extends ICliCommandMapping>> mappingClasses = new HashSet<Class<? extends ICliCommandMapping>>();
        mappingClasses.add(mapping);
        return new CliExecutor(app, mappingClasses);
    }

    /**
     * Build from a list of ICliCommandMapping instances
     */
    public static CliExecutor buildFromInstances(IClientBackupApp app,
                                                 Collection<ICliCommandMapping> mappings) {
        final Collection<Class<? extends ICliCommandMapping>> mappingClasses = new HashSet<Class<? extends ICliCommandMapping>>();
        for (ICliCommandMapping mapping : mappings) {
            // Only the class of each instance is used, so two instances of the same class register
            // once.
            mappingClasses.add(mapping.getClass());
        }
        return new CliExecutor(app, mappingClasses);
    }

    public static void addCommandsFromInterface(Class<? extends ICliCommandMapping> cls,
                                                boolean includeAliases) {

        addCommandsFromInterface(CMDS, cls, includeAliases);

    }

    /**
     * Registers each declared field of cls that carries Command or RemoteCommand, reading the
     * field's static value as the command name. The lock is taken on the shared CMDS map whatever
     * map is passed as cmds. A field that fails is logged and skipped so the other fields still
     * register; a failure reading the class itself is logged and adds nothing further.
     */
    public static void addCommandsFromInterface(Map<String, CommandInfo> cmds,
                                                Class<? extends ICliCommandMapping> cls,
                                                boolean includeAliases) {
        synchronized (CMDS) {
            try {
                final Field[] fields = cls.getDeclaredFields();
                for (Field f : fields) {
                    try {
                        if (f.isAnnotationPresent(Command.class)
                            || f.isAnnotationPresent(RemoteCommand.class)) {

                            final CommandInfo cmd = new CommandInfo(f);
                            final String name = cmd.getName();

                            if (cmds.containsKey(name)) {
                                final CommandInfo overrided = cmds.get(name);
                                log.trace("CMD:: Override " + overrided.getImpl() + " with "
                                    + cmd.getImpl());
                            }

                            // Put even when the key exists, so the last registration wins; the
                            // trace above records which implementation was replaced.
                            cmds.put(name, cmd);
                            if (includeAliases) {
                                // Each alias is an extra key to the same CommandInfo, so lookup by
                                // alias and by name resolve identically.
                                final String[] aliases = cmd.getAliases();
                                for (String alias : aliases) {
                                    cmds.put(alias, cmd);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        log.warn("Unable to register " + cls.getSimpleName() + "." + f.getName()
                            + ". " + e.getMessage(), e);
                    }
                }
            } catch (Throwable e) {
                log.warn("Unable to register commands, " + cls.getName() + ". " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void setBackupApp(IClientBackupApp app) {
        this.app = app;
    }

    @Override
    public final List<CommandResult> runAll(String commandString) {
        // Parsing first lets unknown or help-requesting entries carry errors that run skips; the
        // same list is filled in place and returned.
        final List<CommandResult> results = preprocessCommands(commandString);
        runAll(results);
        return results;
    }

    @Override
    public List<CommandResult> preprocessCommands(String flat) {
        final List<CommandResult> results = new ArrayList<CommandResult>();

        synchronized (CliExecutor.CMDS) {

            // Null or blank input becomes a single call to the registered help command with no
            // arguments.
            if (!LangUtils.hasValue(flat)) {
                final CommandInfo cmd = CMDS.get("help");
                final CommandResult r = new CommandResult(cmd, new String[0]);
                results.add(r);
                return results;
            }

            // Splits on commas only where an even number of double quotes follows, that is outside
            // quoted text: 'a x, b "p, q"' gives 'a x' and ' b "p, q"'.
            final String[] commandStrings = flat.trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

            for (String cmdName : commandStrings) {
                boolean usage = false;
                String[] args = new String[0];

                // The first space-separated token is the command name and the rest are its
                // arguments; an entry with one token keeps its whole text as the name.
                final String[] allArgs = LangUtils.split(cmdName, ' ');
                if (allArgs.length > 1) {
                    cmdName = allArgs[0];
                    args = new String[allArgs.length - 1];
                    for (int j = 0; j < args.length; j++) {
                        args[j] = allArgs[j + 1];
                        // Only the first argument is checked: 'backup ?' flags usage, 'backup x ?'
                        // does not.
                        if (j == 0 && LangUtils.hasValue(args[j]) && HELP.contains(args[j])) {
                            usage = true;
                        }
                    }
                }

                // Blank entries add no result.
                if (LangUtils.hasValue(cmdName)) {
                    cmdName = cmdName.trim();

                    CommandInfo cmd = CMDS.get(cmdName);

                    // Unknown names get a placeholder CommandInfo and an UNKNOWN error, so run
                    // returns the entry untouched and the caller can still report the name and
                    // arguments.
                    if (cmd == null) {
                        cmd = new CommandInfo(cmdName);

                        final CommandResult result = new CommandResult(cmd, args);
                        result.setError(CPErrors.Command.UNKNOWN);
                        results.add(result);

                    } else {

                        final CommandResult r = new CommandResult(cmd, args);
                        if (usage) {
                            // With a usage error run returns before creating the command, so
                            // asking for help never executes it.
                            r.setUsageError();
                        }
                        results.add(r);
                    }
                }
            }
            return results;
        }
    }

    @Override
    public List<CommandResult> runAll(List<CommandResult> results) {
        for (CommandResult r : results) {
            run(r);
        }
        return results;
    }

    @Override
    public CommandResult run(CommandResult preprocessedResult) {
        final CommandResult result = preprocessedResult;
        final CommandInfo cmd = result.getCommand();
        final String[] args = result.getArguments();

        // Results already carrying an error are returned as is and are not logged by the finally
        // block below.
        if (result.getError() != null) {
            return result;
        }

        ICommand cmdImpl = null;
        try {
            // A fresh instance is created for every call, from the loaded class when set or by
            // loading the impl name; the command writes its outcome into the same result object.
            final Class<?> cls = (cmd.getCls() != null) ? cmd.getCls() : Class.forName(cmd.getImpl());
            // Needs an accessible no-argument constructor; a missing class, failed construction or
            // failed cast to ICommand lands in the Throwable handler as a SYSTEM error.
            cmdImpl = (ICommand) cls.newInstance();
            cmdImpl.init(app);

            cmdImpl.execute(result, args);
            return result;
        } catch (CommandUsageException e) {
            result.setUsageError();
            return result;
        } catch (Throwable e) {
            final String msg = "Exception running command! cmd=" + cmd + ", " + e;
            log.error(msg, e);
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult(msg);
            return result;
        } finally {
            // Logs every command that passed the error check, including failures; an
            // ISecureCommand renders its own name and arguments for this line instead of the raw
            // argument array.
            if (cmdImpl != null && cmdImpl instanceof ISecureCommand) {
                CliExecutor.log.info("RUN COMMAND: {}  >  {}",
                                     ((ISecureCommand) cmdImpl).toString(cmd, args), result);
            } else {
                CliExecutor.log.info("RUN COMMAND: {}{}  >  {}", cmd.getName(),
                                     (args.length > 0) ? (", args=" + Arrays.toString(args)) : "",
                                     result);
            }
        }
    }

    @Override
    public void getAutoCompleteCommands(Set<String> autoCompleteCommands) {
        synchronized (CliExecutor.CMDS) {
            final Collection<CommandInfo> values = CMDS.values();
            for (CommandInfo v : values) {
                if (!v.isVisible() && !SystemProperties.isDevEnv()) {
                    continue;
                }
                autoCompleteCommands.add(v.getName());
            }
        }
    }

    @Override
    public void getAutoActivationChars(Set<Character> autoActivationChars) {
        synchronized (CliExecutor.CMDS) {
            final Collection<CommandInfo> values = CMDS.values();
            for (CommandInfo v : values) {
                if (!v.isVisible() && !SystemProperties.isDevEnv()) {
                    continue;
                }
                autoActivationChars.add(v.getName().charAt(0));
            }
        }
    }

    @Override
    public Set<CommandInfo> getVisibleCommands(boolean all) {
        synchronized (CliExecutor.CMDS) {
            final Set<CommandInfo> visibleCmds = new TreeSet<CommandInfo>();
            final Collection<CommandInfo> values = CMDS.values();
            for (CommandInfo cmd : values) {
                if (!cmd.isVisible() && !(all && SystemProperties.isDevEnv())) {
                    continue;
                }
                visibleCmds.add(cmd);
            }
            return visibleCmds;
        }
    }

    public static void main(String[] args) {
        final String[] split = LangUtils.split("cc \"pause durationInMinutes=1440\" 99999999", " ");
        System.out.println(LangUtils.toString(split, "{", ", ", "}"));
    }

}
