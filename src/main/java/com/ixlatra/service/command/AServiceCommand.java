package com.ixlatra.service.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.common.command.IServiceCommand;
import com.ixlatra.service.CPService;
import com.renrilin.utils.LangUtils;

/**
 * Base class providing the service and argument helpers shared by all commands.
 */
public abstract class AServiceCommand implements IServiceCommand {

    protected CPService app;

    @Override
    public void init(final IBackupApp app) {
        // Commands only run inside the service; any other IBackupApp fails this cast.
        this.app = (CPService) app;
    }

    /**
     * Returns true if any of the args matches the option, ignoring case.
     */
    boolean isOption(final String option, final String... args) {
        for (final String arg : args) {
            if (LangUtils.equalsIgnoreCase(option, arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a String if the index is included in the args array, or if args index is not found
     * and !required, a Null object is returned.
     *
     * @param index
     * @param required
     * @param args
     * @return
     * @throws CommandUsageException
     */
    String getArgument(final int index, final boolean required, final String... args) throws CommandUsageException {
        // An index past the end yields null instead of throwing; a present but empty arg is
        // returned as is when not required.
        final String arg = args.length > index ? args[index] : null;
        if (!LangUtils.hasValue(arg) && required) {
            throw new CommandUsageException();
        }
        return arg;
    }

}
