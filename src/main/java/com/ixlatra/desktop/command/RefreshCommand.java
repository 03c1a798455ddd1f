/*
 * Implements refresh. It chooses a model from AppModel by its first argument and, for some
 * subcommands, a numeric id. It calls notifyUpdate on that model and logs it. Null models are
 * skipped.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.UserModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class RefreshCommand implements IDesktopCommand {
    private final static Logger log = LoggerFactory.getLogger(RefreshCommand.class);

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        // Set before any checks, so even a usage error carries the flag; CommandDialog still keeps
        // itself open when a result has failed.
        result.setCloseCommandUI(true);

        if (args.length < 1) {
            result.setUsageError();
            return;
        }

        final AppModel appModel = AppModel.getInstance();
        long id;

        // A subcommand that needs an id but lacks one, or an unrecognised word, matches no branch
        // and does nothing without reporting an error.
        if (args[0].equalsIgnoreCase("computer") && args.length > 1) {
            id = getId(args[1]);
            final ComputerModel model = appModel.getSocial().getComputers().getComputer(id);
            notify(model);
        } else if (args[0].equalsIgnoreCase("user") && args.length > 1) {
            id = getId(args[1]);
            UserModel u = null;
            // getUser takes an int, so the parsed long is cast; an id outside the int range wraps
            // to a different value.
            u = appModel.getSocial().getUsers().getUser((int)id);
            if (u == null) {
                // the id may be a computer guid, so refresh its owner
                final ComputerModel c = appModel.getSocial().getComputers().getComputer(id);
                if (c != null) {
                    u = appModel.getSocial().getUsers().getUser(c.getUserId());
                }
            }
            notify(u);
        } else if (args[0].equalsIgnoreCase("config")) {
            notify(appModel.getConfigModel());
        } else if (args[0].equalsIgnoreCase("stats") && args.length > 1) {
            // The same id refreshes both the source and the target stats; either may be null and
            // is then skipped.
            id = getId(args[1]);
            BackupStatsModel ss = null;
            ss = appModel.getBackupStats().getSourceBackupStats(id);
            notify(ss);
            BackupStatsModel ts = null;
            ts = appModel.getBackupStats().getTargetBackupStats(id);
            notify(ts);
        } else if (args[0].equalsIgnoreCase("license")) {
            notify(appModel.getLicenseModel());
        } else if (args[0].equalsIgnoreCase("system")) {
            notify(appModel.getSystem());
        } else if (args[0].equalsIgnoreCase("computers")) {
            notify(appModel.getSocial().getComputers());
        } else if (args[0].equalsIgnoreCase("users")) {
            notify(appModel.getSocial().getUsers());
        } else if (args[0].equalsIgnoreCase("social")) {
            notify(appModel.getSocial());
        } else if (args[0].equalsIgnoreCase("set") && args.length > 1) {
            id = getId(args[1]);
            // "set <id>" refreshes that backup set from the config model.
            notify(appModel.getConfigModel().getBackupSet(id));
        }
    }

    private static long getId(final String arg) throws CommandUsageException {
        try {
            // A non-numeric id such as "abc" becomes a CommandUsageException.
            return Long.parseLong(arg);
        } catch (final NumberFormatException e) {
            throw new CommandUsageException();
        }
    }

    private static void notify(final Model model) {
        // A lookup that found nothing gives null, so a missing id refreshes nothing and logs
        // nothing.
        if (model != null) {
            model.notifyUpdate();
            log.info("REFRESH " + model);
        }
    }

    @Override
    public void init(final IBackupApp app) {
    }

}
