/*
 * Holds the client's copy of the service configuration, filled from XML, and a map of backup-set
 * models keyed by set ID that mirrors the config's backup sets. Construction, clear and each
 * successful load run handleConfigChanged. It notifies listeners, then reconciles the set models
 * with the config, reusing existing ones by ID. It then hands each set to its model, logs, and
 * relays out the visible backup panel. Other methods read the shared config to produce serialized
 * deep copies, path selection rules, website URLs and manifest paths with computer, user and
 * global fallbacks. The last constructed instance is what getInstance returns.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.peer.UrlUtil;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.OsPatternList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(ConfigModel.class);

    /**
     * False until setConfig parses XML successfully; clear sets it back to false.
     */
    private boolean loaded;

    /**
     * The same object is reused across loads and fromXml fills it in place, so references obtained
     * through getConfig see later values.
     */
    private final ServiceConfig config;

    /**
     * Iteration over this synchronized map holds its monitor.
     */
    private final Map<Long, BackupSetConfigModel> backupSets;

    private static ConfigModel self;

    public static ConfigModel getInstance() {
        assert (self != null) : "Unable to get ConfigModel, instance not created yet.";
        return self;
    }

    public ConfigModel() {
        super();
        loaded = false;
        config = new ServiceConfig();
        backupSets = Collections.synchronizedMap(new HashMap<Long, BackupSetConfigModel>());
        self = this;
        // Runs once at construction so listeners and set models reflect the initial empty config.
        handleConfigChanged();
    }

    public void clear() {
        try {
            // The config's sets are emptied first so that handleConfigChanged leaves no set models
            // behind; any exception is logged, not thrown.
            config.serviceBackup.backup.backupSets.clear();
            loaded = false;
            synchronized (backupSets) {
                for (BackupSetConfigModel set : backupSets.values()) {
                    set.clear();
                }
                backupSets.clear();
            }
            handleConfigChanged();
        } catch (Exception e) {
            log.warn("Unable to clear the config model.", e);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public ServiceConfig getConfigClone() {
        // Throws before the first load rather than returning a copy of an empty config.
        if (!isLoaded()) {
            DebugRuntimeException de = new DebugRuntimeException("Unable to clone ServiceConfig. Config not yet loaded from service.");
            log.warn("" + de.getMessage(), de);
            throw de;
        }
        return getConfigClone(config);
    }

    private static ServiceConfig getConfigClone(ServiceConfig from) {
        try {
            // Serializer round trip gives a deep copy, so edits to the result do not reach the
            // shared config.
            return (ServiceConfig) Serializer.copy(from);
        } catch (Exception e) {
            DebugRuntimeException de = new DebugRuntimeException("Unable to clone ServiceConfig. Serializer.copy() failed.", e);
            log.warn("" + de.getMessage(), de);
            throw de;
        }
    }

    public ServiceConfig getConfig() {
        return config;
    }

    public BackupSetConfigModel getBackupSet(long id) {
        // An unknown ID gets a new empty model that is stored, so this never returns null; the
        // next handleConfigChanged drops it if the config has no set with that ID.
        BackupSetConfigModel model = backupSets.get(id);
        if (model == null) {
            model = new BackupSetConfigModel();
            backupSets.put(id, model);
        }
        return model;
    }

    /**
     * Combines the override (or the set's own path set) and the set's user excludes with the
     * service-wide system and host-system excludes; returns null when the model holds no set.
     */
    public PathSelectionRules getPathSelectionRules(BackupSetConfigModel set, PathSet pathSetOverride) {
        if (!set.hasSet()) {
            assert false;
            return null;
        }
        BackupPathsConfig backupPaths = set.getSet().backupPaths;
        OsPatternList systemExcludes = getInstance().getConfig().serviceBackup.backup.systemExcludes.getValue();
        OsPatternList hostSystemExcludes = getInstance().getConfig().serviceBackup.backup.hostSystemExcludes.getValue();
        if (pathSetOverride == null) {
            pathSetOverride = backupPaths.pathSet.getValue();
        }
        return new PathSelectionRules(pathSetOverride, backupPaths.userExcludes.getValue(), systemExcludes, hostSystemExcludes);
    }

    public void setConfig(String xml) {
        if (!LangUtils.hasValue(xml)) {
            return;
        }
        try {
            // clear the social network before reloading it from the XML
            config.socialNetwork.clear();
            // If parsing throws, the exception is logged, loaded is not set and no notification is
            // sent.
            config.fromXml(xml);
            loaded = true;
            handleConfigChanged();
        } catch (Exception e) {
            DebugException de = new DebugException("Unable to convert XML to ServiceConfig.", e);
            log.warn("" + de.getMessage(), de);
        }
    }

    private void handleConfigChanged() {
        // notify listeners before the backup set models are updated
        notifyUpdate();

        List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
        synchronized (backupSets) {
            // Models are reused by ID so listeners attached to a set's model survive a reload;
            // models for IDs no longer in the config are dropped.
            Map<Long, BackupSetConfigModel> existingModels = new HashMap<Long, BackupSetConfigModel>(backupSets);
            backupSets.clear();
            for (BackupSetConfig set : sets) {
                BackupSetConfigModel model = existingModels.get(set.getId());
                if (model == null) {
                    model = new BackupSetConfigModel();
                }
                backupSets.put(set.getId(), model);
            }
        }
        // The sets are pushed into their models after the map lock is released.
        for (BackupSetConfig set : sets) {
            BackupSetConfigModel model = backupSets.get(set.getId());
            if (model != null) {
                model.setSet(set, true);
            } else {
                assert (false);
            }
        }
        log();

        // Force an update on the backup panel
        MainWindow window = MainWindow.getInstance();
        if (window != null) {
            BackupPanel backupPanel = window.getBackupPanel();
            if (!backupPanel.isDisposed() && backupPanel.isVisible()) {
                backupPanel.layoutView();
            }
        }
    }

    public PathSetConfigItem getPathSet(long id) {
        // Expects the ID to exist among the config's backup sets.
        return config.serviceBackup.backup.backupSets.get(id).backupPaths.pathSet;
    }

    /**
     * Builds the URL named by the text resource, with the website host as first insert param.
     */
    public String getUrl(String name, boolean secure, Object... params) {
        // The host comes from the central config, then from the "url.defaultWebsiteHost" text,
        // then from a name built from the app base name.
        final String PREFIX = "url.";
        String host = config.servicePeer.centralConfig.websiteHost.getValue();
        if (!LangUtils.hasValue(host)) {
            host = CPText.getString("url.defaultWebsiteHost");
            if (!LangUtils.hasValue(host)) {
                host = "http://www." + CPService.getAppBaseName().toLowerCase() + ".com"; // just-in-case
            }
        }
        // A name without the prefix gains it, so "help" becomes "url.help"; null or empty names
        // pass through unchanged.
        String urlName = LangUtils.hasValue(name) ? (name.startsWith(PREFIX) ? name : PREFIX + name) : name;

        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        String url = CPText.getString(urlName, host, params);
        if (secure) {
            url = UrlUtil.toSecureUrl(url);
        }
        return url;
    }

    public String getManifestPath(UserModel user) {
        // Uses the user's own manifest path, falling back to the service-wide backup manifest path
        // when it has no value.
        UserConfig conf = getConfig().socialNetwork.userConfigs.get(user.getUserId());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
        }
        return manifestPath;
    }

    public String getManifestPath(ComputerModel computer) {
        // Resolved in three tiers: the computer's config, then the config of the computer's owner
        // if present, then the service-wide backup manifest path.
        ComputerConfig conf = getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            UserConfig userConf = getConfig().socialNetwork.userConfigs.get(computer.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }

    public void log() {
        String cls = getClass().getSimpleName();
        log.info(cls + ".loaded=" + isLoaded());
        log.info(cls + ".configDateMs=" + config.configDateMs.getValue());
        // The full config dump is written only when trace logging is enabled.
        if (log.isTraceEnabled()) {
            config.log();
        }
    }

}
