/*
 * Holds the service's persisted state (license, authorization rules, alerts, restore and copy
 * queues, provider social models, migration markers and backup data keys) and stores it on disk as
 * one encrypted serialized object. load decrypts the model file or builds a fresh first-run model,
 * then init fills any null fields and binds the settings, plan network and peer facade to this
 * instance. Most setters only change memory, and save must be called to notify observers, write
 * the file, restrict its permissions and flush the copy queue. One static lock guards file access
 * and the shared collections.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.service.ui.http.LRUTokenMap;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.JobQueue;
import com.renrilin.service.plan.PeerNetworkFacade;
import com.renrilin.service.plan.PlanNetworkModel;
import com.renrilin.service.settings.SettingsStorageModel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Extends Model, whose notifyObservers is called at the start of every save.
 */
public class ServiceModel extends Model implements Serializable {
    private static final long serialVersionUID = 364569512509118083L;

    private static final Logger log = LoggerFactory.getLogger(ServiceModel.class);

    /**
     * The same key encrypts in save and decrypts in load, so both must agree for a stored model to
     * be read back.
     */
    public static final byte[] CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER".getBytes();
    /**
     * Static, so one lock serializes file reads and writes in load, save and delete across
     * instances, and guards upgradeFlags, providerSocialNetworkModels and cpcAlerts; some getters
     * such as isUpgradeFlag read without it.
     */
    private static final Object readWriteLock = new Object();

    /**
     * Transient fields are not part of the encrypted object, so after a decrypt they are null or
     * false until init and load set them; save refuses to write while initialized is false.
     */
    private transient volatile boolean initialized = false;
    private transient CPService app;
    private transient String modelFilename;
    /**
     * The copy queue is kept in its own file, loaded in init and saved at the end of save.
     */
    private transient JobQueue<CopyJob> copyQueue;
    private boolean localLicense;
    private ILicense license;
    @Deprecated
    private String password;

    private Set<String> upgradeFlags = new HashSet<String>();
    private AppState appState = new AppState();
    private SocialNetworkModel socialNetworkModel;
    private Map<Long, ProviderSocialNetworkModel> providerSocialNetworkModels = new HashMap<Long, ProviderSocialNetworkModel>();

    private AlertModel alerts = new AlertModel();
    private SettingsStorageModel settingsModel;
    private PlanNetworkModel planNetworkModel;

    private Map<String, IAlert> cpcAlerts = new HashMap<String, IAlert>();
    private RestoreJobQueue restore = new RestoreJobQueue();

    private Locale historyLocale;

    private boolean loginDeferred = false;

    private String adFeedUrl;
    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;

    private AuthorizeRules authRules;

    private Long authorityVersion;
    private boolean patchesExist;

    /**
     * A wrapper type so a missing value reads as null; isSecureDataKeyBad treats null as false.
     */
    private Boolean secureDataKeyBad;

    private Boolean fixedInfoPlist;

    private LRUTokenMap tokenMap;

    private byte[] keystoreBytes;

    private boolean removeCryptoRestrictions;

    private Long migrationLatestStoredFileTimestamp;
    private String migrationCoreConfigFilePath;
    private List<String> migrationCustomConfigFilesPaths;

    private ReplaceDeviceModel replaceDeviceModel;
    /**
     * Rebuilt in init on every load from the social and plan network models.
     */
    private transient PeerNetworkFacade peerNetwork;

    private AuthorityFallbacks fallbacks;

    /**
     * Backup keys, copied in once from the identity file by moveDataKeysFromIdentityFile and later
     * replaced through setKeys.
     */
    private DataKey dataKey;
    private SecureDataKey secureDataKey;
    private SecurityKeyType securityKeyType;
    private SecureDataKeyQA secureDataKeyQA;

    /**
     * Private, so instances come only from load.
     */
    private ServiceModel(CPService app) {
        this.app = app;
    }

    /**
     * Each null check covers a field the decrypted object did not carry, so a model read from disk
     * and a new one end up with the same non-null members.
     */
    private void init(ServiceConfig config) {
        modelFilename = CpsFolders.getModelFile();

        if (this.upgradeFlags == null) {
            this.upgradeFlags = new HashSet<String>();
        }
        if (this.appState == null) {
            this.appState = new AppState();
        }
        if (this.socialNetworkModel == null) {
            this.socialNetworkModel = new SocialNetworkModel(config);
        }
        // Called even for a model read from disk, so the social model always gets the current
        // config.
        this.socialNetworkModel.init(config);
        if (this.alerts == null) {
            this.alerts = new AlertModel();
        }
        if (this.settingsModel == null) {
            this.settingsModel = new SettingsStorageModel(this);
        }
        // init runs on both the new and the decrypted settings and plan models so they are handed
        // this instance again.
        this.settingsModel.init(this);
        if (this.planNetworkModel == null) {
            this.planNetworkModel = new PlanNetworkModel(this);
        }
        this.planNetworkModel.init(this);
        if (this.cpcAlerts == null) {
            this.cpcAlerts = new HashMap<String, IAlert>();
        }
        if (this.restore == null) {
            this.restore = new RestoreJobQueue();
        }
        if (this.copyQueue == null) {
            // The queue file is loaded only when the queue is first created, so a second init on
            // the same object does not reload it.
            this.copyQueue = new JobQueue<CopyJob>(CpsFolders.getFileCopierFile());
            this.copyQueue.load();
        }
        if (this.providerSocialNetworkModels == null) {
            this.providerSocialNetworkModels = new HashMap<Long, ProviderSocialNetworkModel>();
        }
        if (this.tokenMap == null) {
            this.tokenMap = new LRUTokenMap();
        }
        if (this.replaceDeviceModel == null) {
            this.replaceDeviceModel = new ReplaceDeviceModel();
        }
        if (this.fallbacks == null) {
            this.fallbacks = new AuthorityFallbacks();
        }
        // Created last, once both models it wraps are non-null.
        this.peerNetwork = new PeerNetworkFacade(this.socialNetworkModel, this.planNetworkModel);
        // Set only at the very end, so any save reached before this point logs a warning and
        // writes nothing.
        this.initialized = true;
    }

    /**
     * Clears login-related state under the lock and saves at once; data keys, social and provider
     * models, settings, plan network, replace-device model, fallbacks, history locale and
     * authRules are kept.
     */
    public void deauthorize() {
        synchronized (readWriteLock) {
            loginDeferred = false;

            clearPassword();
            // With local false, authRules is left unchanged and the social model is told this is
            // not a local dev license.
            setLicense(null, false);

            appState.clear();
            alerts.clear();
            cpcAlerts.clear();
            restore.clear();

            upgradeFlags.clear();
            adFeedUrl = null;
            twitterConsumerKey = null;
            twitterConsumerSecret = null;
            senderEmail = null;
            authorityVersion = null;
            patchesExist = false;
            tokenMap.clear();
            keystoreBytes = null;
            migrationLatestStoredFileTimestamp = null;
            migrationCoreConfigFilePath = null;
            migrationCustomConfigFilesPaths = null;

            // save takes readWriteLock again, which Java monitors allow for the thread that
            // already holds it.
            save();
        }
    }

    public void setAuthorityVersion(long cpcVersion) {
        this.authorityVersion = cpcVersion;
    }

    public void setPatchesExist(boolean patchesExist) {
        this.patchesExist = patchesExist;
    }

    public void addUpgradeFlag(String flag) {
        synchronized (readWriteLock) {
            upgradeFlags.add(flag);
        }
    }

    public void removeUpgradeFlag(String flag) {
        synchronized (readWriteLock) {
            upgradeFlags.remove(flag);
        }
    }

    /**
     * Reads without the lock, unlike add and remove.
     */
    public boolean isUpgradeFlag(String flag) {
        return upgradeFlags.contains(flag);
    }

    public boolean isPatchesExist() {
        return patchesExist;
    }

    public Long getAuthorityVersion() {
        return authorityVersion;
    }

    public AppState getAppState() {
        return appState;
    }

    public SocialNetworkModel getSocial() {
        return socialNetworkModel;
    }

    public ReplaceDeviceModel getReplaceDeviceModel() {
        return replaceDeviceModel;
    }

    public void setReplaceDeviceModel(ReplaceDeviceModel model) {
        this.replaceDeviceModel = model;
    }

    public SettingsStorageModel getSettingsStorage() {
        return settingsModel;
    }

    public PlanNetworkModel getPlanNetwork() {
        return planNetworkModel;
    }

    /**
     * Never returns null: an unknown guid gets a new model that is stored in the map, but nothing
     * is saved until save is called.
     */
    public ProviderSocialNetworkModel getProviderSocial(long providerClusterGuid) {
        synchronized (readWriteLock) {
            ProviderSocialNetworkModel p = providerSocialNetworkModels.get(providerClusterGuid);
            if (p == null) {
                log.info("PROVIDER: Adding provider model. providerClusterGuid=" + providerClusterGuid);
                p = new ProviderSocialNetworkModel(providerClusterGuid);
                providerSocialNetworkModels.put(providerClusterGuid, p);
            }
            return p;
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock.
     */
    public List<Long> getProviderGuids() {
        synchronized (readWriteLock) {
            return new ArrayList<Long>(providerSocialNetworkModels.keySet());
        }
    }

    public void removeProviderSocial(long providerClusterGuid) {
        synchronized (readWriteLock) {
            providerSocialNetworkModels.remove(providerClusterGuid);
        }
    }

    public PeerNetwork getPeerNetwork() {
        return this.peerNetwork;
    }

    public void save() {
        // Observers are notified and alerts cleaned even when no file is written, because both run
        // before the filename check.
        notifyObservers();

        getAlerts().cleanup();

        // modelFilename is transient and set only by init, so a null here skips the write, the
        // copy-queue save and the app log.
        if (modelFilename == null) {
            return;
        }

        synchronized (readWriteLock) {
            try {
                // This return leaves save entirely, so the copy queue and app log are also skipped
                // while uninitialized.
                if (!initialized) {
                    log.warn("Ignoring save attempt, ServiceModel is not initialized");
                    return;
                }
                // Serializes and encrypts the whole object; transient fields such as app,
                // copyQueue and peerNetwork are left out.
                FileUtility.writeBytes(modelFilename, Blowfish128CryptoUtility.encryptObject(ServiceModel.CRYPTO_KEY, this));
                ensurePermissions();
            } catch (Throwable e) {
                // Any write or encryption failure surfaces to the caller as a
                // DebugRuntimeException; permission errors cannot reach here because
                // ensurePermissions catches its own.
                throw new DebugRuntimeException("Unable to persist ServiceModel, modelFilename={}", modelFilename, e);
            }
        }
        // Runs outside the lock, after the model file is written.
        copyQueue.save();

        WriteLogger.log("ServiceModel");
        if (app != null) {
            app.writeAppLog();
        }
    }

    /**
     * On macOS and Linux the file is set to owner read and write only, so other users cannot read
     * it; other systems are left as is, and a failure is logged rather than thrown.
     */
    private void ensurePermissions() {
        try {
            if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux)) {
                Set<PosixFilePermission> perms = ImmutableSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
                Files.setPosixFilePermissions(Paths.get(modelFilename), perms);
            }
        } catch (Exception e) {
            log.warn("Unable to chmod to service model file={}", modelFilename, e);
        }
    }

    /**
     * initialized is cleared in finally even when deletion fails, so later save calls write
     * nothing until init runs again.
     */
    public void delete() {
        boolean deleted = false;
        File modelFile = new File(modelFilename);
        synchronized (readWriteLock) {
            try {
                deleted = FileUtility.deleteAll(modelFile);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            } finally {
                initialized = false;
            }
        }
        // The outcome goes to both the log and standard output.
        if (deleted) {
            log.info("DELETED file={}", modelFile);
            System.out.println("DELETED file=" + modelFile);
        } else {
            log.warn("FAILED to delete file={}", modelFile);
            System.out.println("FAILED to delete file=" + modelFile);
        }
    }

    /**
     * Cleanup any resources.
     */
    public void close() {
        // copyQueue is null when init never ran on this object.
        if (copyQueue != null) {
            copyQueue.close();
        }
    }

    /**
     * Load from disk.
     */
    public static ServiceModel load(ServiceConfig config, CPService app) {
        // Tries the stored file first and falls back to a fresh model on any failure, so load does
        // not throw on a missing or unreadable file.
        ServiceModel sm = null;

        // Reading needs both a model file name with a value and persistence not disabled in
        // config.
        if (LangUtils.hasValue(CpsFolders.getModelFile()) && !config.disableModelPersistence.getValue()) {
            synchronized (readWriteLock) {
                try {
                    byte[] bytes = FileUtility.readBytes(CpsFolders.getModelFile());
                    // A file that does not hold a ServiceModel fails the cast and is handled by
                    // the Throwable branch below.
                    sm = (ServiceModel) Blowfish128CryptoUtility.decryptObject(ServiceModel.CRYPTO_KEY, bytes);
                    sm.init(config);
                    sm.getAlerts().cleanup();
                } catch (FileNotFoundException expected) {
                    // no saved model yet, a new one is created below
                } catch (Throwable e) {
                    // Any decrypt, cast or init failure discards the partial model; a new one is
                    // built below.
                    sm = null;
                    log.warn("Unable to load ServiceModel, an old incompatible service model was found. "
                             + "Cleared the model and starting over.", e);
                    // do not throw an error, not a huge deal. Just start with a new model.
                }
            }
        } else {
            log.warn("SKIP reading model from disk. Model persistense was disabled in config.");
        }

        if (sm == null) {
            sm = new ServiceModel(app);
            sm.init(config);
            // Only a freshly built model is marked as a first run.
            sm.appState.setFirstRun(true);
        }

        // app is transient, so a decrypted model arrives with it null and takes the caller's
        // instance here.
        if (sm.app == null) {
            sm.app = app;
        }

        // Runs on every load and needs app set, because it reads the identity info from it.
        sm.moveDataKeysFromIdentityFile();

        return sm;
    }

    /**
     * Moves keys out of the identity file: if the model has no data key, the identity's four key
     * values are copied and saved; in every case where the identity holds any key, they are then
     * removed from it and the identity saved. Example: model already holds a data key, identity
     * holds another; the model's key stays and the identity's is dropped.
     */
    private void moveDataKeysFromIdentityFile() {
        log.entry();

        IdentityInfo identity = this.app.getIdentityInfo();
        if (identity == null) {
            return;
        }

        if (!identity.anyDataKeysExist()) {
            return;
        }

        // Only a null dataKey counts as absent; the secure key, QA and type are copied together
        // with it.
        if (!this.dataKeyExists()) {
            // copy data keys to the model ONLY IF it does not exist the model already
            DataKey id_dk = identity.getDataKey();
            SecureDataKey id_sdk = identity.getSecureDataKey();
            SecureDataKeyQA id_sdkqa = identity.getSecureDataKeyQA();
            SecurityKeyType id_skt = identity.getSecurityKeyType();
            log.info("Copying data keys from identity file to service model (dataKey.checksum={}, secureDataKey.checksum={}, secureDataKeyQA.checksum={}, securityKeyType={})",
                    id_dk == null ? null : id_dk.getChecksum(),
                    id_sdk == null ? null : id_sdk.getChecksum(),
                    id_sdkqa == null ? null : id_sdkqa.getChecksum(),
                    id_skt);
            this.dataKey = id_dk;
            this.secureDataKey = id_sdk;
            this.secureDataKeyQA = id_sdkqa;
            this.securityKeyType = id_skt;
            // Saved before removeKeys so the keys reach the model file before they leave the
            // identity file.
            this.save();
            // the save is only valuable if we are going to delete what've read in the next step.
        }

        // regardless remove all data keys from identity file
        log.info("Removing data keys from identity file!");
        // Runs even when the model already had a data key, so the identity copy is dropped either
        // way.
        identity.removeKeys();
        identity.save();

        log.exit();
    }

    /**
     * Applies only the changed keys and saves once. Example: stored type AccountPassword and
     * authenticated, call with PrivatePassword, null data key and a new secure key: the type
     * changes, the secure key is replaced, no history entry is logged because the type changed,
     * and save runs once.
     */
    public void setKeys(SecurityKeyType lSecurityKeyType, DataKey lDataKey, SecureDataKey lSecureDataKey, SecureDataKeyQA secureDataKeyQA) {
        log.entry(lSecurityKeyType, lDataKey, lSecureDataKey, secureDataKeyQA);

        // getSecurityKeyType returns AccountPassword when unset or unauthenticated, so the
        // comparison is against that default.
        boolean keyTypeChanged = (lSecurityKeyType != null && !getSecurityKeyType().equals(lSecurityKeyType));
        boolean custom = lSecurityKeyType != null && lSecurityKeyType.equals(SecurityKeyType.CustomKey);
        boolean privatePassword = lSecurityKeyType != null && lSecurityKeyType.equals(SecurityKeyType.PrivatePassword);

        boolean dataKeyChanged = (lDataKey != null && !LangUtils.equals(lDataKey, this.dataKey));
        boolean sdkChanged = (lSecureDataKey != null && !LangUtils.equals(lSecureDataKey, this.secureDataKey));

        // Compared even when the argument is null, so outside CustomKey a null QA replaces a
        // stored one.
        boolean sdkQAChanged = !LangUtils.equals(secureDataKeyQA, this.secureDataKeyQA);
        boolean save = false;

        // A null stored type is always overwritten, even with a null argument.
        if (keyTypeChanged || securityKeyType == null) {
            save = true;
            securityKeyType = lSecurityKeyType;
            // CustomKey clears all three keys and skips the secure-key block below, though a new
            // data key is still set by the next block.
            if (custom) {
                dataKey = null;
                secureDataKey = null;
                this.secureDataKeyQA = null;
            }
        }

        if (lDataKey != null && dataKeyChanged) {
            save = true;
            this.dataKey = lDataKey;
        }

        if (!custom) {
            // History entries are written only for a PrivatePassword type when neither the data
            // key nor the type changed; this local shadows the logger field within the block.
            boolean log = !dataKeyChanged && !keyTypeChanged && privatePassword;
            if (sdkChanged) {
                save = true;
                this.secureDataKey = lSecureDataKey;
                if (log && sdkChanged) {
                    HistoryLogger.info("History.securityKeyPasswordChanged");
                }
            }
            if (sdkQAChanged) {
                save = true;
                this.secureDataKeyQA = secureDataKeyQA;
                if (sdkQAChanged && log) {
                    HistoryLogger.info("History.securityKeyQuestionAnswerChanged");
                }
            }
        }
        // One save covers every change made above; with no change nothing is written.
        if (save) {
            save();
        }
        log.exit();
    }

    public boolean isLocalLicense() {
        return localLicense;
    }

    public boolean isLicense() {
        return license != null;
    }

    /**
     * Never null: an unset license yields a new CPLicense, so use isLicense to test whether one is
     * set.
     */
    public ILicense getLicense() {
        return license != null ? license : new CPLicense();
    }

    /**
     * Nothing is saved here; callers such as loadDevLicense and deauthorize call save themselves.
     */
    public void setLicense(ILicense license, boolean local) {
        this.license = license;
        this.localLicense = local;
        // A local license installs rules that require the username to be an email and forbid
        // deferred login, so isLoginDeferredAndAllowed is false afterwards.
        if (local) {
            AuthorizeRules.Builder builder = new AuthorizeRules.Builder(false);
            builder.usernameIsAnEmail(true).deferredAllowed(false);
            this.authRules = builder.build();
        }
        // Needs socialNetworkModel, which is non-null only after init.
        socialNetworkModel.setLocalDevLicense(local);
    }

    public AlertModel getAlerts() {
        return alerts;
    }

    public void addCPCAlert(IAlert alert) {
        synchronized (readWriteLock) {
            // Keyed by guid, so an alert with the same guid replaces the earlier one.
            cpcAlerts.put(alert.getGuid(), alert);
        }
    }

    /**
     * Copies and clears in one locked step, so an alert added during the call goes to the next
     * call.
     */
    public Collection<IAlert> getAndClearCPCAlerts() {
        List<IAlert> copy;
        synchronized (readWriteLock) {
            copy = new ArrayList<IAlert>(cpcAlerts.size());
            copy.addAll(cpcAlerts.values());
            cpcAlerts.clear();
        }
        return copy;
    }

    public RestoreJobQueue getRestoreQueue() {
        return restore;
    }

    @Deprecated
    public String getPassword() {
        return password;
    }

    public void clearPassword() {
        this.password = null;
    }

    public void loadDevLicense(LocalLicenseModel dm) {
        setLicense(dm.getLicense(), true);
        save();
    }

    /**
     * Looks only at the app's data key storage: authenticated means a login key exists with
     * non-zero length.
     */
    public boolean isAuthenticated() {
        DataKey loginKey = this.app.getDataKeyStorage().getLoginKey();
        return loginKey != null && loginKey.length() > 0;
    }

    /**
     * Requires a stored license, a non-empty social model and an authenticated login key.
     */
    public boolean isAuthorized() {
        return this.license != null && !getSocial().isEmpty() && this.isAuthenticated();
    }

    public JobQueue<CopyJob> getCopyQueue() {
        return copyQueue;
    }

    public void setHistoryLocale(Locale historyLocale) {
        this.historyLocale = historyLocale;
    }

    public Locale getHistoryLocale() {
        return this.historyLocale;
    }

    public void setLoginDeferred(boolean loginDeferred) {
        this.loginDeferred = loginDeferred;
    }

    public boolean isLoginDeferred() {
        return loginDeferred;
    }

    /**
     * False whenever authRules is null.
     */
    public boolean isLoginDeferredAndAllowed() {
        return authRules != null && authRules.isDeferredAllowed() && loginDeferred;
    }

    public void setAdFeedUrl(String adFeedUrl) {
        this.adFeedUrl = adFeedUrl;
    }

    public String getAdFeedUrl() {
        return adFeedUrl;
    }

    public void setTwitterConsumer(String key, String secret) {
        twitterConsumerKey = key;
        twitterConsumerSecret = secret;
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setAuthRules(AuthorizeRules authRules) {
        this.authRules = authRules;
    }

    public AuthorizeRules getAuthRules() {
        return authRules;
    }

    public void setLRUTokenMap(LRUTokenMap tokenMap) {
        this.tokenMap = tokenMap;
    }

    public LRUTokenMap getLRUTokenMap() {
        return tokenMap;
    }

    public byte[] getKeystoreBytes() {
        return keystoreBytes;
    }

    public void setKeystoreBytes(byte[] keystoreBytes) {
        this.keystoreBytes = keystoreBytes;
    }

    /**
     * True for an authenticated service whose license is not local.
     */
    public boolean isReauthorize() {
        boolean key = isAuthenticated();
        boolean ll = isLocalLicense();
        return key && !ll;
    }

    public void setSecureDataKeyBad(boolean badKey) {
        this.secureDataKeyBad = badKey;
    }

    public boolean isSecureDataKeyBad() {
        // A null value, as in a model that never set it, reads as false.
        return secureDataKeyBad != null && secureDataKeyBad;
    }

    public boolean isFixedInfoPlist() {
        return fixedInfoPlist != null && fixedInfoPlist;
    }

    /**
     * One-way flag with no way back to false; it is persisted only on the next save.
     */
    public void fixedInfoPlist() {
        this.fixedInfoPlist = true;
    }

    public Long getMigrationLatestStoredFileTimestamp() {
        return migrationLatestStoredFileTimestamp;
    }

    public void setMigrationLatestStoredFileTimestamp(Long migrationLatestStoredFileTimestamp) {
        this.migrationLatestStoredFileTimestamp = migrationLatestStoredFileTimestamp;
    }

    public void setMigrationCoreConfigFilePath(String migrationCoreConfigFilePath) {
        this.migrationCoreConfigFilePath = migrationCoreConfigFilePath;
    }

    public String getMigrationCoreConfigFilePath() {
        return migrationCoreConfigFilePath;
    }

    public List<String> getMigrationCustomConfigFilesPaths() {
        return migrationCustomConfigFilesPaths;
    }

    public void setMigrationCustomConfigFilesPaths(List<String> migrationCustomConfigFilesPaths) {
        this.migrationCustomConfigFilesPaths = migrationCustomConfigFilesPaths;
    }

    public boolean isRemoveCryptoRestrictions() {
        return removeCryptoRestrictions;
    }

    public void setRemoveCryptoRestrictions(boolean removeCryptoRestrictions) {
        this.removeCryptoRestrictions = removeCryptoRestrictions;
    }

    public boolean dataKeyExists() {
        return this.dataKey != null;
    }

    public DataKey getDataKey() {
        return dataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }

    public SecureDataKeyQA getSecureDataKeyQA() {
        return secureDataKeyQA;
    }

    /**
     * Returns the stored type only while authenticated; otherwise, or when unset, AccountPassword.
     */
    public SecurityKeyType getSecurityKeyType() {
        if (securityKeyType != null && isAuthenticated()) {
            return securityKeyType;
        }
        return SecurityKeyType.AccountPassword;
    }

    public AuthorityFallbacks getFallbacks() {
        return fallbacks;
    }

    public void setFallbacks(AuthorityFallbacks fallbacks) {
        this.fallbacks = fallbacks;
    }

    /**
     * Logs key checksums, not the keys themselves; provider models are copied under the lock and
     * logged outside it, and any Throwable is caught so logging never fails the caller.
     */
    public void log() {
        try {
            log.info("ServiceModel.authenticated=" + isAuthenticated());
            log.info("ServiceModel.authorized=" + isAuthorized());
            log.info("ServiceModel.license=" + license);
            log.info("ServiceModel.modelFilename=" + modelFilename);
            log.info("ServiceModel.historyLocale=" + historyLocale);
            log.info("ServiceModel.loginDeferred=" + isLoginDeferred());
            log.info("ServiceModel.senderEmail=" + senderEmail);
            log.info("ServiceModel.authRules=" + authRules);
            log.info("ServiceModel.authorityVersion=" + authorityVersion);
            log.info("ServiceModel.patchesExist=" + patchesExist);
            log.info("ServiceModel.migrationLastConfigFileRequestMs=" + migrationLatestStoredFileTimestamp);
            log.info("ServiceModel.migrationCoreConfigFilePath=" + migrationCoreConfigFilePath);
            log.info("ServiceModel.migrationCustomConfigFilesPaths=" + migrationCustomConfigFilesPaths);
            log.info("ServiceModel.dataKey[checksum]={}", dataKey == null ? null : dataKey.getChecksum());
            log.info("ServiceModel.secureDataKey[checksum]={}", secureDataKey == null ? null : secureDataKey.getChecksum());
            log.info("ServiceModel.securityKeyType={}", securityKeyType);
            log.info("ServiceModel.secureDataKeyQA[checksum]={}", secureDataKeyQA == null ? null : secureDataKeyQA.getChecksum());
            if (isSecureDataKeyBad()) {
                log.info("ServiceModel.secureDataKeyBad=true");
            }
            if (isFixedInfoPlist()) {
                log.info("ServiceModel.fixedInfoPlist=true");
            }
            if (isRemoveCryptoRestrictions()) {
                log.info("ServiceModel.removeCryptoRestrictions=true");
            }
            log.info("ServiceModel.fallbacks={}", fallbacks);
            socialNetworkModel.log();
            if (providerSocialNetworkModels != null) {
                List<ProviderSocialNetworkModel> copy;
                synchronized (readWriteLock) {
                    copy = new ArrayList<ProviderSocialNetworkModel>(providerSocialNetworkModels.values());
                }
                for (ProviderSocialNetworkModel psn : copy) {
                    psn.log();
                }
            }
            if (planNetworkModel != null) {
                planNetworkModel.log();
            }
            appState.log();
            alerts.log();
            restore.log();
            copyQueue.log();
            replaceDeviceModel.log();
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }
}
