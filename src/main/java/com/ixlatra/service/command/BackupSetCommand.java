/*
 * Dispatches the show, create, update and delete subcommands against the backup set map held in
 * the service config. execute reads the backup-sets license permission once and passes it to each
 * handler. create, update and delete return whether the config was altered, and execute saves the
 * config only in that case. Set id 1 is exempt from the permission check in update and show.
 * Errors are reported on the CommandResult as usage, permission-denied or NOT_FOUND, though number
 * parsing in update can still throw.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.HTMLEncoder;
import com.renrilin.utils.LangUtils;

import java.util.List;
import java.util.Properties;

/**
 * Provides commands to interact with the BackupSets within the ServiceConfig.
 * Commands include:
 *  - create: create a new BackupSet, if available
 *  - update: update settings on an existing BackupSet. BackupSet(1) is always the Default Backup Set.
 *  - show: output the contents of a BackupSet or every BackupSet.
 *  - delete: remove an existing Backup Set
 *
 */
public class BackupSetCommand extends AServiceCommand {

    /**
     * Error code set on the result when the requested set id has no entry in the map.
     */
    public static enum Error {
        NOT_FOUND;
    }

    /**
     * args[0] = args
     *  - show, create, delete, update
     * args[1] - argX
     *  - NAME
     *  - the bset id
     *  - the bset id
     *  - the bset id
     * args[2] - argX
     * 			- the name of the new set
     * 			- <property> (short name) = value, ie --backupOpenFiles=false
     *
     * @param result
     * @param args
     * @throws Exception
     */
    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        if (args.length < 1) {
            result.setUsageError();
            return;
        }

        // Computed before dispatch and shared by all four handlers, although show without an id
        // never consults it.
        final boolean auth = app.getModel().getLicense().isAuthorized(C42PermissionBackup.Backup.SETS);
        boolean changed = false;
        // Subcommand names match ignoring case; any other word sets a usage error and nothing is
        // saved.
        final String cmd = args[0];
        if (cmd.equalsIgnoreCase("create")) {
            changed = create(auth, result, args);
        } else if (cmd.equalsIgnoreCase("show")) {
            show(auth, result, args);
        } else if (cmd.equalsIgnoreCase("update")) {
            changed = update(auth, result, args);
        } else if (cmd.equalsIgnoreCase("delete")) {
            changed = delete(auth, result, args);
        } else {
            result.setUsageError();
        }

        // Only a true return from a handler reaches saveConfig, so failed subcommands and show
        // never save.
        if (changed) {
            app.saveConfig();
        }
    }

    /**
     * Retrieve the backup set id.
     * @param args
     * @return Long
     */
    private Long getId(final String[] args) {
        // Returns null both when there is no second argument and when it is not a long, e.g.
        // "abc". Callers treat null as a usage error or, in show, as a request for every set.
        if (args.length < 2) {
            return null;
        }
        Long id;
        try {
            id = Long.valueOf(args[1]);
        } catch (final NumberFormatException e) {
            return null;
        }
        return id;
    }

    /**
     * Delete the bset if it exists.
     * @param auth
     * @param result
     * @param args
     * @return boolean
     */
    private boolean delete(final boolean auth, final CommandResult result, final String[] args) {
        // Unlike update and show, delete has no exemption for set 1.
        if (!auth) {
            result.setPermissionDeniedError();
            return false;
        }

        final Long id = getId(args);
        if (id == null) {
            result.setUsageError();
            return false;
        }

        // The handler returns true whatever this removal finds, so the config is saved even when
        // no set had that id.
        app.getConfig().serviceBackup.backup.backupSets.remove(id);

        return true;
    }

    private boolean update(final boolean auth, final CommandResult result, final String[] args) {
        final Long id = getId(args);
        // Needs an id plus at least one property argument, e.g. "update 2
        // --backupOpenFiles=false".
        if (id == null || args.length < 3) {
            result.setUsageError();
            return false;
        }

        // Set 1 may be updated without the sets permission; every other id needs it.
        if (!auth && !id.equals(1L)) {
            result.setPermissionDeniedError();
            return false;
        }

        final BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(id);
        if (set == null) {
            result.setError(Error.NOT_FOUND);
            return false;
        }
        boolean changed = false;
        // Parses the whole args array, including the subcommand and id. Only the property names
        // read below have any effect, and any other name is ignored.
        final Properties argProps = AppUtil.getCommandLineProperties(args);

        // Each block applies a property only when its value is non-empty and marks the set
        // changed. A non-numeric value for a numeric property throws NumberFormatException out of
        // execute, and any properties applied before it stay applied without a save.
        String value = argProps.getProperty("name");
        if (LangUtils.hasValue(value)) {
            set.name.setValue(value);
            changed = true;
        }
        value = argProps.getProperty("backupOpenFiles");
        if (LangUtils.hasValue(value)) {
            // Boolean.valueOf turns anything other than "true" in any case into false, so a
            // misspelled value switches the option off instead of failing.
            set.backupOpenFiles.setValue(Boolean.valueOf(value));
            changed = true;
        }

        value = argProps.getProperty("scanInterval");
        if (LangUtils.hasValue(value)) {
            set.scanInterval.setValue(Long.valueOf(value));
            changed = true;
        }

        value = argProps.getProperty("scanTime");
        if (LangUtils.hasValue(value)) {
            set.scanTime.setValue(value);
            changed = true;
        }

        value = argProps.getProperty("keepDeleted");
        if (LangUtils.hasValue(value)) {
            set.retentionPolicy.keepDeleted.setValue(Boolean.valueOf(value));
            changed = true;
        }
        value = argProps.getProperty("keepDeletedMinutes");
        if (LangUtils.hasValue(value)) {
            set.retentionPolicy.keepDeletedMinutes.setValue(Integer.valueOf(value));
            changed = true;
        }

        // Licensed features
        final ILicense lic = app.getModel().getLicense();
        // A licensed property is skipped without notice when its permission is missing. If it was
        // the only property given, the result becomes a usage error.
        boolean allowed = lic.isAuthorized(C42PermissionBackup.Backup.REALTIME);
        if (allowed) {
            value = argProps.getProperty("backupFrequency");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.backupFrequency.setValue(Long.valueOf(value));
                changed = true;
            }
        }

        // The same flag is reassigned for the advanced-settings permission, which gates
        // compression, de-duplication, encryption, file watching and the version intervals.
        allowed = lic.isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        if (allowed) {
            value = argProps.getProperty("compression");
            if (LangUtils.hasValue(value)) {
                set.compression.setValue(value);
                changed = true;
            }
            value = argProps.getProperty("dataDeDuplication");
            if (LangUtils.hasValue(value)) {
                set.dataDeDuplication.setValue(value);
                changed = true;
            }
            value = argProps.getProperty("encryptionEnabled");
            if (LangUtils.hasValue(value)) {
                set.encryptionEnabled.setValue(Boolean.valueOf(value));
                changed = true;
            }

            value = argProps.getProperty("watchFiles");
            if (LangUtils.hasValue(value)) {
                set.watchFiles.setValue(Boolean.valueOf(value));
                changed = true;
            }

            value = argProps.getProperty("versionLastNinetyDaysInterval");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.versionLastNinetyDaysInterval.setValue(Integer.valueOf(value));
                changed = true;
            }
            value = argProps.getProperty("versionLastWeekInterval");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.versionLastWeekInterval.setValue(Integer.valueOf(value));
                changed = true;
            }
            value = argProps.getProperty("versionLastYearInterval");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.versionLastYearInterval.setValue(Integer.valueOf(value));
                changed = true;
            }
            value = argProps.getProperty("versionPrevYearsInterval");
            if (LangUtils.hasValue(value)) {
                set.retentionPolicy.versionPrevYearsInterval.setValue(Integer.valueOf(value));
                changed = true;
            }
        }

        // No non-empty, permitted, recognised property means nothing was written, and this is
        // reported as a usage error.
        if (!changed) {
            result.setUsageError();
        }
        return changed;
    }

    private void show(final boolean auth, final CommandResult result, final String[] args) {
        final Long id = getId(args);
        if (id == null) {
            // Without a valid id, every set is listed regardless of permission, each as
            // HTML-encoded XML followed by a blank line.
            final StringBuilder b = new StringBuilder();
            final List<BackupSetConfig> sets = app.getConfig().serviceBackup.backup.backupSets.values();
            for (final BackupSetConfig set : sets) {
                final String encoded = HTMLEncoder.encode(set.toXmlString());
                b.append(encoded).append("\n\n");
            }
            result.setResult(b);
        } else {
            // With an id, the same set-1 exemption as in update applies.
            if (!auth && !id.equals(1L)) {
                result.setPermissionDeniedError();
                return;
            }
            final BackupSetConfig set = app.getConfig().serviceBackup.backup.backupSets.get(id);
            if (set == null) {
                result.setError(Error.NOT_FOUND);
            } else {
                final String encoded = HTMLEncoder.encode(set.toXmlString());
                result.setResult(encoded);
            }
        }
    }

    /**
     * Create a new Backup Set, if currently available. args[1] should contain the
     * name of the backup set to create.
     *
     * @param auth
     * @param result
     * @param args
     * @return boolean
     */
    private boolean create(final boolean auth, final CommandResult result, final String[] args) {
        try {
            // Here args[1] is the new set's name, not an id. A missing or empty name is reported
            // as a usage error before the permission is checked.
            if (args.length < 2 || !LangUtils.hasValue(args[1])) {
                result.setUsageError();
                return false;
            }

            if (!auth) {
                result.setPermissionDeniedError();
                return false;
            }

            final BackupSetsConfigMap sets = app.getConfig().serviceBackup.backup.backupSets;
            sets.addNewBackupSet(args[1]);
        } catch (final NumberFormatException e) {
            // A NumberFormatException from the calls above becomes a usage error instead of
            // escaping execute.
            result.setUsageError();
            return false;
        }
        return true;
    }

}
