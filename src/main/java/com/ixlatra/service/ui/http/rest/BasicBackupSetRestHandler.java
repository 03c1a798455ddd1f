/*
 * Serves a read-only, reduced JSON view of the visible backup sets, either all of them or one by
 * id. Each BackupSetConfig is first copied into a BasicBackupSet, so only the fields that class
 * holds reach the JSON. Before copying, a default set whose locked name has no value gets a
 * localized name, following the same rule BackupSetRestHandler uses.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Serves a reduced view of the backup sets: id, name, priority, whether paths exist, schedule
 * and destination ids.
 */
public class BasicBackupSetRestHandler extends ARestHandler {
    private static final long serialVersionUID = 8619070027474120816L;

    private static final Logger log = LoggerFactory.getLogger(BasicBackupSetRestHandler.class);

    /**
     * Filled entirely in the constructor from one config. The id and the destination keys become
     * strings, and the other fields keep their config values.
     */
    final static class BasicBackupSet {
        String id;
        String name;
        Integer priority;
        boolean pathsExist;
        RunWindow schedule;
        Set<String> destinations = Sets.newHashSet();

        public BasicBackupSet(BackupSetConfig config) {
            this.id = config.getId().toString();
            this.name = config.getName();
            this.priority = config.priority.getValue();
            // The flag is true when the set has at least one backup path.
            this.pathsExist = !config.backupPaths.pathSet.isEmpty();
            this.schedule = config.backupRunWindow.getValue();

            // Each Long destination key becomes its decimal string, for example 42 becomes "42".
            // The hash set leaves the order of ids in the JSON unspecified.
            for (Long guid : config.destinations.keySet()) {
                destinations.add("" + guid);
            }
        }
    }

    private final Gson gson;

    public BasicBackupSetRestHandler(final CPService app, final HttpTokenAuthorizer authorizer) {
        super(app, authorizer);
        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();

        this.gson = jsonBuilder.create();
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // Do Nothing
    }

    @Override
    public HttpResponse get(final String id, QueryParams queryParams) throws HttpHandlerException {
        log.debug("GET {}", id);

        // get all the backup sets
        if (!LangUtils.hasValue(id)) {
            List<BasicBackupSet> sets = new ArrayList<BasicBackupSet>();
            for (BackupSetConfig setConfig : getConfig().serviceBackup.backup.backupSets.values()) {
                if (setConfig.isVisible()) {
                    ensureDefaultBackupSetHasName(setConfig);
                    BasicBackupSet set = new BasicBackupSet(setConfig);
                    sets.add(set);
                }
            }
            String json = gson.toJson(sets);
            return new HttpResponse(json);

            // get one backup set
        } else {
            try {
                // A non-numeric id makes parseLong throw NumberFormatException, which the catch
                // below reports as a BadRequestException.
                long idLong = Long.parseLong(id);
                BackupSetConfig setConfig = getConfig().serviceBackup.backup.backupSets.get(idLong);
                if (setConfig == null || (setConfig != null && !setConfig.isVisible())) {
                    throw new BadRequestException("Unable to get backup set, no set for the given id. id=" + id);
                }
                ensureDefaultBackupSetHasName(setConfig);
                BasicBackupSet set = new BasicBackupSet(setConfig);
                String json = gson.toJson(set);
                return new HttpResponse(json);
            } catch (NumberFormatException nfe) {
                throw new BadRequestException("Unable to get backup set, id is not a number. id=" + id);
            }
        }
    }

    /**
     * Gives the default backup set the localized default name when its locked name has no value.
     */
    private void ensureDefaultBackupSetHasName(BackupSetConfig backupSetConfig) {
        // This changes the stored config itself, so the filled-in name also stays on the in-memory
        // set after the request.
        if (backupSetConfig.isDefault() && backupSetConfig.name.isLocked() && !backupSetConfig.name.hasValue()) {
            String defaultName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());
            backupSetConfig.name.setLocked(false);
            backupSetConfig.name.setValue(defaultName);
            backupSetConfig.name.setLocked(true);
        }
    }
}
