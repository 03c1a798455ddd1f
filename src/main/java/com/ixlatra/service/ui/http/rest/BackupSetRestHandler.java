/*
 * Exposes backup set configurations over REST. GET returns visible sets as JSON, PUT merges
 * client-supplied fields into existing sets, POST adds a set under a generated id, and DELETE
 * removes any set except id 1. One Gson, built in the constructor, both reads and writes
 * BackupSetConfig for every verb. PUT parses the body once and sends it down a single-set or
 * many-set path; both paths end in updateBackupSet. It then reorders the sets and saves, blocking
 * on the save only when a destination change was reported. Every verb reads and changes the shared
 * configuration returned by getConfig().
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.HttpApplicationException;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.IHttpConstants;
import com.ixlatra.service.ui.http.MethodNotAllowedException;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BackupSetRestHandler extends ARestHandler {
    private static final long serialVersionUID = -5654910043104369202L;

    private static final Logger log = LoggerFactory.getLogger(BackupSetRestHandler.class);
    private static final String BACKUP_SETS = "backupSets";

    private final Gson gson;

    public BackupSetRestHandler(final CPService app, final HttpTokenAuthorizer authorizer) {
        super(app, authorizer);

        final RestJsonBuilder jsonBuilder = new RestJsonBuilder();

        // These field names are handed to the builder for exclusion, so this handler's JSON is
        // built without them.
        jsonBuilder.excludeFields("publish", "convertVariables", "variablesConverted", "lastModified", "undetermined");

        this.gson = jsonBuilder.create();
    }

    @Override
    public HttpResponse get(final String id, QueryParams query) throws HttpHandlerException {

        if (!LangUtils.hasValue(id)) {
            List<BackupSetConfig> sets = new ArrayList<BackupSetConfig>();
            for (BackupSetConfig backupSetConfig : getConfig().serviceBackup.backup.backupSets.values()) {
                if (backupSetConfig.isVisible()) {
                    // This call can change the stored config before it is serialized, so a default
                    // name filled in here stays on the in-memory set.
                    ensureDefaultBackupSetHasName(backupSetConfig);
                    sets.add(backupSetConfig);
                }
            }
            String json = gson.toJson(sets);
            return new HttpResponse(json);
        } else {
            try {
                // A non-numeric id such as "abc" throws NumberFormatException here, which the
                // catch below turns into a BadRequestException.
                long idLong = Long.parseLong(id);
                BackupSetConfig backupSetConfig = getConfig().serviceBackup.backup.backupSets.get(idLong);
                if (backupSetConfig == null || (backupSetConfig != null && !backupSetConfig.isVisible())) {
                    throw new BadRequestException("Unable to get backup set, no set for the given id. id=" + id);
                }
                ensureDefaultBackupSetHasName(backupSetConfig);
                String json = gson.toJson(backupSetConfig);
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
        // All three conditions must hold. A name that already has a value, or is not locked, is
        // left untouched.
        if (backupSetConfig.isDefault() && backupSetConfig.name.isLocked() && !backupSetConfig.name.hasValue()) {
            String defaultName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());
            // The name is unlocked only for this write and locked again afterwards, so the set
            // ends in the same locked state it started in.
            backupSetConfig.name.setLocked(false);
            backupSetConfig.name.setValue(defaultName);
            backupSetConfig.name.setLocked(true);
        }
    }

    @Override
    public HttpResponse put(String id, BodyParams params) throws HttpHandlerException {
        boolean blockForAuthorityUpdate = false;

        final JsonElement rootElement = new JsonParser().parse(params.getRawJson());

        if (LangUtils.hasValue(id)) {
            blockForAuthorityUpdate = putSingleBackupSet(id, rootElement);
        } else {
            blockForAuthorityUpdate = putManyBackupSet(rootElement);
        }
        // Runs once after every update in the request has been applied, not once per set.
        getConfig().serviceBackup.backup.backupSets.reorderBackupSets();
        // A true flag means a destination was removed or newly added. In that case the response
        // waits for the save to finish.
        if (blockForAuthorityUpdate) {
            saveConfigAndBlock();
        } else {
            app.saveConfig();
        }

        HistoryLogger.info(UIController.class.getSimpleName() + ".configSaved");

        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

    private boolean putSingleBackupSet(String id, JsonElement rootElement) throws HttpHandlerException {
        if (!LangUtils.hasValue(id)) {
            throw new BadRequestException("Unable to update backup set, missing id.");
        }
        final BackupSetConfig newSet = gson.fromJson(rootElement, BackupSetConfig.class);
        // The id from the path overwrites any id in the body, so the body cannot send the update
        // to a different set.
        newSet.setId(Long.valueOf(id));

        return updateBackupSet(newSet, rootElement.getAsJsonObject());
    }

    /**
     * Each array element is deserialized and applied in order. If a later element throws, the
     * earlier sets have already been changed.
     */
    private boolean putManyBackupSet(JsonElement rootElement) throws HttpHandlerException {

        boolean blockForAuthorityUpdate = false;
        final JsonObject rootObject = rootElement.getAsJsonObject();
        final JsonArray setsArray = rootObject.getAsJsonArray("backupSets");
        // getAsJsonArray returns null when the key is absent, which is reported here as a
        // malformed body.
        if (setsArray == null) {
            throw new BadRequestException("Poorly formed request body. Expected an array of objects when putting many backup sets.");
        }

        for (JsonElement setElement : setsArray) {
            final BackupSetConfig newSet = gson.fromJson(setElement, BackupSetConfig.class);

            // The |= keeps the flag true once any set returns true. For example, results false,
            // true, false give true.
            blockForAuthorityUpdate |= updateBackupSet(newSet, setElement.getAsJsonObject());
        }

        return blockForAuthorityUpdate;
    }

    /**
     * Copies onto the stored set only the fields whose keys appear in the raw JSON. Keys that are
     * absent keep their stored values and are not reset to the defaults Gson left in newSet.
     * Returns true if a destination was removed or if add reported a change.
     */
    private boolean updateBackupSet(BackupSetConfig newSet, JsonObject jsonObject) throws HttpHandlerException {
        log.info("PUT to BackupSet {}", newSet.getId());

        final BackupSetConfig set = getConfig().serviceBackup.backup.backupSets.get(newSet.getId());
        if (set == null) {
            throw new BadRequestException("Poorly formed request body, no backup set found with id=" + newSet.getId());
        }

        boolean blockForAuthorityUpdate = false;

        // Validation runs before any field is changed, so a failure leaves this set as it was.
        validate(newSet, jsonObject);

        if (jsonObject.has("destinations")) {
            List<DestinationConfig> destinations = newSet.destinations.values();
            for (DestinationConfig dest : destinations) {
                final ComputerGuid guid = ComputerGuid.of(dest.getId());
                // A removed destination always makes the flag true. A kept destination sets the
                // flag only when add returns true. In both cases a history entry is written when
                // the computer is known, and a warning is logged otherwise.
                if (dest.isRemoved()) {
                    blockForAuthorityUpdate = true;
                    set.destinations.remove(dest);

                    final Computer destComputer = app.getComputer(dest.getId());
                    if (destComputer != null) {
                        HistoryLogger.info("History.UseDestination.stop", destComputer.getDisplayName(), guid);
                    } else {
                        log.warn("Unable to log stop using, missing destination {}.", dest.getId());
                    }
                } else {
                    // The destination is unlocked before it is stored.
                    dest.setLocked(false);
                    blockForAuthorityUpdate |= set.destinations.add(dest);

                    final Computer destComputer = app.getComputer(dest.getId());
                    if (destComputer != null) {
                        HistoryLogger.info("History.UseDestination.start", destComputer.getDisplayName(), guid);
                    } else {
                        log.warn("Unable to log start using, missing destination {}.", dest.getId());
                    }
                }
            }
        }

        if (jsonObject.has("backupPaths")) {
            log.info("Adding backupPaths");
            final JsonObject backupPathsJsonObject = jsonObject.getAsJsonObject("backupPaths");
            if (backupPathsJsonObject.has("pathSet")) {
                PathSet pathSet = newSet.backupPaths.pathSet.getValue();
                // The incoming path set goes through repairPathSet before it replaces the stored
                // one.
                PathSet newPathSet = repairPathSet(pathSet);

                set.backupPaths.pathSet.setValue(newPathSet);
            }

            if (backupPathsJsonObject.has("userExcludes")) {
                set.backupPaths.userExcludes.setValue(newSet.backupPaths.userExcludes.getValue());
            }
        }

        if (jsonObject.has("backupRunWindow")) {
            set.backupRunWindow.setValue(newSet.backupRunWindow.getValue());
        }

        if (jsonObject.has("name")) {
            set.name.setValue(newSet.name.getValue());
        }

        if (jsonObject.has("priority")) {
            set.priority.setValue(newSet.priority.getValue());
        }

        if (jsonObject.has("scanInterval")) {
            set.scanInterval.setValue(newSet.scanInterval.getValue());
        }

        if (jsonObject.has("scanTime")) {
            set.scanTime.setValue(newSet.scanTime.getValue());
        }

        if (jsonObject.has("retentionPolicy")) {
            // Retention fields are merged one by one, so a partial retentionPolicy object changes
            // only the keys it contains.
            JsonObject policyJsonObject = jsonObject.getAsJsonObject("retentionPolicy");
            if (policyJsonObject.has("backupFrequency")) {
                set.retentionPolicy.backupFrequency.setValue(newSet.retentionPolicy.backupFrequency.getValue());
            }
            if (policyJsonObject.has("keepDeleted")) {
                set.retentionPolicy.keepDeleted.setValue(newSet.retentionPolicy.keepDeleted.getValue());
            }
            if (policyJsonObject.has("keepDeletedMinutes")) {
                set.retentionPolicy.keepDeletedMinutes.setValue(newSet.retentionPolicy.keepDeletedMinutes.getValue());
            }
            if (policyJsonObject.has("versionLastNinetyDaysInterval")) {
                set.retentionPolicy.versionLastNinetyDaysInterval.setValue(newSet.retentionPolicy.versionLastNinetyDaysInterval.getValue());
            }
            if (policyJsonObject.has("versionLastWeekInterval")) {
                set.retentionPolicy.versionLastWeekInterval.setValue(newSet.retentionPolicy.versionLastWeekInterval.getValue());
            }
            if (policyJsonObject.has("versionLastYearInterval")) {
                set.retentionPolicy.versionLastYearInterval.setValue(newSet.retentionPolicy.versionLastYearInterval.getValue());
            }
            if (policyJsonObject.has("versionPrevYearsInterval")) {
                set.retentionPolicy.versionPrevYearsInterval.setValue(newSet.retentionPolicy.versionPrevYearsInterval.getValue());
            }
        }

        if (jsonObject.has("compression")) {
            set.compression.setValue(newSet.compression.getValue());
        }

        if (jsonObject.has("watchFiles")) {
            set.watchFiles.setValue(newSet.watchFiles.getValue());
        }

        if (jsonObject.has("encryptionEnabled")) {
            set.encryptionEnabled.setValue(newSet.encryptionEnabled.getValue());
        }

        if (jsonObject.has("backupOpenFiles")) {
            set.backupOpenFiles.setValue(newSet.backupOpenFiles.getValue());
        }

        if (jsonObject.has("dataDeDuplication")) {
            set.dataDeDuplication.setValue(newSet.dataDeDuplication.getValue());
        }

        if (jsonObject.has("dataDeDupAutoMaxFileSizeForWan")) {
            set.dataDeDupAutoMaxFileSizeForWan.setValue(newSet.dataDeDupAutoMaxFileSizeForWan.getValue());
        }

        if (jsonObject.has("dataDeDupAutoMaxFileSize")) {
            set.dataDeDupAutoMaxFileSize.setValue(newSet.dataDeDupAutoMaxFileSize.getValue());
        }

        // Runs on every update, even when no paths were sent, and stamps the stored path set with
        // the current OS.
        set.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());
        return blockForAuthorityUpdate;
    }

    private void validate(final BackupSetConfig backupSet, final JsonObject jsonObject) throws HttpHandlerException {
        // Checks apply only when the body carries destinations. The authority peer must be present
        // and connected, and each destination id must resolve to a known computer.
        if (jsonObject.has("destinations")) {
            RemotePeer cpcPeer = app.getPeer().getCPC();
            if ((cpcPeer == null) || !cpcPeer.isConnected()) {
                String msg = "Unable to update destinations, authority not online.";
                log.warn(msg);
                // The CPC_UNAVAILABLE error code lets the caller tell "authority offline" apart
                // from the generic SYSTEM error thrown below.
                throw new HttpApplicationException("Unable to update destinations, authority not online.", CPErrors.Global.CPC_UNAVAILABLE);
            }
            // Sanity checks
            // We must have computer objects for all our destinations.
            final List<DestinationConfig> destinations = backupSet.destinations.values();
            for (DestinationConfig dest : destinations) {
                Computer computer = app.getComputer(dest.getId());
                if (computer == null) {
                    String msg = "Unable to add destination " + dest.getId() + ", no computer found for destination in social network.";
                    log.warn(msg);
                    throw new HttpApplicationException(msg, CPErrors.Global.SYSTEM);
                }
            }
        }
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpApplicationException {
        // The whole body becomes the new set. Fields left out of the body keep whatever defaults
        // deserialization gives them.
        final BackupSetConfig newSet = gson.fromJson(params.getRawJson(), BackupSetConfig.class);
        // assign a new and unique id to the backup set
        newSet.setId(UniqueId.generateId());

        // The set is added before saving, so the blocking save below includes it.
        getConfig().serviceBackup.backup.backupSets.add(newSet);

        // Wait for the config to be saved before returning
        saveConfigAndBlock();

        // The response echoes the new set, including its generated id, so the client learns the
        // id.
        String jsonResponse = gson.toJson(newSet);

        return new HttpResponse(jsonResponse);
    }

    @Override
    public HttpResponse delete(String id, Map<String, String[]> parameterMap) throws HttpHandlerException {
        // A request with no id would mean deleting all sets, which is refused with
        // MethodNotAllowedException.
        if (!LangUtils.hasValue(id)) {
            throw new MethodNotAllowedException("delete all");
        }
        long idLong = Long.parseLong(id);
        // Id 1 is treated as the default backup set and can never be deleted here.
        if (idLong == 1) {
            throw new BadRequestException("Unable to delete backup set, deleting the default backup set isn't supported.");
        }
        // remove returns false for an unknown id, which becomes a BadRequestException before
        // anything is saved.
        boolean removed = getConfig().serviceBackup.backup.backupSets.remove(idLong);
        if (!removed) {
            throw new BadRequestException("Unable to delete backup set, incorrect id - " + idLong);
        }
        app.saveConfig();
        return IHttpConstants.SUCCESS_EMPTY_RESPONSE;
    }

}
