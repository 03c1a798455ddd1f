/*
 * Central application state. It creates and owns the license, restore queue, history, alerts,
 * config, social network, backup stats and system models plus a notify poller, and records the org
 * type, first-install, browser, SSO and reauthorization settings. Field initializers run before
 * the constructor body, so the owned models exist before the constructor registers the poller,
 * builds the desktop properties and publishes this instance through getInstance. clear resets the
 * owned models in place, and the shortcut methods reach users, computers and config through those
 * same models.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.SystemWatcher;

import java.util.Properties;

public class AppModel {
    private static final Logger log = LoggerFactory.getLogger(AppModel.class);

    private OrgType orgType;
    private boolean firstInstall;
    private BandwidthDatarateServiceManager.ServiceType dtrServiceType;

    private final LicenseModel licenseModel = new LicenseModel();
    private final RestoreJobQueueModel restoreJobQueueModel = new RestoreJobQueueModel();
    private final HistoryModel historyModel = new HistoryModel();
    /**
     * Constructing this list also makes it the AlertsListModel singleton, since that constructor
     * stores itself in a static field.
     */
    private final AlertsListModel alerts = new AlertsListModel();
    private final ConfigModel configModel = new ConfigModel();
    private final DesktopProperties desktopProperties;
    private final SocialNetworkModel social = new SocialNetworkModel();
    private final BackupStatsCollection backupStats = new BackupStatsCollection();
    private final SystemModel system = new SystemModel();
    private final ModelNotifyPoller modelNotifyPoller = new ModelNotifyPoller();
    private boolean browserAvailable;
    private boolean modelsLoaded;

    // SSO
    private boolean ssoEnabled;
    private boolean ssoRequired;
    private String ssoProvider;
    private Enum reauthorizeError;

    private static AppModel self;

    public AppModel() {
        // The no-argument form uses empty command-line properties.
        this(new Properties());
    }

    public AppModel(Properties cmdlineProps) {
        SystemWatcher.addSystemCheck(modelNotifyPoller);
        desktopProperties = new DesktopProperties(cmdlineProps);
        self = this;
        // ScanStatsModel is static: init runs once for each AppModel built, and clear resets it
        // along with the owned models.
        ScanStatsModel.init();
    }

    public static AppModel getInstance() {
        assert self != null : "Unable to get AppModel, instance not created yet.";
        return self;
    }

    public void clear() {
        // The owned models are emptied in place rather than replaced, so references already handed
        // out by the getters stay valid. The license model is marked logged out, and modelsLoaded
        // stays false until setModelsLoaded is called again.
        modelsLoaded = false;
        licenseModel.setLoggedIn(false);
        restoreJobQueueModel.clear();
        historyModel.clear();
        alerts.clear();
        social.clear();
        configModel.clear();
        backupStats.clear();
        system.clear();
        ScanStatsModel.clear();
    }

    public DesktopProperties getDesktopProperties() {
        return desktopProperties;
    }

    public SocialNetworkModel getSocial() {
        return social;
    }

    public ModelNotifyPoller getModelNotifyPoller() {
        return modelNotifyPoller;
    }

    public OrgType getOrgType() {
        return orgType;
    }

    public boolean isConsumer() {
        // All three org type checks return false while orgType is null, that is until setOrgType
        // is called.
        return orgType != null && orgType == OrgType.CONSUMER;
    }

    public boolean isBusiness() {
        return orgType != null && orgType == OrgType.BUSINESS;
    }

    public boolean isEnterprise() {
        return orgType != null && orgType == OrgType.ENTERPRISE;
    }

    public void setOrgType(OrgType orgType) {
        log.info(getClass().getSimpleName() + ".orgType=" + orgType);
        this.orgType = orgType;
        CPText.setOrgType(orgType);
    }

    public void setDTRServiceType(BandwidthDatarateServiceManager.ServiceType dtrServiceType) {
        this.dtrServiceType = dtrServiceType;
    }

    public BandwidthDatarateServiceManager.ServiceType getDTRServiceType() {
        return dtrServiceType;
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public BackupStatsCollection getBackupStats() {
        return backupStats;
    }

    public RestoreJobQueueModel getRestoreJobQueueModel() {
        return restoreJobQueueModel;
    }

    public HistoryModel getHistoryModel() {
        return historyModel;
    }

    public AlertsListModel getAlertsListModel() {
        return alerts;
    }

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }

    public SystemModel getSystem() {
        return system;
    }

    public void setupSso(boolean required, String provider) {
        // Calling setupSso always turns SSO on; nothing in this class sets ssoEnabled back to
        // false.
        ssoEnabled = true;
        ssoRequired = required;
        ssoProvider = provider;
    }

    // Shortcut Methods

    public UserModel getUser() {
        // Delegates through getUsers to the social model's user list; isSsoEnabled calls this and
        // checks the result for null.
        return getUsers().getMyUser();
    }

    public UserListModel getUsers() {
        return social.getUsers();
    }

    public ComputerListModel getComputers() {
        return social.getComputers();
    }

    public ComputerModel getComputer(long uid) {
        return getComputers().getComputer(uid);
    }

    public AuthorityLocation getAuthority() {
        // Requires the config model to hold a loaded config, since the whole chain is dereferenced
        // directly.
        return getConfigModel().getConfig().servicePeer.authority.getValue();
    }

    /**
     * Returns the backup status of the target computer identified by guid for the given backup set.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public CPRule.BackupStatus getTargetStatus(long backupSetId, long guid) {

        FileTodoStats fts = backupStats.getFileTodoStats(backupSetId, guid);
        ScanStats ss = ScanStatsModel.getInstance(backupSetId).getScanStats();
        ComputerModel cm = social.getComputers().getComputer(guid);
        // A guid that is not a known computer yields a null Computer, which is passed on as is.
        Computer computer = (cm != null ? cm.getComputerObject() : null);

        ServiceBackupConfig conf = configModel.getConfig().serviceBackup;
        BackupSetConfig set = conf.backup.backupSets.get(backupSetId);

        return CPClientRule.getComputerBackupStatus(computer, set, ss, fts, licenseModel.getLicense(),
                conf.minutesUntilWarning.getValue().intValue(),
                conf.minutesUntilSevere.getValue().intValue());

    }

    /**
     * Determine if a user is logged in to the service and authorized.
     *
     * @return  true if user is logged in and authorized, else false
     */
    public boolean isLoggedInAndAuthorized() {

        boolean loggedIn = getLicenseModel().isLoggedIn();

        // if we're not logged in but this person may want to remain logged in
        if (!loggedIn) {

            // ensure that they asked to remain logged in
            boolean autoLogin = configModel.getConfig().serviceUI.autoLogin.getValue().booleanValue();
            if (autoLogin) {

                // ensure that they have not changed their password since they last logged in
                String configPasswordHash = configModel.getConfig().serviceUI.autoLoginPasswordHash.getValue();
                String licensePasswordHash = getLicenseModel().getPasswordHash();
                // Auto-login counts as logged in only when LangUtils.hasValue accepts the saved
                // hash and it equals the license's hash. For example, a saved hash with a null
                // license hash gives false, because equals(null) is false.
                loggedIn = LangUtils.hasValue(configPasswordHash) && configPasswordHash.equals(licensePasswordHash);
            }
        }
        // user is authorized only if loggedIn and user profile is not blocked
        boolean blocked = getLicenseModel().isBlocked();
        boolean authorized = getLicenseModel().isAuthorized();
        return loggedIn && authorized && !blocked;
    }

    public void setFirstInstall(boolean first) {
        firstInstall = first;
    }

    /**
     * @return true the application has been launched for the first time on the computer, otherwise false
     */
    public boolean isFirstInstall() {
        return firstInstall;
    }

    public boolean isBrowserAvailable() {
        return browserAvailable;
    }

    public void setBrowserAvailable(boolean b) {
        browserAvailable = b;
    }

    public boolean isSsoEnabled() {
        boolean enabled = ssoEnabled;
        // The result is always the ssoEnabled field; this branch only adds a warning log when the
        // current user also has SSO auth enabled.
        if (enabled && getUser() != null && getUser().isSsoAuthEnabled()) {
            enabled = true;
            log.warn("Sso is enabled for this user the server, but not in custom.properties file.");
        }
        return enabled;
    }

    public boolean isSsoRequired() {
        return ssoRequired;
    }

    public String getSsoProvider() {
        return ssoProvider;
    }

    /**
     * Logs this model's own fields, adds the SSO fields only when SSO is enabled, then asks each
     * owned model to log itself in a fixed order.
     */
    public void log() {
        String cls = getClass().getSimpleName();
        log.info(cls + ".orgType=" + orgType);
        log.info(cls + ".firstInstall=" + firstInstall);
        log.info(cls + ".browserAvailable=" + browserAvailable);
        if (ssoEnabled) {
            log.info(cls + ".ssoEnabled=" + ssoEnabled);
            log.info(cls + ".ssoHidden=" + ssoRequired);
            log.info(cls + ".ssoProvider=" + ssoProvider);
        }
        licenseModel.log();
        restoreJobQueueModel.log();
        historyModel.log();
        alerts.log();
        configModel.log();
        social.log();
        backupStats.log();
        system.log();
    }

    public void setReauthorizeError(Enum reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }

    public Enum getReauthorizeError() {
        return reauthorizeError;
    }

    /**
     * Set true only by setModelsLoaded and reset to false only by clear.
     */
    public boolean isModelsLoaded() {
        return modelsLoaded;
    }

    public void setModelsLoaded() {
        modelsLoaded = true;
    }

}
