/*
 * Connects the backup engine in its base class to the rest of the service. The constructor builds
 * the engine context from this computer's own record and backup config. setUp then registers
 * periodic system checks, config listeners, the user-activity watcher and the event-bus
 * subscription, and tearDown removes them again. Backup, restore, scan and query events from the
 * engine become UI messages, history entries, service-bus events and messages to the CPC authority
 * peer. Changes to the social network model create, retarget or delete backup sources and targets,
 * and changes to the restore queue start, stop or cancel restores. Manifest moves run as copy jobs
 * whose start and stop callbacks pause the affected source, using a lock and condition that the
 * backup-stopped and restore-stopped handlers signal.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.alert.HelpIntroAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.backup.BackupComputer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ComputerConfigSet;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.config.ServiceBackupConfig.Events.BackupAlertSettingModifiedEvent;
import com.ixlatra.common.config.ServiceBackupConfig.Events.BatteryPercentModifiedEvent;
import com.ixlatra.common.config.ServiceBackupConfig.Events.InboundRunWindowModifiedEvent;
import com.ixlatra.common.config.ServiceBackupConfig.Events.NetworkExcludeModifiedEvent;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServiceConfig.Events.UserIdleDelayModifiedEvent;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCBackupLastConnectedMessage;
import com.ixlatra.common.cpc.message.CPCRestoreStatusMessage;
import com.ixlatra.common.cpc.message.CPCUsageSwapDoneMessage;
import com.ixlatra.common.peer.message.IPeerBackupSetupMessage;
import com.ixlatra.common.peer.message.SourceBackupConnectedMessage2;
import com.ixlatra.common.peer.message.TargetBackupConnectedMessage2;
import com.ixlatra.common.restore.PushRestoreCryptoUtils;
import com.ixlatra.common.restore.PushRestoreJob;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPRule.BackupStatus;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.event.DetectionShouldScanServiceEvent;
import com.ixlatra.service.event.FileRestoreDoneServiceEvent;
import com.ixlatra.service.event.FileRestoreFailedServiceEvent;
import com.ixlatra.service.event.RestoreStartedServiceEvent;
import com.ixlatra.service.event.RestoreStoppedServiceEvent;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.http.LegacyHttpSession;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.renrilin.activity.IUserActivityDriver;
import com.renrilin.activity.IUserActivityListener;
import com.renrilin.activity.UserActivityWatcher;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupManagerContext;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServer;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.C42PermissionBackup.Backup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.IBackupManager;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupConfig.Events.BackupSetsModifiedEvent;
import com.renrilin.backup.config.BackupConfig.Events.ManifestPathModifiedEvent;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.BackupNotReadyEvent;
import com.renrilin.backup.event.BackupReadyEvent;
import com.renrilin.backup.event.BackupSetPathsChangedEvent;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.event.backup.BackupStartedEvent;
import com.renrilin.backup.event.backup.BackupStatsChangedEvent;
import com.renrilin.backup.event.backup.BackupStoppedEvent;
import com.renrilin.backup.event.backup.BackupUsageStatsEvent;
import com.renrilin.backup.event.backup.DataKeyChangedEvent;
import com.renrilin.backup.event.backup.DataKeyChecksumFailedEvent;
import com.renrilin.backup.event.backup.DetectionShouldScanEvent;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.event.backup.FileRemoveDoneEvent;
import com.renrilin.backup.event.backup.UsingForBackupEvent;
import com.renrilin.backup.event.manifest.ArchiveMaintenanceEvent;
import com.renrilin.backup.event.manifest.CacheMaintenanceEvent;
import com.renrilin.backup.event.manifest.CorruptionDetectedEvent;
import com.renrilin.backup.event.manifest.ManifestValidationDoneEvent;
import com.renrilin.backup.event.manifest.ManifestValidationStartedEvent;
import com.renrilin.backup.event.manifest.OutOfSpaceEvent;
import com.renrilin.backup.event.manifest.RescanEvent;
import com.renrilin.backup.event.query.AllVersionsEvent;
import com.renrilin.backup.event.query.ChildrenFileVersionsEvent;
import com.renrilin.backup.event.query.FileContentsEvent;
import com.renrilin.backup.event.query.SearchFileVersionsEvent;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.event.scan.ScanStartedEvent;
import com.renrilin.backup.event.scan.ScanStoppedEvent;
import com.renrilin.backup.exception.BackupException;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.ClientManifestManager;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.maintenance.DefaultArchiveMaintenanceManager;
import com.renrilin.backup.message.backup.BackupUsageStatsMessage;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Byte.Type;
import com.renrilin.io.CopyJob;
import com.renrilin.io.CopyJob.CopyTask;
import com.renrilin.io.CopyJob.Option;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteAccessTest;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.win.activity.TrayUserActivityDriver;
import com.renrilin.os.win.activity.UserActivityDriver;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.queue.IJob;
import com.renrilin.queue.JobQueue;
import com.renrilin.queue.JobQueue.JobStartedEvent;
import com.renrilin.queue.JobQueue.JobStoppedEvent;
import com.renrilin.queue.JobQueue.JobUpdateEvent;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyPair;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One object receives peer session, backup engine, user activity, model observer and job queue
 * callbacks, so all of them act on the same controller state. The `listener` passed to config
 * values and the copy queue is not declared in this class and comes from a supertype. It routes
 * config and job events back into the matching handleEvent overloads defined here.
 */
public class BackupController extends BackupManager implements IPeerAgent, IBackupListener, IUserActivityListener,
        IBackupManager, IModelObserver, JobQueue.Listener {

    protected static final Logger log = LoggerFactory.getLogger(BackupController.class);

    /**
     * Prefix of the per-target keys kept in the authority peer's Session; the full key is this
     * prefix plus the target guid, for example "lastConnected." followed by 42.
     */
    private static final String LAST_CONNECTED_KEY_PREFIX = "lastConnected.";
    /**
     * Smallest gap between two unforced last-connected messages to the authority for the same
     * target. A non-forced call within 4 hours of the recorded send time sends nothing.
     */
    private static final long LAST_CONNECTED_FREQUENCY = 4 * Time.HOUR;

    private final CPService app;

    /**
     * Constructed with this controller; the pause, busy and battery-block queries below all
     * delegate to it, and it is registered with SystemWatcher alongside the other checks.
     */
    private final BackupSchedule schedule = new BackupSchedule(this);

    /**
     * Created in the constructor because it needs the service; run right away in setUp, again
     * whenever an alert setting changes, and from backupActivity while the stored status is not
     * SAFE.
     */
    private final BackupStatusCheck statusCheck;

    /**
     * Built at field initialization because it only needs this controller;
     * performBackupEntityCheck runs it on demand, and SystemWatcher runs it periodically once
     * setUp has registered it.
     */
    private final BackupEntityCheck entityCheck = new BackupEntityCheck(this);

    private final BackupCapacityCheck capacityCheck;

    /**
     * Also built at field initialization and registered with SystemWatcher in addSystemChecks,
     * then unregistered again in removeSystemChecks.
     */
    private final RestoreCheck restoreCheck = new RestoreCheck(this);

    /**
     * Its sleep minutes are subtracted from the elapsed time in determineCurrentBackupStatus; it
     * is reset whenever a backup starts or stops, so sleep recorded before that backup no longer
     * counts.
     */
    private final SystemSleepCheck systemSleepCheck;

    /**
     * Run in setUp and again whenever the minimum battery percent setting changes.
     */
    private final BatteryCheck batteryCheck;

    /**
     * Remains null when the OS has no activity driver; setActive, tearDown, the idle-delay handler
     * and setUserActivity all check for null before using it.
     */
    private UserActivityWatcher uaw;

    /**
     * Set by forceIdle() and cleared by autoIdle(). While it is true, any user activity reported
     * through setActive is turned into setIdle(true) instead of the present-user settings.
     */
    private boolean forceIdle;

    /**
     * Records scans, backups, restores, corruption and key events in the backup history as the
     * handlers below receive them.
     */
    private final BackupHistoryMessages history;

    /**
     * Created in the constructor but started only by start(); the first pass of its loop waits for
     * a startup delay before connecting any target.
     */
    private final BackupConnectWorker connectWorker;

    /**
     * Guards entityStoppedCondition; the backup-stopped and restore-stopped handlers take it to
     * signal, and waitForEntityToStop holds it while it waits.
     */
    private final transient ReentrantLock entityStoppedLock = new ReentrantLock();

    /**
     * Every backup or restore stop signals all waiters, and each waiter then rechecks its own
     * entity, so a stop of an unrelated entity only causes one extra loop in waitForEntityToStop.
     */
    private final transient Condition entityStoppedCondition = entityStoppedLock.newCondition();

    /**
     * Manifest copy job currently moving a source's archive. The job-started handler sets it, the
     * completion handler and a missing source clear it, and isBeingMoved reads it.
     */
    private SourceManifestCopyJob currentJob;

    /**
     * The base constructor needs the context before any field of this class is assigned, which is
     * why buildContext is static and takes the service as an argument.
     */
    public BackupController(CPService app, IMessageProvider provider) {
        super(buildContext(app, provider));
        this.app = app;
        this.statusCheck = new BackupStatusCheck(this, this.app);
        this.systemSleepCheck = new SystemSleepCheck(this.app);
        this.capacityCheck = new BackupCapacityCheck(this.app);
        this.batteryCheck = new BatteryCheck(app);

        // On Windows, leftover volume shadow copy state is cleaned up once at construction, but
        // only when the shadow copy service reports itself available.
        if (SystemProperties.isOs(Os.Windows)) {
            boolean vssAvailable = VolumeShadowService.getInstance().isAvailable();
            if (vssAvailable) {
                VolumeShadowService.getInstance().cleanup();
            }
        }

        // Registering here means modelChanged can be called before setUp has run; modelChanged
        // returns early until the base class reports it is set up.
        this.getApp().getModel().getSocial().addObserver(this);
        this.getApp().getModel().getRestoreQueue().addObserver(this);

        // The worker thread is named here but only started in start(), and stop() halts it again.
        this.connectWorker = new BackupConnectWorker("BackupConnWrk");
        this.history = new BackupHistoryMessages(this);
    }

    public SystemSleepCheck getSystemSleepCheck() {
        return this.systemSleepCheck;
    }

    public BackupCapacityCheck getCapacityCheck() {
        return this.capacityCheck;
    }

    /**
     * The context is built around this computer's own record, found by the service's own guid,
     * together with the service backup config, a default archive maintenance manager and a new
     * volume watcher.
     */
    private static BackupManagerContext buildContext(CPService app, IMessageProvider provider) {
        final long guid = app.getMyGuid();
        final Computer c = app.getComputer(guid);
        final BackupManagerContext ctx = new BackupManagerContext(provider,
                new BackupComputer(c),
                app.getConfig().serviceBackup.backup,
                new DefaultArchiveMaintenanceManager(),
                new VolumeWatcher());
        return ctx;
    }

    /**
     * Runs the entity check immediately, outside its normal SystemWatcher schedule.
     */
    @Override
    public void performBackupEntityCheck() {
        entityCheck.performCheck();
    }

    /**
     * Add the setup message receiver.
     *
     * @param session
     * @throws AgentStartUpException
     */
    @Override
    public void sessionStartUp(Session session) throws AgentStartUpException {
        // Every backup setup message on a new peer session is handed to a BackupSetupReceiver
        // through a proxy, which calls the receiveMessage overload matching the message class.
        session.setMessageReceiver(new MessageReceiverProxy(new BackupSetupReceiver()), IPeerBackupSetupMessage.class);
    }

    @Override
    public void sessionTearDown(Session session) throws AgentTearDownException {
        // nothing to clean up when the session closes
    }

    @Override
    public boolean isHostedDestination() {
        // This controller never acts as a hosted destination.
        return false;
    }

    @Override
    public boolean isSystemPaused() {
        return this.schedule.isSystemPaused();
    }

    @Override
    public boolean isSystemBusy() {
        return this.schedule.isSystemBusy();
    }

    @Override
    public boolean isBatteryBlocked() {
        return this.schedule.isBatteryBlocked();
    }

    @Override
    public DataKey getDataKey(BackupEntity backupEntity, DataKeyInfo dataKeyInfo) {
        // For a target this computer backs up to, or any entity with the same owner, the
        // controller's own data key is used first. If that yields null, or the entity belongs to
        // another owner, the base class lookup with the key info decides.
        DataKey key = null;
        if (backupEntity instanceof BackupClient || backupEntity.isSameOwner()) {
            // My private key or my agent.
            key = getDataKey();
        }
        if (key == null) {
            key = super.getDataKey(backupEntity, dataKeyInfo);
        }
        return key;
    }

    @Override
    public CipherCode getFileCipherCode() {
        // Consumer organizations get the low consumer cipher for file data; every other
        // organization type gets the enterprise cipher.
        if (this.getApp().getConfig().orgType.isConsumer()) {
            return BackupCiphers.getCipherCodeConsumerLow();
        }
        return BackupCiphers.getCipherCodeEnterprise();
    }

    @Override
    public CipherCode getBlockCipherCode() {
        CipherCode cipherCode;
        // Consumer organizations start with the high consumer cipher and drop to the low one only
        // when a non-null license lacks HIGH_ENCRYPTION. With a null license the high cipher stays
        // selected and only a warning is logged.
        if (this.getApp().getConfig().orgType.isConsumer()) {
            cipherCode = BackupCiphers.getCipherCodeConsumerHigh();
            // check license to see if this customer is authorized
            final ILicense lic = getLicense();
            if (lic != null && !lic.isAuthorized(Backup.HIGH_ENCRYPTION)) {
                cipherCode = BackupCiphers.getCipherCodeConsumerLow();
            }
            if (lic == null) {
                log.warn("License is NULL when getting cipher code!");
            }
        } else {
            cipherCode = BackupCiphers.getCipherCodeEnterprise();
        }
        return cipherCode;
    }

    @Override
    public BackupSourceIdentityProperties getBackupSourceIdentityProperties(long targetGuid) {
        // Builds the identity a target receives about this source from the logged-in user and this
        // computer's guid, together with the security key type and the data key checksum.
        final User myUser = this.getApp().getMyUser();
        final String username = myUser.getUsername();
        final String email = myUser.getEmail();
        final String orgName = myUser.getOrgName();
        final int orgId = myUser.getOrgId();
        final int parentOrgId = myUser.getParentOrgId();
        @SuppressWarnings("deprecation")
        final long guid = getSelf().getGuid();
        final ServiceModel svcModel = this.getApp().getModel();
        final SecurityKeyType securityKeyType = svcModel.getSecurityKeyType();
        // Throws before the checksum is read, with the target guid and the model in the message,
        // so no identity is ever built without a data key checksum.
        if (!svcModel.dataKeyExists()) {
            throw new RuntimeException("MISSING DATA KEY getting service model props for targetGuid=" + targetGuid + ", " + svcModel);
        }
        final DataKey dataKey = svcModel.getDataKey();
        // Three of the constructor arguments are passed as null; the checksum is the only key
        // material included, never the data key itself.
        final BackupSourceIdentityProperties sourceProps = new BackupSourceIdentityProperties(username,
                email,
                orgName,
                orgId,
                parentOrgId,
                null,
                guid,
                targetGuid,
                securityKeyType,
                dataKey.getChecksum(),
                null,
                null);
        return sourceProps;
    }

    public BackupSchedule getSchedule() {
        return this.schedule;
    }

    @Override
    public boolean isSourceBackupAllowed() {
        // Adds two vetoes after the base class rules: a bad secure data key, which asks the user
        // to create an archive password, and a missing license. Each refusal is logged with its
        // reason.
        if (!super.isSourceBackupAllowed()) {
            return false;
        }
        if (this.app.getModel().isSecureDataKeyBad()) {
            log.warn("CREATE_ARCHIVE_KEY:: BackupController.isSourceBackupAllowed() FALSE - need to create an archive password.");
            return false;
        }
        if (getLicense() == null) {
            log.warn("BackupController.isSourceBackupAllowed() FALSE - no license.");
            return false;
        }
        log.debug("BackupController.isSourceBackupAllowed() TRUE");
        return true;
    }

    public void setUp() {
        // The steps run in a fixed order. The config is corrected first so the base setUp sees
        // valid scan settings, the base setUp creates the backup entities that capacity results
        // and checks then act on, and the listeners come last. Any Throwable ends the remaining
        // steps and is only logged, never rethrown, so a failed setUp leaves the earlier steps in
        // place.
        log.info("BackupController.setup(): ENTER");

        try {
            // Runs before the base setUp so scan intervals and scan times already respect the
            // license and the run windows when the backup sets start.
            validateBackupConfig();
            final ServiceModel sm = this.app.getModel();
            final DataKey dataKey = sm.getDataKey();
            final ILicense lic = sm.getLicense();
            final Collection<IBackupIdentity> availableTargetComputers = getAvailableTargetComputers();
            final Collection<IBackupIdentity> possibleSourceComputer = getPossibleSourceComputers();
            // The base class gets the license, the candidate sources and targets computed from the
            // social model, this controller as its listener, and the current data key.
            super.setUp(lic, possibleSourceComputer, availableTargetComputers, this, dataKey);
            // Applied after the base setUp because it looks up the backup clients that setUp has
            // just created.
            updateCapacityResults(sm.getSocial().getCapacityResults());
            addSystemChecks();
            // Copy-queue events reach the JobQueue.Listener handlers below, which pause a source
            // while its manifest is moved.
            sm.getCopyQueue().addListeners(this.listener);
            // The activity watcher starts before the schedule, so the present or away rate and the
            // busy flag are already set when the schedule first checks itself.
            initActivityWatcher();
            initBackupSchedule();
            // The three checks run once here so their state is current at once rather than after
            // SystemWatcher's first periodic pass.
            this.systemSleepCheck.performCheck();
            this.statusCheck.performCheck();
            this.batteryCheck.performCheck();
            addConfigListeners();
            final AlertModel alerts = sm.getAlerts();
            // Any realtime watcher alert from an earlier run is dropped; watcherUnavailable adds
            // it again if the watcher is still unavailable.
            alerts.remove(RealtimeWatcherAlert.GUID);
            sm.save();

            // Registered last, so handlers that take events from the service event bus only start
            // receiving them once everything else is in place.
            this.app.getEventBus().register(this);
        } catch(Throwable e) {
            log.error("Exception setting up BackupController! ", e);
        } finally {
            log.info("BackupController.setup(): EXIT");
        }
    }

    @Override
    public void wakeupSelector(WakeupCode wakeupCode) {
        // The base class is woken first; a run window change then also revalidates scan times
        // against the new window.
        super.wakeupSelector(wakeupCode);
        if (WakeupCode.BackupRunWindowChanged.equals(wakeupCode)) {
            validateBackupConfig();
        }
    }

    /**
     * Validate/correct the backup config settings against the license and the run window.
     */
    private void validateBackupConfig() {
        // Visits every backup set and saves the config at most once, at the end, and only when
        // something was corrected. For example, a 6-hour scanInterval without the
        // ADVANCED_SETTINGS license becomes Time.DAY. A null scanInterval is treated as one day
        // for this check but is not written back.
        boolean saveConfig = false;
        final ILicense lic = this.app.getModel().getLicense();
        final Collection<BackupSetConfig> sets = this.app.getConfig().serviceBackup.backup.backupSets.values();
        for (BackupSetConfig set : sets) {
            // If scanInterval is set too low, adjust it to default (1 day)
            final RunWindow window = set.backupRunWindow.getValue();
            final String scanTime = set.scanTime.getValue();
            final long interval = (set.scanInterval.getValue() != null)
                    ? set.scanInterval.getValue()
                    : Time.DAY;
            if (!lic.isAuthorized(Backup.ADVANCED_SETTINGS) && interval < Time.DAY) {
                set.scanInterval.setValue(Time.DAY);
                saveConfig = true;
            }
            // If startTime is set too late (RunWindow), adjust it to the start time of the RunWindow
            if (!CPRule.isScanTimeWithinBackupSchedule(window, set.scanInterval.getValue(), scanTime)) {
                // A scan time outside the run window is moved to the window's start time of day.
                set.scanTime.setValue(window.getStartTimeOfDay());
                saveConfig = true;
            }
        }
        if (saveConfig) {
            getApp().saveConfig();
        }
    }

    public void licenseChanged() {
        // The config is corrected against the new license before the base class is handed that
        // license.
        validateBackupConfig();
        final ILicense lic = this.app.getModel().getLicense();
        super.setLicense(lic);
    }

    /**
     * Initialize the activity watcher, if we're on a supported OS.
     */
    private void initActivityWatcher() {
        // Windows XP uses the tray driver, whose activity arrives through setUserActivity; later
        // Windows versions use the native driver, and Macintosh uses its own. On any other OS no
        // watcher is created, uaw stays null, and the controller is set idle at once.
        IUserActivityDriver driver = null;
        if (SystemProperties.isOs(Os.Windows)) {
            // setup the activity watcher
            if (SystemProperties.isOsVersion(OsVersion.WindowsXp)) {
                driver = new TrayUserActivityDriver();
            } else {
                driver = new UserActivityDriver();
            }
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            driver = new com.renrilin.os.mac.activity.UserActivityDriver();
        }
        if (driver != null) {
            final long userIdleDelay = this.app.getConfig().userIdleDelay.getValue();
            // uaw must be assigned before active() runs, because setActive falls back to idle
            // whenever uaw is null.
            this.uaw = new UserActivityWatcher(driver);
            this.uaw.addListener(this);
            // Starts with the configured idle delay and the fixed values of 1 and 10 seconds;
            // later idle-delay changes reach it through the UserIdleDelayModifiedEvent handler.
            this.uaw.start(userIdleDelay, 1 * Time.SECOND, 10 * Time.SECOND);
            // The user is assumed present until the watcher reports otherwise.
            active();
        } else {
            idle();
        }
    }

    private void initBackupSchedule() {
        // Started before the run window is applied and before any remaining pause is restored from
        // the saved app state.
        this.schedule.start(false);
        final long now = Time.getNowInMillis();
        updateSchedule(false);
        // pauseSystem stores an absolute resume time in the saved app state, which lets a pause
        // outlive a restart. For example, a resume time 30 minutes ahead pauses the schedule for
        // the remaining 30 minutes, while a time in the past, or the 0 set by resumeSystem, leaves
        // it running.
        final long resumeTime = this.app.getModel().getAppState().getResumeSystemTime();
        if (resumeTime > now) {
            // Still paused, pause for the remaining time
            this.schedule.pauseSystem((resumeTime - now), false);
        }
        this.schedule.performCheck();
    }

    @Override
    public void tearDown() {
        // The base class is torn down first; then the watcher, config listeners, copy-queue
        // listener, system checks and event-bus subscription added in setUp are removed.
        super.tearDown();
        // shutdown the watcher
        if (this.uaw != null) {
            this.uaw.removeListener(this);
            this.uaw.stop();
        }
        removeConfigListeners();
        this.app.getModel().getCopyQueue().removeListener(this.listener);
        removeSystemChecks();

        app.getEventBus().unregister(this);
    }

    /**
     * The eight alert settings all share BackupAlertSettingModifiedEvent, which recomputes the
     * backup status, and both network exclude lists share NetworkExcludeModifiedEvent.
     * removeConfigListeners must list exactly the same values so none is left attached after
     * tearDown.
     */
    private void addConfigListeners() {
        final ServiceConfig config = this.app.getConfig();
        config.userIdleDelay.addListener(this.listener, UserIdleDelayModifiedEvent.class);
        config.serviceBackup.warningEmailEnabled.addListener(this.listener, BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.minutesUntilWarning.addListener(this.listener, BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.warningTwitterEnabled.addListener(this.listener, BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.warningTwitterAfterMinutes.addListener(this.listener, BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.severeEmailEnabled.addListener(this.listener, BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.minutesUntilSevere.addListener(this.listener, BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.severeTwitterEnabled.addListener(this.listener, BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.severeTwitterAfterMinutes.addListener(this.listener, BackupAlertSettingModifiedEvent.class);
        config.serviceBackup.inboundRunWindow.addListener(this.listener, InboundRunWindowModifiedEvent.class);
        config.serviceBackup.backup.manifestPath.addListener(this.listener, ManifestPathModifiedEvent.class);
        config.serviceBackup.backup.backupSets.addListener(this.listener, BackupSetsModifiedEvent.class);
        config.serviceBackup.networkInterfacesExcluded.addListener(this.listener, NetworkExcludeModifiedEvent.class);
        config.serviceBackup.wirelessNetworksExcluded.addListener(this.listener, NetworkExcludeModifiedEvent.class);
        config.serviceBackup.minimumBatteryPercent.addListener(this.listener, BatteryPercentModifiedEvent.class);
    }

    private void removeConfigListeners() {
        final ServiceConfig config = this.app.getConfig();
        config.userIdleDelay.removeListener(this.listener);
        config.serviceBackup.warningEmailEnabled.removeListener(this.listener);
        config.serviceBackup.minutesUntilWarning.removeListener(this.listener);
        config.serviceBackup.warningTwitterEnabled.removeListener(this.listener);
        config.serviceBackup.warningTwitterAfterMinutes.removeListener(this.listener);
        config.serviceBackup.severeEmailEnabled.removeListener(this.listener);
        config.serviceBackup.minutesUntilSevere.removeListener(this.listener);
        config.serviceBackup.severeTwitterEnabled.removeListener(this.listener);
        config.serviceBackup.severeTwitterAfterMinutes.removeListener(this.listener);
        config.serviceBackup.inboundRunWindow.removeListener(this.listener);
        config.serviceBackup.backup.manifestPath.removeListener(this.listener);
        config.serviceBackup.backup.backupSets.removeListener(this.listener);
        config.serviceBackup.networkInterfacesExcluded.removeListener(this.listener);
        config.serviceBackup.wirelessNetworksExcluded.removeListener(this.listener);
        config.serviceBackup.minimumBatteryPercent.removeListener(this.listener);
    }

    /**
     * Registers all seven checks with SystemWatcher, which then runs them periodically;
     * removeSystemChecks unregisters the same seven.
     */
    private void addSystemChecks() {
        SystemWatcher.addSystemCheck(this.schedule);
        SystemWatcher.addSystemCheck(this.statusCheck);
        SystemWatcher.addSystemCheck(this.entityCheck);
        SystemWatcher.addSystemCheck(this.capacityCheck);
        SystemWatcher.addSystemCheck(this.restoreCheck);
        SystemWatcher.addSystemCheck(this.systemSleepCheck);
        SystemWatcher.addSystemCheck(this.batteryCheck);
    }

    private void removeSystemChecks() {
        SystemWatcher.removeSystemCheck(this.schedule);
        SystemWatcher.removeSystemCheck(this.statusCheck);
        SystemWatcher.removeSystemCheck(this.entityCheck);
        SystemWatcher.removeSystemCheck(this.capacityCheck);
        SystemWatcher.removeSystemCheck(this.restoreCheck);
        SystemWatcher.removeSystemCheck(this.systemSleepCheck);
        SystemWatcher.removeSystemCheck(this.batteryCheck);
    }

    public CPService getApp() {
        return this.app;
    }

    /**
     * This returns the set of source computers to use during Setup of the base class.
     * @return
     */
    private Collection<IBackupIdentity> getPossibleSourceComputers() {
        // Each qualifying computer is wrapped as a BackupComputer that carries its allotted
        // capacity and manifest path, so resolving the path here may also write it into that
        // computer's config.
        final List<IBackupIdentity> sources = new ArrayList<IBackupIdentity>();
        final SocialNetworkModel sm = this.app.getModel().getSocial();
        final Collection<Computer> computers = sm.getComputers();
        for (Computer c : computers) {
            if (isPossibleBackupSource(c)) {
                final BackupComputer bc = createBackupComputer(c);
                sources.add(bc);
            }
        }
        return sources;
    }

    /**
     * The order of the tests matters. CPC computers are excluded before anything else, this
     * computer is always a source, and a child that is an available target is included. Any other
     * computer counts only when its user's isOffered flag is set.
     */
    private boolean isPossibleBackupSource(Computer c) {
        if (c.isCpc()) {
            return false;
        }
        if (c.isSelf()) {
            return true;
        }
        if (c.isChild() && c.isAvailableTarget()) { // TODO should call something besides isAvailableTarget()
            return true;
        }
        // check if your the source of an offer
        return this.app.getModel().getSocial().getUser(c.getUserId()).isOffered();
    }

    /**
     * This returns the set of target computers to use during Setup of the base class.
     * @return
     */
    private Collection<IBackupIdentity> getAvailableTargetComputers() {
        // Same walk as getPossibleSourceComputers, but filtered by isAvailableTarget.
        final List<IBackupIdentity> targets = new ArrayList<IBackupIdentity>();
        final Collection<Computer> computers = this.app.getModel().getSocial().getComputers();
        for (Computer c : computers) {
            if (isAvailableTarget(c)) {
                final BackupComputer bc = createBackupComputer(c);
                targets.add(bc);
            }
        }
        return targets;
    }

    /**
     * True only when some backup set lists the computer as a destination, which is narrower than
     * isAvailableTarget, the test of whether it can be a target at all.
     */
    public boolean isTarget(Computer c) {
        return this.app.getConfig().serviceBackup.backup.backupSets.isDestination(c.getGuid());
    }

    /**
     * This computer and restore servers are always available targets; any other computer qualifies
     * when it is flagged as an available target or is a CPC.
     */
    public boolean isAvailableTarget(Computer c) {
        if (c.isSelf()) {
            return true;
        }
        if (c.isRestoreServer()) {
            return true;
        }
        return c.isAvailableTarget() || c.isCpc();
    }

    /**
     * Is the source being moved.
     */
    @Override
    public boolean isBeingMoved(BackupServer backupSource) {
        // The field is read once into a local, so the running and guid checks all use the same job
        // even if a job event replaces the field meanwhile. Only a running job whose source and
        // target guids both match the given source counts as a move.
        final SourceManifestCopyJob job = this.currentJob;
        if (job != null && job.isRunning() && job.getSourceGuid() == backupSource.getSourceId()
                && job.getTargetGuid() == backupSource.getTargetId()) {
            log.info("BackupSource is being moved. " + backupSource);
            return true;
        }
        return false;
    }

    /**
     * This is called when the OS watcher is not available, we generate an alert.
     */
    @Override
    public void watcherUnavailable() {
        // Adds the realtime watcher alert with the OS code, saves the model, and then notifies
        // alert observers so the UI sees the new alert.
        final ServiceModel sm = this.app.getModel();
        final AlertModel alerts = sm.getAlerts();
        final String osCode = SystemProperties.getOs().toString();
        log.info("Realtime file watcher is NOT AVAILABLE - osCode=" + osCode);
        alerts.add(new RealtimeWatcherAlert(osCode));
        sm.save();
        alerts.notifyObservers();
    }

    public BackupStatus determineCurrentBackupStatus() {
        // Starts at SAFE with the reason "Unknown"; if anything throws, whatever status was
        // reached so far is returned and the error is logged. The finally block logs the status
        // and reason on every path, including the early returns inside the loop.
        final long now = Time.getNowInMillis();
        BackupStatus newStatus = BackupStatus.SAFE;
        String reason = "Unknown";
        String timestamps = null;
        try {
            final StringBuilder times = new StringBuilder("BackupStatus lastCompletedCheckTimestamps are [ ");
            boolean scanning = getBackupSetsManager().isScanInProgress();
            // During a scan the previously stored status is returned unchanged, because scan
            // progress would make backup completeness look worse than it is.
            if (scanning) {
                reason = "Scanning...";
                newStatus = this.app.getConfig().serviceBackup.backupStatus.get();
                return newStatus;
            }
            final Collection<ScanStats> allScanStats = getBackupSetsManager().getAllScanStats();
            String targetIdPair = "";
            long lastBackupTime = Long.MIN_VALUE;
            // Only targets used for backup count. Any target actively backing up, or one that
            // CPClientRule judges complete against the scan stats, ends the search with SAFE. For
            // the rest, the newest last-backup time from the manifest properties is kept together
            // with its id pair.
            final List<BackupClient> targets = getBackupClients();
            for (int i = 0; i < targets.size(); i++) {
                final BackupClient target = targets.get(i);
                final ClientManifestManager manifestMgr = target.getManifestMgr();
                // The manifest stats are initialised before the target's stats are read for the
                // completeness test.
                manifestMgr.initStats();
                final BackupClientStats stats = target.getStats();
                if (target.isUsingForBackup()) {
                    if (target.isBackingUp()) {
                        reason = "Active backup.";
                        return BackupStatus.SAFE;
                    } else {
                        if (CPClientRule.isBackupComplete(stats, allScanStats, false)) {
                            reason = "Backup complete.";
                            return BackupStatus.SAFE;
                        } else {
                            final long targetLastBackupTime = target.getManifestMgr().getProperties().getLastBackupTimestamp();
                            if (lastBackupTime < targetLastBackupTime) {
                                lastBackupTime = targetLastBackupTime;
                                targetIdPair = target.getIdPair();
                            }
                            times.append(target.getIdPair()).append("=").append(
                                    (targetLastBackupTime > 0) ? Time.getTimeString(targetLastBackupTime) : "" + targetLastBackupTime)
                                    .append(", ");
                        }
                    }
                }
            }
            times.append(" ]");
            // No backup time after this cutoff means nothing has been backed up yet, so treat it as safe
            if (lastBackupTime < 1160788137605L) {
                newStatus = BackupStatus.SAFE;
                if(lastBackupTime == -1) {
                    reason = "Backup hasn't yet started on any destinations.";
                } else {
                    reason = "No backup destination selected.";
                }
            } else {
                final int sleep = this.systemSleepCheck.getSleepMinutes();
                // Time spent asleep is not held against the backup. For example, a last backup 5
                // hours ago with 60 sleep minutes gives 240 minutes, which with a 180-minute
                // warning and a 1440-minute severe period yields WARNING.
                final int minutes = (int) ((now - lastBackupTime) / Time.MINUTE) - sleep;
                final int warning = determineCurrentBackupStatusWarningGracePeriod();
                final int severe = determineCurrentBackupStatusSevereGracePeriod();
                // Both bounds are exclusive: at exactly the warning minute the status becomes
                // WARNING, and at exactly the severe minute it becomes SEVERE.
                if (minutes < warning) {
                    newStatus = BackupStatus.SAFE;
                } else if (minutes < severe) {
                    newStatus = BackupStatus.WARNING;
                } else {
                    newStatus = BackupStatus.SEVERE;
                }
                final String elapsedDuration = Time.getElapsedTimeString(minutes * Time.MINUTE);
                final String warningDuration = Time.getElapsedTimeString(warning * Time.MINUTE);
                final String severeDuration = Time.getElapsedTimeString(severe * Time.MINUTE);
                final String sleepDuration = Time.getElapsedTimeString(sleep * Time.MINUTE);
                reason = MessageFormat.format(
                        "Last backup between {4} was {0} ago  (warning={1}, severe={2}, sleep={3}).", elapsedDuration,
                        warningDuration, severeDuration, sleepDuration, targetIdPair);
                timestamps = times.toString();
            }
        } catch (Throwable e) {
            log.warn("Unable to properly determine backup status, " + e.toString(), e);
        } finally {
            log.info("BackupStatus is {}.  {}", newStatus, reason);
            if (timestamps != null) {
                log.info(timestamps);
            }
        }
        return newStatus;
    }

    private int determineCurrentBackupStatusWarningGracePeriod() {
        // The grace period is the earlier of the enabled notification delays, and the
        // warningTwitter settings count only for consumer organizations. Email 4320 with
        // warningTwitter 1440 in a consumer org gives 1440; email alone gives 4320. With neither
        // enabled it returns Integer.MAX_VALUE, so WARNING can never be reached.
        final boolean consumer = getApp().getConfig().orgType.isConsumer();
        final ServiceBackupConfig c = getApp().getConfig().serviceBackup;
        final boolean email = c.warningEmailEnabled.getValue();
        final int emailDelay = email ? c.minutesUntilWarning.getValue() : Integer.MAX_VALUE;

        final boolean twitter = c.warningTwitterEnabled.getValue() && consumer;
        final int twitterDelay = twitter ? c.warningTwitterAfterMinutes.getValue() : Integer.MAX_VALUE;

        return (!email && !twitter) ? emailDelay : Math.min(emailDelay, twitterDelay);
    }

    private int determineCurrentBackupStatusSevereGracePeriod() {
        // Same rule as the warning period but with the severe settings; with neither channel
        // enabled, Integer.MAX_VALUE means SEVERE is never reached.
        final boolean consumer = getApp().getConfig().orgType.isConsumer();
        final ServiceBackupConfig c = getApp().getConfig().serviceBackup;
        final boolean email = c.severeEmailEnabled.getValue();
        final int emailDelay = email ? c.minutesUntilSevere.getValue() : Integer.MAX_VALUE;

        final boolean twitter = c.severeTwitterEnabled.getValue() && consumer;
        final int twitterDelay = twitter ? c.severeTwitterAfterMinutes.getValue() : Integer.MAX_VALUE;

        return (!email && !twitter) ? emailDelay : Math.min(emailDelay, twitterDelay);
    }

    public long getLastBackupTimestamp() {
        // Returns -1 when no target is used for backup, and the current time as soon as a used
        // target is backing up. Otherwise it returns the newest stats timestamp among used
        // targets; unlike the status check above, this reads the client stats rather than the
        // manifest properties.
        long lastBackupTime = -1;
        final List targets = getBackupClients();
        for (int i = 0; i < targets.size(); i++) {
            final BackupClient target = (BackupClient) targets.get(i);
            final BackupStats stats = target.getStats();
            if (target.isUsingForBackup()) {
                if (target.isBackingUp()) {
                    return Time.getNowInMillis();
                }
                if (lastBackupTime < stats.getLastBackupTimestamp()) {
                    lastBackupTime = stats.getLastBackupTimestamp();
                }
            }
        }
        return lastBackupTime;
    }

    /**
     * Examines service state and creates a summary object to broadcast out to the UI(s). This does
     * not set every attribute in the resulting summary.
     * @return
     */
    public BackupStatsSummary getBackupStatsSummary() {

        // The activity values are additive flags on the summary, each added when its condition
        // below holds: 64 when the model is authorized, 4 while the schedule runs, and 16 during a
        // scan. Only some summary fields are filled here.
        final BackupStatsSummary summary = new BackupStatsSummary();
        if (this.app.getModel().isAuthorized()) {
            summary.addActivities(64);
        }
        if (this.schedule.isRunning()) {
            summary.addActivities(4);
        }
        if (getBackupSetsManager().isScanInProgress()) {
            summary.addActivities(16);
        }
        summary.setResumeSystemTime(this.schedule.getResumeSystemTime());
        summary.setSystemBusy(this.schedule.isSystemBusy());
        summary.setBatteryBlocked(this.schedule.isBatteryBlocked());

        // File count and size are summed across all backup sets; the file total is an int while
        // the byte total is a long.
        final Collection<ScanStats> allScanStats = getBackupSetsManager().getAllScanStats();
        int totalFiles = 0;
        long totalSize = 0;
        for (ScanStats stats : allScanStats) {
            totalFiles += stats.getTotalFiles();
            totalSize += stats.getTotalSize();
        }
        summary.setSendingTotalNumFiles(totalFiles);
        summary.setSendingTotalNumBytes(totalSize);

        // Chooses which target's stats the summary shows. A target backing up wins and sets flag
        // 1, after which later targets skip this block. Otherwise the first list entry or the used
        // target with the fewest non-negative remaining files is taken. For example, A at index 0
        // with 500 remaining, then B with 200, leaves B's stats; C reporting -1 is never chosen.
        int leastTodo = Integer.MAX_VALUE;
        final List targets = getBackupClients();
        for (int i = 0; i < targets.size(); i++) {
            final BackupClient tgt = (BackupClient) targets.get(i);
            final BackupClientStats tgtStats = tgt.getStats();
            // Flag 32 is added whenever any target is validating, whether or not it is used for
            // backup.
            if (tgt.isValidating()) {
                summary.addActivities(32);
            }
            if (!summary.isActivities(1) && tgt.isUsingForBackup()) {
                if (tgt.isBackingUp()) {
                    summary.addActivities(1);
                }
                final BackupUsageStats usageStats = tgtStats.getOverallUsageStats();
                final int remaining = usageStats.getNumRemainingFilesToBackup();
                if (i == 0 || (summary.isActivities(1))
                        || (remaining < leastTodo && remaining > -1)) {
                    if (usageStats.getNumRemainingFilesToBackup() > -1) {
                        leastTodo = usageStats.getNumRemainingFilesToBackup();
                    }
                    summary.setBackupStats(tgtStats, getLicense());
                }
            }
            // The last-backup time is the newest across all targets, used or not.
            if (summary.getLastBackupTime() < tgtStats.getLastBackupTimestamp()) {
                summary.setLastBackupTime(tgtStats.getLastBackupTimestamp());
            }
            // Only the first remote-restoring target sets flag 8 and names the computer being
            // restored from.
            if (tgt.isRemoteRestoring() && !summary.isActivities(8)) {
                summary.addActivities(8);
                summary.setRestoringFromComputer(tgt.getTargetId());
            }
        }
        // The status shown is the one last stored in config by the status check, not one
        // recomputed here.
        final BackupStatus sts = this.app.getConfig().serviceBackup.backupStatus.get();
        summary.setBackupStatus(sts);

        final List sources = getBackupServers();
        // The first source that is backing up sets flag 2 and names the receiving computer; the
        // loop stops there, so later sources are not reported.
        for (int i = 0; i < sources.size(); i++) {
            final BackupServer src = (BackupServer) sources.get(i);
            if (src.isBackingUp()) {
                summary.addActivities(2);
                summary.setReceivingComputer(src.getSourceId());
                break;
            }
        }
        return summary;
    }

    /**
     * Replays the current state to a UI that asks for it: started backups and restores on
     * connected targets, started backups on connected sources, and each backup set's scan state.
     * Each message goes to the requester and, through sendBroadcastToLegacyHttpSession, is also
     * broadcast when the request came over a legacy HTTP session.
     */
    public void resendMessages(IMessage request) {
        log.trace("resendBackupMessages() called");
        // Resend BackupStarted and RestoreStarted notifications
        final List<BackupClient> targets = getBackupClients();
        for (int i = 0; i < targets.size(); i++) {
            final BackupClient tgt = targets.get(i);
            if (tgt.isConnected()) {
                if (tgt.isBackingUp()) {
                    final BackupStartedMessage responseMsg = new BackupStartedMessage(tgt.getSourceId(), tgt.getTargetId(),
                            true);
                    getApp().getUI().sendMessage(request, responseMsg);
                    sendBroadcastToLegacyHttpSession(request, responseMsg);
                }
                if (tgt.isRemoteRestoring()) {
                    final RestoreStartedMessage responseMsg = new RestoreStartedMessage(tgt.getSourceId(), tgt.getTargetId(),
                            true);
                    getApp().getUI().sendMessage(request, responseMsg);
                    sendBroadcastToLegacyHttpSession(request, responseMsg);
                }
            }
        }
        final List<BackupServer> sources = getBackupServers();
        for (int i = 0; i < sources.size(); i++) {
            final BackupServer src = sources.get(i);
            if (src.isConnected()) {
                if (src.isBackingUp()) {
                    final BackupStartedMessage responseMsg = new BackupStartedMessage(src.getSourceId(), src.getTargetId(),
                            false);
                    getApp().getUI().sendMessage(request, responseMsg);
                    sendBroadcastToLegacyHttpSession(request, responseMsg);
                }
            }
        }
        // Get scanner settings
        for (BackupSetConfig set : getConfig().backupSets.values()) {
            final ScanStats scanStats = getBackupSetsManager().getScanStats(set.getId());
            if (scanStats != null) {
                if (scanStats.isScanning() && getBackupSetsManager().isScanInProgress()) {
                    final ScanStartedMessage responseMsg = new ScanStartedMessage(scanStats);
                    getApp().getUI().sendMessage(request, responseMsg);
                    sendBroadcastToLegacyHttpSession(request, responseMsg);
                } else {
                    final ScanStatsMessage responseMsg = new ScanStatsMessage(scanStats);
                    getApp().getUI().sendMessage(request, responseMsg);
                    sendBroadcastToLegacyHttpSession(request, responseMsg);
                }
            }
        }
    }

    private void sendBroadcastToLegacyHttpSession(IMessage request, IMessage message) {
        // Broadcasting only when the request arrived through a LegacyHttpSession means other UI
        // sessions get the state only in that case; a null request or any other session type gets
        // the direct reply alone.
        if (request != null) {
            Session session = request.getSession();
            if (session != null && session instanceof LegacyHttpSession) {
                getApp().getUI().sendBroadcast(message);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        // start() may run again after stop(); the worker is started only when it is not already
        // running, and passing true clears its startup delay.
        if (!this.connectWorker.isRunning()) {
            this.connectWorker.start(true);
        }
        // Both start() and stop() push a fresh summary so the UI reflects the running state at
        // once.
        this.app.getUI().sendBackupStatsSummary();
    }

    @Override
    public void stop() {
        super.stop();
        this.connectWorker.stop();
        this.app.getUI().sendBackupStatsSummary();
    }

    public void wakeupConnector(boolean clearStartupDelay) {
        // false keeps a pending startup delay in force, so early wakeups are ignored until the
        // worker's first pass has waited out its delay.
        this.connectWorker.wakeup(clearStartupDelay);
    }

    public void pauseSystem(long durationInMillis) {
        // The absolute resume time is saved in the model before the schedule is paused, so
        // initBackupSchedule can restore the remaining pause after a restart.
        this.app.getModel().getAppState().setResumeSystemTime(Time.getNowInMillis() + durationInMillis);
        this.app.getModel().save();
        getSchedule().pauseSystem(durationInMillis, true);
        this.app.getUI().sendBackupStatsSummary();
    }

    public void resumeSystem() {
        final BackupSchedule sch = getSchedule();
        // Does nothing unless the schedule is paused; resetting the stored time to 0 keeps a later
        // restart from pausing again.
        if (sch.isSystemPaused()) {
            this.app.getModel().getAppState().setResumeSystemTime(0);
            this.app.getModel().save();
            sch.resumeSystem(true);
            this.app.getUI().sendBackupStatsSummary();
        }
    }

    @Override
    public void setRequestedBackupTarget(BackupClient target, Long backupSetId) {
        // The request is recorded in the history only after the base class has accepted it.
        super.setRequestedBackupTarget(target, backupSetId);
        // Record in the history that the user requested this backup
        this.history.backupRequested(target, backupSetId);
    }

    public void resetBackupStatusCheck() {
        this.statusCheck.performCheck();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Generic Activities
    ///////////////////////////////////////////////////////////////////////////

    private void backupActivity(BackupEntity entity) {
        // While a target is backing up and the stored status is not SAFE, the status is recomputed
        // so a warning clears as soon as backing up resumes. A null entity sends stats for every
        // entity instead of one, and the app log is written on every call.
        if( null!=entity && entity.isBackupClient() && entity.isBackingUp()) {
            final ServiceBackupConfig config = this.app.getConfig().serviceBackup;
            final BackupStatus configStatus = config.backupStatus.get();
            if (!configStatus.equals(BackupStatus.SAFE)) {
                this.statusCheck.performCheck();
            }
        }
        if( null != entity ) {
            this.app.getUI().sendBackupStats(null, entity);
        } else {
            this.app.getUI().sendAllBackupStats();
        }
        this.app.getUI().sendBackupStatsSummary();
        this.app.writeAppLog();
    }

    public void addRestore(RestoreJob job) {
        // Rejects a job whose target computer is unknown, and a restore from a server target for
        // this computer's own backup unless the license includes HOSTED. Both refusals throw
        // before the job is queued and saved.
        final Computer target = this.app.getModel().getSocial().getComputer(job.getTargetId());
        if (target == null) {
            throw new RuntimeException("Unable to restore, unknown target=" + job.getTargetId());
        }
        if (target.isServer() && (getSelf().getGuid() == job.getSourceId())
                && !this.app.getModel().getLicense().isAuthorized(Backup.HOSTED)) {
            throw new RuntimeException("Unable to restore, permission denied. Must have " + Backup.HOSTED);
        }
        this.app.getModel().getRestoreQueue().add(job);
        this.app.getModel().save();
    }

    public void removeRestore(long id) {
        this.app.getModel().getRestoreQueue().remove(id);
        this.app.getModel().save();
    }

    /**
     * Synchronized on the controller, like queueRestore, so a restore-queue pass started by the
     * notification can enter on the same thread. The resume time is cleared to undo a pause set by
     * stopRestore, and queueRestore reads the requested id through getRequested; setting it just
     * around notifyObservers and then back to 0 limits the request to that notification.
     */
    public synchronized void startRestore(long id) {
        final RestoreJob job = this.app.getModel().getRestoreQueue().get(id);
        job.setResumeTime(0); // if it was paused
        this.app.getModel().getRestoreQueue().setRequestedRestoreId(id);
        this.app.getModel().getRestoreQueue().notifyObservers();
        this.app.getModel().getRestoreQueue().setRequestedRestoreId(0);
        this.app.getModel().save();
    }

    public void stopRestore(long id) {
        final RestoreJob job = this.app.getModel().getRestoreQueue().get(id);
        // Long.MAX_VALUE is the opposite of startRestore's 0. The model is saved before observers
        // are notified, so queueRestore re-evaluates the job with the new resume time already
        // stored.
        job.setResumeTime(Long.MAX_VALUE);
        this.app.getModel().save();
        this.app.getModel().getRestoreQueue().notifyObservers();
    }

    ///////////////////////////////////////////////////////////////////////////
    // IBackupListener
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Event should scan sent out to the DetectionManager
     */
    @Override
    public void handleEvent(DetectionShouldScanEvent event) {
        // The engine event is reposted on the service event bus, carrying only the backup file.
        final DetectionShouldScanServiceEvent serviceEvent = new DetectionShouldScanServiceEvent(event.getBackupFile());
        this.app.getEventBus().post(serviceEvent);
    }

    /**
     * This notifies us that the file that we were backing up is now backed up to the destination.
     */
    @Override
    public void handleEvent(FileBackupDoneEvent event) {
        // The base class handles the event first; the file is then written to the backup files
        // log.
        super.handleEvent(event);
        BackupFilesLogger.info(event);
    }

    @Override
    public void handleEvent(FileRemoveDoneEvent event) {
        super.handleEvent(event);
        BackupFilesLogger.info(event);
    }

    /*
     * This is to report on file "downloads" during a restore. The file was taken from the archive and put into the cache (restore from the perspective of this agent).
     */
    @Override
    public void handleEvent(FileRestoreDoneEvent event) {
        // Only a BackupClient, this computer restoring from a remote target, posts a service
        // event. That event carries the restore id from the remote restore stats and the file
        // version.
        super.handleEvent(event);
        if (event.getBackupEntity() instanceof BackupClient) {
            RestoreFilesLogger.info(event);
            final long restoreId = event.getBackupEntity().getRemoteRestoreStats().getRestoreId();
            final IFileVersion fileVersion = event.getFileVersion();

            final FileRestoreDoneServiceEvent serviceEvent = new FileRestoreDoneServiceEvent(restoreId, fileVersion);
            this.app.getEventBus().post(serviceEvent);
        }
    }

    @Override
    public void handleEvent(FileRestoreFailedEvent event) {
        // Mirrors the restore-done handler: a failed file is logged as a warning and posted with
        // the same restore id and file version.
        super.handleEvent(event);
        if (event.getBackupEntity() instanceof BackupClient) {
            RestoreFilesLogger.warning(event);
            final long restoreId = event.getBackupEntity().getRemoteRestoreStats().getRestoreId();
            final IFileVersion fileVersion = event.getFileVersion();

            final FileRestoreFailedServiceEvent serviceEvent = new FileRestoreFailedServiceEvent(restoreId, fileVersion);
            this.app.getEventBus().post(serviceEvent);
        }
    }

    public void handleEvent(ScanStartedEvent event) {
        // A null entity in backupActivity sends stats for all entities, because a scan affects
        // every backup set.
        this.app.getUI().sendScanStarted(event.getBackupSetId());
        this.history.scanStarted(event.getBackupSetId());
        backupActivity(null);
    }

    public void handleEvent(ScanStoppedEvent event) {
        this.app.getUI().sendScanStopped(event.getBackupSetId());
        this.history.scanStopped(event.getBackupSetId(), event.isCompleted(), event.getScanStats());
        backupActivity(null);
    }

    @Override
    public void handleEvent(ArchiveMaintenanceEvent event) {
        // Stats for the entity are sent and the maintenance is recorded. A completed reduction may
        // have freed space, so capacity is checked again at once.
        super.handleEvent(event);
        final BackupEntity entity = event.getBackupEntity();
        this.app.getUI().sendBackupStats(null, entity);
        this.history.maintainArchive(entity, event.getStats());

        final ArchiveMaintenanceStats stats = event.getStats();
        if (stats != null && stats.isReductionCompleted()) {
            this.capacityCheck.performCheck();
        }
    }

    @Override
    public void handleEvent(CacheMaintenanceEvent event) {
        super.handleEvent(event);
        final BackupEntity entity = event.getBackupEntity();
        this.app.getUI().sendBackupStats(null, entity);
    }

    /**
     * This notifies us that a backup entity is ready.
     */
    @Override
    public void handleEvent(BackupReadyEvent event) {
        super.handleEvent(event);
        this.app.getUI().sendBackupStats(null, event.getBackupEntity());
    }

    /**
     * This notifies us that corruption may be present.
     */
    public void handleEvent(CorruptionDetectedEvent event) {
        // The corruption is recorded in the history for any entity. Only when the entity is not a
        // backup client, so that this computer holds the archive, is an alert also sent to the
        // CPC.
        final BackupEntity entity = event.getBackupEntity();
        this.history.corruptionDetected(entity, event.getTimestamp(), event.getNumFilesRemoved(), event.getNumBadBlocks());
        if (!entity.isBackupClient()) {
            final BackupArchiveCorruptionAlert alert = new BackupArchiveCorruptionAlert(entity.getSourceId(),
                    entity.getTargetId(), event.getTimestamp(), event.getNumFilesRemoved(), event.getNumBadBlocks());
            log.info("CorruptionDetectedEvent SENDING alert to CPC - " + alert);
            this.app.getPeer().sendCPCAlert(alert);
        }
    }

    @Override
    public void handleEvent(UsingForBackupEvent event) {
        // Turning usage on forces an immediate last-connected message to the authority. For a
        // target that is a storage server, the using flag is also sent to it. The thread handling
        // the event then sleeps for 5 seconds before the base class and the UI see it.
        final boolean using = event.isUsing();
        if (using) {
            sendLastConnectedToAuthority(event.getBackupEntity().getTargetId(), true);
        }
        final BackupEntity entity = event.getBackupEntity();
        if (entity.isBackupClient()) { // Agent as Source of backup
            final PeerConnectInfo pci = this.app.getModel().getPeerNetwork().getPeerConnectInfo(
                    ComputerGuid.of(entity.getRemoteId()));
            if (pci != null) {
                if (pci.isStorageServer()) {
                    this.app.getPeer().sendSlaveVersionMessage(pci, using);
                }
            }
        }
        // Short delay before passing the event on and updating the UI
        ThreadUtils.sleep(5 * Time.SECOND);
        super.handleEvent(event);

        this.app.getUI().sendBackupStats(null, entity);
    }

    @Override
    public void handleEvent(BackupStartedEvent event) {
        // A start resets the sleep tracking used by the status check and reevaluates idle state.
        // Capacity is checked again 5 seconds later, once the backup has begun.
        super.handleEvent(event);
        // A backup operation was started so reset the sleep tracking
        this.systemSleepCheck.reset();
        idleCheck();
        this.app.getUI().sendBackupStarted(event.getBackupEntity());
        this.history.backupStarted(event.getBackupEntity(), event.getNumFilesTodo(), event.getNumBytesTodo(),
                event.getBackupSetId());
        backupActivity(event.getBackupEntity());
        this.capacityCheck.performCheck(5 * Time.SECOND);
    }

    @Override
    public void handleEvent(BackupStoppedEvent event) {
        // A completed backup is recorded with stop code NONE, an incomplete one with the event's
        // reason code; both record the retry count. The final step wakes any waitForEntityToStop
        // caller so it can recheck whether its entity is still busy.
        super.handleEvent(event);
        this.systemSleepCheck.reset();
        idleCheck();
        // Update the backup
        if (event.isCompleted()) {
            this.app.getUI().sendBackupCompleted(event.getBackupEntity());
            this.history.backupStopped(event.getBackupEntity(), event.getBackupSetId(), true, BackupStopCode.NONE,
                    event.getRetries());
        } else {
            this.app.getUI().sendBackupStopped(event.getBackupEntity());
            this.history.backupStopped(event.getBackupEntity(), event.getBackupSetId(), false,
                    event.getStopReasonCode(), event.getRetries());
        }
        backupActivity(event.getBackupEntity());
        try {
            // If the thread is interrupted while taking the lock, the signal is skipped and the
            // interruption ignored.
            this.entityStoppedLock.lockInterruptibly();
            this.entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            // ignore
        } finally {
            this.entityStoppedLock.unlock();
        }
    }

    @Override
    public void handleEvent(RestoreStartedEvent event) {
        // The UI, stats, summary and history are updated for any entity. For a BackupClient the
        // authority also gets a not-completed status, and a service event carrying the restore job
        // is posted.
        super.handleEvent(event);
        final BackupEntity entity = event.getBackupEntity();
        this.app.getUI().sendRestoreStarted(entity);
        this.app.getUI().sendBackupStats(null, entity);
        this.app.getUI().sendBackupStatsSummary();
        this.history.restoreStarted(entity, event.getRestoreJob());

        if (entity instanceof BackupClient) {
            sendRestoreStatusToAuthority((BackupClient) entity, false, event.getRestoreJob());

            this.app.getEventBus().post(new RestoreStartedServiceEvent(event.getRestoreJob()));
        }

    }

    /**
     * Skips the message when there is no connected authority target, when the restore is from the
     * authority itself, or when the target is hosted. Send errors are logged only at debug level.
     */
    private final void sendRestoreStatusToAuthority(BackupClient target, boolean completed, RestoreJob job) {
        final BackupClient authorityTarget = getAuthorityBackupTarget();
        if (authorityTarget != null && authorityTarget.isConnected()
                && target.getTargetId() != authorityTarget.getTargetId() && !target.isHosted()) {
            try {
                authorityTarget.sendMessage(new CPCRestoreStatusMessage(completed, job));
            } catch (Exception e) {
                log.debug("Exception sending restore status to CPC - completed={}, job={}", completed, job);
            }
        }
    }

    private final BackupClient getAuthorityBackupTarget() {
        // The authority target is the backup client whose target is the CPC's guid; it is null
        // when no such client exists.
        return getBackupClient(getApp().getCPC().getGuid());
    }

    @Override
    public void handleEvent(RestoreStoppedEvent event) {
        super.handleEvent(event);
        // The job is looked up in the queue by the restore id in the stats; it is saved and
        // observers are notified only while it is still queued.
        final RestoreJob job = this.app.getModel().getRestoreQueue().get(event.getRestoreStats().getRestoreId());
        if (job != null) {
            this.app.getModel().save();
            this.app.getModel().getRestoreQueue().notifyObservers();
        }
        final BackupEntity entity = event.getBackupEntity();
        this.app.getUI().sendRestoreStopped(entity, event.getRestoreStats(), event.getRestoreJob());
        this.app.getUI().sendBackupStats(null, entity);
        this.app.getUI().sendBackupStatsSummary();
        this.history.restoreStopped(entity, event.getRestoreStats(), event.getRestoreJob(),
                event.getRestoreJob().getResumeTime());
        
        if (entity instanceof BackupClient) {
            // The authority only hears about a finished restore when the job is still in the queue
            // and reports itself completed.
            if (job != null && job.isCompleted()) {
                sendRestoreStatusToAuthority((BackupClient) entity, true, job);
            }

            this.app.getEventBus().post(new RestoreStoppedServiceEvent(event.getRestoreJob()));
        }
        
        // A stop frees the target or source, so queueRestore runs to start the next waiting job
        // before any waiter is signalled.
        queueRestore(); // in case there's one waiting
        
        try {
            this.entityStoppedLock.lockInterruptibly();
            this.entityStoppedCondition.signalAll();
        } catch (InterruptedException e) {
            // ignore
        } finally {
            this.entityStoppedLock.unlock();
        }
    }

    public void handleEvent(ManifestValidationStartedEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        // Only the stats are refreshed here; this event is not passed to the base class.
        this.app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(ManifestValidationDoneEvent event) {
        super.handleEvent(event);
        final BackupEntity backupEntity = event.getBackupEntity();
        this.app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(OutOfSpaceEvent event) {
        // The history records the out-of-space condition only when stats are present, but the
        // stats are always sent to the UI.
        super.handleEvent(event);

        final BackupEntity backupEntity = event.getBackupEntity();
        final OutOfSpaceStats oos = event.getOutOfSpaceStats();
        if (oos != null) {
            this.history.outOfSpace(backupEntity, oos);
        }
        this.app.getUI().sendBackupStats(null, backupEntity);
    }

    @Override
    public void handleEvent(BackupNotReadyEvent event) {
        // The history records not-ready only for entities used for backup, while the UI always
        // gets the entity's stats.
        super.handleEvent(event);
        final BackupEntity backupEntity = event.getBackupEntity();
        if (backupEntity.isUsingForBackup()) {
            this.history.backupNotReady(backupEntity, event.getNotReadyCode());
        }
        this.app.getUI().sendBackupStats(null, backupEntity);
    }

    /**
     * The four query handlers forward the results to the UI together with the original query data,
     * so the UI can match them to its request; two of them also pass a done flag.
     */
    public void handleEvent(ChildrenFileVersionsEvent event) {
        this.app.getUI().sendChildrenFileVersions(event.getBackupQueryData(), event.getFileVersionSet(), event.isDone());
    }

    public void handleEvent(AllVersionsEvent event) {
        this.app.getUI().sendAllVersions(event.getBackupQueryData(), event.getVersionSet());
    }

    public void handleEvent(SearchFileVersionsEvent event) {
        this.app.getUI().sendSearchFileVersions(event.getBackupQueryData(), event.getFileVersionSet(), event.isDone());
    }

    public void handleEvent(FileContentsEvent event) {
        this.app.getUI().sendFileContents(event.getBackupQueryData(), event.getFileContents());
    }

    /**
     * Builds one message containing the error's stack trace and a dump of all threads, logs it,
     * runs the "dump all" command, and then restarts the application.
     */
    public void handleEvent(OutOfMemoryEvent event) {
        final Object source = event.getSource();
        final OutOfMemoryError oom = event.getOutOfMemoryError();
        final String message = event.getMessage();
        StringWriter oomStack = new StringWriter();
        PrintWriter p = new PrintWriter(oomStack, true);
        oom.printStackTrace(p);
        final String m = "OutOfMemoryError occurred...RESTARTING! message=" + message + ", source=" + source
                + ", oomStack=" + oomStack;
        log.error(m, new DebugException(m, "stack dump=" + ThreadUtils.dumpThreads(true)));
        getApp().runCommand("dump all");
        getApp().restart();
    }

    public void handleEvent(BackupStatsChangedEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        this.app.getUI().sendBackupStats(null, entity);
    }

    public void handleEvent(BackupUsageStatsEvent event) {
        final BackupEntity entity = event.getBackupEntity();
        // Only events flagged for the authority from a BackupClient are forwarded, and only when
        // the authority target is connected; send errors are logged at debug.
        if (event.isSendToAuthority() && (entity instanceof BackupClient)) {
            final BackupClient authorityTarget = getAuthorityBackupTarget();
            if (authorityTarget != null && authorityTarget.isConnected()) {
                try {
                    authorityTarget.sendMessage(new BackupUsageStatsMessage(event.getBackupUsageStats()));
                } catch (Exception e) {
                    log.debug("Unable to send backup usage stats to CPC - usageStats={}, {}", event.getBackupUsageStats(),
                            e);
                }
            }
        }
    }

    /**
     * Both key events only add history entries with the entity and the manifest path involved.
     */
    public void handleEvent(DataKeyChangedEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        final boolean match = event.isMatch();
        final String manifestPath = event.getManifestPath();
        this.history.dataKeyChanged(backupEntity, match, manifestPath);
    }

    public void handleEvent(DataKeyChecksumFailedEvent event) {
        final BackupEntity backupEntity = event.getBackupEntity();
        final String manifestPath = event.getManifestPath();
        this.history.dataKeyChecksumFailed(backupEntity, manifestPath);
    }

    /**
     * Sends only for a target that is authorized and used for backup, and only through a connected
     * authority with a session. Times are stored in that session, so a new session starts tracking
     * again. For example, a first unforced call at t0 records t0 without sending, a call at t0+3h
     * sends nothing, and one at t0+4h+1ms sends and records. A forced call always sends and resets
     * the time.
     */
    public final void sendLastConnectedToAuthority(long targetGuid, boolean forceSend) {
        final BackupClient target = getBackupClient(targetGuid);
        if (target != null && target.isAuthorized() && target.isUsingForBackup()) {
            final BackupClient authorityTarget = getAuthorityBackupTarget();
            if (authorityTarget != null && authorityTarget.isConnected()) {
                try {
                    final Session s = authorityTarget.getSession();
                    if (s != null) {
                        final long now = System.currentTimeMillis();
                        boolean okToSend = false;
                        if (forceSend) {
                            okToSend = true;
                        } else {
                            Long prevLastConn = getLastConnectedTime(s, targetGuid);
                            if (prevLastConn == null) {
                                // Jump starts tracking interval, will send an update LAST_CONNECTED_FREQUENCY from this point
                                setLastConnectedTime(s, targetGuid, now);
                            } else if (now - prevLastConn > LAST_CONNECTED_FREQUENCY) {
                                okToSend = true;
                            }
                        }
                        if (okToSend) {
                            authorityTarget.sendMessage(new CPCBackupLastConnectedMessage(targetGuid));
                            setLastConnectedTime(s, targetGuid, now);
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged at debug and ignored, so the caller never sees an
                    // error.
                    log.debug("Exception sending last connected to CPC - targetGuid={}", targetGuid);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // IUserActivityListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void active() {
        // Called by the activity watcher when the user becomes present.
        setActive();
    }

    @Override
    public final void idle() {
        // Called by the activity watcher when the user goes away, and by initActivityWatcher when
        // no watcher exists; never forced.
        setIdle(false);
    }

    @Override
    public void setActive() {
        // Present-user settings apply only with a watcher and without force-idle: the user-present
        // bandwidth becomes the send limit, and an activeThrottleRate of 0 marks the system busy.
        // Under force-idle the call becomes setIdle(true); without a watcher it becomes
        // setIdle(false).
        if (this.uaw != null) {
            if (!this.forceIdle) { 
                super.setActive();
                final long userIsPresentRate = this.app.getBandwidthRateService().getUserPresentBandwidth();
                // Calls the base setter directly, skipping this class's override, so this change
                // is not logged there; the log line below reports the rate instead.
                super.setSendRateLimit(userIsPresentRate);
                final boolean busy = (getConfig().activeThrottleRate.getValue() == 0);
                this.schedule.setSystemBusy(busy);
                String rate = null;
                final long rateLimit = getSendRateLimit();
                // A limit of 0 means no limit and is logged as "unlimited"; any other value is
                // shown in decimal bits per second.
                if (rateLimit == 0) {
                    rate = "unlimited";
                } else {
                    rate = Formatter.getSizeStringAsBits(rateLimit, Type.Decimal, false) + "ps";
                }
                log.info("UAW:: User is PRESENT... DTR={}, cpuThrottleRate={}, forceIdle={}", rate,
                        getConfig().activeThrottleRate.getValue(), forceIdle);
            } else {
                // call idle to enforce
                log.info("UAW:: Ignore user activity, force idle mode is on.");
                setIdle(true);
            }
        } else {
            log.trace("UAW:: DISABLED.");
            setIdle(false);
        }
    }

    @Override
    public void setIdle(boolean force) {
        // The away bandwidth replaces the send limit and the busy flag is always cleared, whether
        // or not the idle state was forced.
        super.setIdle(force);
        final long userIsAway = this.app.getBandwidthRateService().getUserAwayBandwidth();
        super.setSendRateLimit(userIsAway);
        this.schedule.setSystemBusy(false);
        String rate = null;
        final long rateLimit = getSendRateLimit();
        if (rateLimit == 0) {
            rate = "unlimited";
        } else {
            rate = Formatter.getSizeStringAsBits(rateLimit, Type.Decimal, false) + "ps";
        }
        log.info("UAW:: User is AWAY... DTR={}, cpuThrottleRate={}, forceIdle={}", rate, getConfig().idleThrottleRate
                .getValue(), forceIdle);
    }

    ///////////////////////////////////////////////////////////////////////////
    // IBackupManager
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void setSendRateLimit(long bytesPerSecond) {
        // Changes the limit, and logs it, only when it differs from the current one, so repeated
        // calls with the same rate stay silent.
        final long previousSendRateLimit = getSendRateLimit();
        if (previousSendRateLimit != bytesPerSecond) {
            super.setSendRateLimit(bytesPerSecond);
            String rate = null;
            final long rateLimit = getSendRateLimit();
            if (rateLimit == 0) {
                rate = "unlimited";
            } else {
                rate = Formatter.getSizeStringAsBits(rateLimit, Type.Decimal, false) + "ps";
            }
            log.info("DTR:: " + rate);
        }
    }

    public void forceIdle() {
        // The flag is set before setIdle, so user activity reported from now on is also turned
        // into idle by setActive.
        this.forceIdle = true;
        setIdle(true);
    }

    public void autoIdle() {
        // Clears the flag and then applies present-user settings at once; setActive still drops to
        // idle when there is no watcher.
        this.forceIdle = false;
        setActive();
    }

    ///////////////////////////////////////////////////////////////////////////
    // MODE SPECIFIC PROPERTIES
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final long calculateNextBackupTimestamp(Long backupSetId, boolean hostedDestination) {

        // A REALTIME license schedules the set's next backup backupFrequency after now; for
        // example, a 15-minute frequency gives now plus 15 minutes. Without it, an always-run
        // window gives now plus one day, and any other window gives the next occurrence of the
        // window's start time.
        final long now = System.currentTimeMillis();
        long next;

        final ILicense lic = getLicense();
        final ServiceConfig config = getApp().getConfig();

        if (lic.isAuthorized(Backup.REALTIME)) {
            final long changedFileDelay = config.serviceBackup.backup.backupSets.get(backupSetId).retentionPolicy.backupFrequency
                    .getValue();
            next = now + changedFileDelay;
            log.info(
                    "getNextBackupTimestamp(): REAL-TIME; RULE: 'next = now + changedFileDelay'; next={}, changedFileDelay={}, now={}",
                    new Date(next), changedFileDelay, new Date(now));
        } else {
            final RunWindow runWindow = config.serviceBackup.backup.backupSets.get(backupSetId).backupRunWindow.getValue();
            if (runWindow.isAlwaysRun()) {
                next = now + Time.DAY;
                log.info("getNextBackupTimestamp(): FREE; RUN ALWAYS; RULE: 'next = now + Time.DAY'; next={}, now={}",
                        new Date(next), new Date(now));
            } else {
                final String startTimeOfDay = runWindow.getStartTimeOfDay();
                next = getFutureDate(startTimeOfDay, now);
                log
                        .info(
                                "getNextBackupTimestamp(): FREE; SCHEDULE; RULE: 'next = getFutureDate(startTimeOfDay, now)'; next={}, now={}, startTimeOfDay={}, runWindow={}",
                                new Date(next), new Date(now), startTimeOfDay, runWindow);
            }
        }
        return next;
    }

    /**
     * If the start time cannot be parsed, the warning is logged and the time plus one day is
     * returned instead of failing.
     */
    private long getFutureDate(String startTimeOfDay, long time) {
        try {
            final Date nextStartDate = Time.getFutureDate(startTimeOfDay, new Date(time));
            return nextStartDate.getTime();
        } catch (ParseException e) {
            final DebugException d = new DebugException("Exception getting future date! startTimeOfDay={}, {}",
                    startTimeOfDay, e, e);
            log.warn(d.getMessage(), d);
            return time + Time.DAY;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // utilities
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void log() {
        // Logs the base state and then the schedule's state.
        super.log();
        this.schedule.log();
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(super.toString());
        buffer.append(" ]");
        return buffer.toString();
    }

    private void updateSchedule(boolean immediately) {
        // With no inbound run window in config, a default RunWindow is applied instead.
        RunWindow runWindow = this.app.getConfig().serviceBackup.inboundRunWindow.getValue();
        if (runWindow == null) {
            runWindow = new RunWindow();
        }
        this.schedule.setRunWindow(runWindow, immediately);
    }

    /**
     * Get the set of related source identities from the model. If includeSource is false then just
     * return the "other" source identities, but if true then include the source matching the
     * specified sourceId.
     * @param sourceId
     * @param includeSource
     * @return
     */
    @Override
    protected Collection<IBackupIdentity> getRelatedSourceIdentities(long sourceId, boolean includeSource) {
        // Collects the possible sources that belong to the same user as the given source. When
        // includeSource is false the source's own guid is left out. An unknown source computer
        // only logs a warning and yields an empty list.
        final Collection<IBackupIdentity> otherComputers = new ArrayList<IBackupIdentity>();

        final Computer computer = this.app.getComputer(sourceId);
        if (computer != null) {
            final int userId = computer.getUserId();
            final Collection<IBackupIdentity> allSourceComputers = getPossibleSourceComputers();
            for (IBackupIdentity otherComputer : allSourceComputers) {
                // The cast relies on getPossibleSourceComputers only returning BackupComputer
                // instances, which it does.
                assert (otherComputer instanceof BackupComputer);
                final BackupComputer backupComputer = (BackupComputer) otherComputer;
                if (includeSource == false && (computer.getGuid() == otherComputer.getGuid())) {
                    // no need to add this 'other' computer
                } else if (userId == backupComputer.getComputer().getUserId()) {
                    otherComputers.add(otherComputer);
                }
            }
        } else {
            log.warn("Computer not found or no enc user id for sourceId={}", sourceId);
        }
        return otherComputers;
    }

    /**
     * This handles the change of Social Network Model to update computers and backuptargets
     * @param model
     */
    @Override
    public void modelChanged(Model model) {
        // Nothing is done until the base class is set up, since the entities being updated do not
        // exist before that. A restore queue change only triggers queueRestore.
        log.trace("modelChanged() called");
        if (!super.isSetUp()) {
            log.debug("BackupController is NOT setup...returning");
            return;
        }
        if (model instanceof SocialNetworkModel) {
            log.debug(model.getClass().getSimpleName() + " has changed, updating backup entities.");
            final SocialNetworkModel sm = (SocialNetworkModel) model;
            final Collection<User> users = sm.getUsers();
            final Collection<Computer> computers = sm.getComputers();
            // The order matters: entities are created and flagged first, stale ones deleted next,
            // then manifest paths and capacities updated. Only after that are hosted quotas
            // applied and the selector woken, so it sees the final set of entities.
            toggleBackupComputers(computers);
            deleteBackupComputers(sm);
            updateBackupComputers(users, computers);
            updateCapacityResults(sm.getCapacityResults());
            wakeupSelector(WakeupCode.ModelChanged);
            this.app.getUI().sendAppStateToTray();
        } else if (model instanceof RestoreJobQueue) {
            log.debug(model.getClass().getSimpleName() + " has changed.");
            queueRestore();
        }
    }

    /*
     * This method takes care of cancelling restores that have been removed from the queue as well as scheduling restores if the queue is set up that way.
     */
    @SuppressWarnings("unchecked")
    public synchronized void queueRestore() {
        // Runs in three phases under the controller's lock. Restores already assigned to targets
        // and sources are stopped or canceled, then queued jobs are handed to idle entities, and
        // then jobs whose source or target no longer exists are removed. Nothing happens before
        // the controller has started.
        log.trace(getClass().getName(), "queueRestore");
        if (!isStarted()) {
            log.trace("queueRestore() do nothing, not started");
            log.trace(getClass().getName(), "queueRestore");
            return;
        }
        final RestoreJobQueue queue = this.app.getModel().getRestoreQueue();
        StringBuilder logBuffer = new StringBuilder();
        // The requested job, if any, wins over other jobs on the same target or source, as long as
        // it is itself available.
        final RestoreJob requestedJob = queue.getRequested();
        final List<BackupClient> targets = getBackupClients();
        for (BackupClient target : targets) {
            final RestoreJob targetJob = target.getRestoreJob();
            if (targetJob == null) {
                continue;
            }
            // A job that is still queued and not canceled is stopped, not canceled, when another
            // available requested job uses the same target or when it is no longer available
            // itself. A job removed from the queue or already canceled is stopped with true,
            // logged as a cancel.
            if (!targetJob.isCanceled() && queue.get(targetJob.getRestoreId()) != null) {
                if (requestedJob != null
                        && requestedJob.isAvailable(null)
                        && targetJob.getRestoreId() != requestedJob.getRestoreId()
                        && targetJob.getTargetId() == requestedJob.getTargetId()) {
                    // Current job is not requested, so stop it for request
                    target.stopRestore(false);
                    getMessageQueueRestoreLogSkip(logBuffer, targetJob, "STOP", "user requested another restore");
                } else if (!targetJob.isAvailable(null)) {
                    // Current job is no longer available, so stop it
                    target.stopRestore(false);
                    getMessageQueueRestoreLogSkip(logBuffer, targetJob, "STOP", "no longer available");
                }
                // else current job is available and can remain queued
            } else {
                target.stopRestore(true);
                getMessageQueueRestoreLogSkip(logBuffer, targetJob, "CANCEL", "user canceled");
            }
        }
        final List<BackupServer> sources = getBackupServers();
        // Mirrors the target pass for local restores, but compares source ids. A cancel here also
        // marks the job itself canceled before stopping it.
        for (BackupServer source : sources) {
            final RestoreJob job = source.getRestoreJob();
            if (job == null) {
                continue;
            }
            if (!job.isCanceled() && queue.get(job.getRestoreId()) != null) {
                if (requestedJob != null
                        && requestedJob.isAvailable(null)
                        && job.getRestoreId() != requestedJob.getRestoreId()
                        && job.getSourceId() == requestedJob.getSourceId()) {
                    source.stopLocalRestore(true);
                    getMessageQueueRestoreLogSkip(logBuffer, job, "STOP", "user requested another restore");
                } else if (!job.isAvailable(null)) {
                    source.stopLocalRestore(true);
                    getMessageQueueRestoreLogSkip(logBuffer, job, "STOP", "no longer available");
                }
                // else current job is available and remains queued
            } else {
                job.setCanceled(true);
                source.stopLocalRestore(true);
                getMessageQueueRestoreLogSkip(logBuffer, job, "CANCEL", "user canceled");
            }
        }
        if (log.isTraceEnabled() && logBuffer.length() > 0) {
            log.trace("Cancel Restores:\nCancel Restores:\n" + logBuffer);
        }

        // [begin] Queue restores from the queue if possible
        boolean wakeupBackupSelector = false;
        logBuffer = new StringBuilder();
        // Jobs whose source or target is unknown are collected for cleanup
        final List<RestoreJob> jobs = queue.list();
        final List<RestoreJob> cleanupJobs = new ArrayList<RestoreJob>();
        for (RestoreJob job : jobs) {
            // A job whose target is this computer is a local restore from the archive of the
            // source it names; any other job is a remote restore through the backup client for its
            // target.
            if (job.getTargetId() == this.app.getMyGuid()) {
                final long sourceId = job.getSourceId();
                final BackupServer source = getBackupServer(sourceId);
                // An unknown source cannot be recovered, so the job is collected for removal after
                // the loop.
                if (source == null) {
                    cleanupJobs.add(job);
                    getMessageQueueRestoreLogSkip(logBuffer, job, "REMOVE", "unknown source");
                } else if (!job.isAvailable(logBuffer)) {
                    // Skip unavailable restore job
                } else if (requestedJob != null
                        && requestedJob.isAvailable(null)
                        && job.getRestoreId() != requestedJob.getRestoreId()
                        && job.getSourceId() == requestedJob.getSourceId()) {
                    // Current job is requested so this job can't proceed
                    getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "let requested win");
                } else {
                    // A source runs one local restore at a time, so a second job for it waits for
                    // a later pass.
                    if (source.isRestoreJob()) {
                        if (source.getRestoreJob().equals(job)) {
                            getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "already queued");
                        } else {
                            getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "source already has a job");
                        }
                    } else {
                        // Archive is available, add it for this Restore Job
                        getMessageQueueRestoreLogSkip(logBuffer, job, "QUEUED", "available");
                        try {
                            // [begin] If no private key associated with job, determine from model, using password as secure key
                            if (!job.hasDataKey()) {
                                // Derives the key for the job's user from the job's data password.
                                // Both a wrong password and a missing secure key end up in the
                                // catch below, so the job stays queued without starting.
                                final DataKey dataKey = getDataKey(job.getUserId(), job.getDataPassword());
                                if (dataKey != null) {
                                    log.info("LEGACY SUPPORT: Setting private key for local restore job=" + job);
                                    job.setDataKey(dataKey);
                                } else {
                                    throw new DebugRuntimeException("incorrect password.");
                                }
                            }
                            // [end] If no private key associated with job, determine from model, using password as secure key
                            source.startLocalRestore(job);
                        } catch (Throwable e) {
                            log.warn("Unable to queue restore job, " + e.getMessage(), e);
                        }
                    }
                }
            } else {
                // Remote restore job
                BackupClient target = getBackupClient(job.getTargetId());
                if (target == null) {
                    cleanupJobs.add(job);
                    getMessageQueueRestoreLogSkip(logBuffer, job, "REMOVE", "unknown target");
                } else if (!job.isAvailable(logBuffer)) {
                    // Restore Job is not available so don't wake up the BackupSelector
                } else if (requestedJob != null
                        && requestedJob.isAvailable(null)
                        && job.getRestoreId() != requestedJob.getRestoreId()
                        && job.getTargetId() == requestedJob.getTargetId()) {
                    // If there is a Requested Restore Job, it wins over any others
                    getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "let requested win");
                } else {
                    if (target.hasRestoreJob()) {
                        if (target.getRestoreJob().equals(job)) {
                            getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "already queued");
                        } else {
                            getMessageQueueRestoreLogSkip(logBuffer, job, "SKIP", "target already has a job");
                        }
                    } else {
                        // Otherwise available job is queued for its target
                        if (job instanceof PushRestoreJob) {
                            // A push restore must carry its own data key, decrypted with the
                            // transport private key. When that fails, the job is skipped by
                            // continue and stays queued for a later pass.
                            if (!job.hasDataKey()) {
                                DataKey dataKey = getDataKeyFromPushRestoreJob((PushRestoreJob) job);
                                if (dataKey != null) {
                                    job.setDataKey(dataKey);
                                }
                            }
                            if (!job.hasDataKey()) {
                                // A push restore job must carry its data key
                                log.warn("Failed to get data key for push restore job! " + job);
                                continue;
                            }
                        }
                        // Any other job without a key gets this computer's own data key, if one is
                        // set.
                        if (!job.hasDataKey()) {
                            // Otherwise set private key for restore job
                            log.info("LEGACY SUPPORT: Setting private key for remote restore job=" + job);
                            final DataKey dataKey = getDataKey();
                            if (dataKey != null) {
                                job.setDataKey(dataKey);
                            }
                        }
                        getMessageQueueRestoreLogSkip(logBuffer, job, "QUEUED", "available");
                        // Assigning the job only queues it on the target; the selector is woken
                        // once after the loop so it can start every newly queued job.
                        target.setRestoreJob(job);
                        wakeupBackupSelector = true;
                    }
                }
            }
        }
        if (log.isTraceEnabled() && logBuffer.length() > 0) {
            log.trace("Queue Restores:\nQueue Restores:\n" + logBuffer);
        }
        if (wakeupBackupSelector) {
            wakeupSelector(WakeupCode.QueueRestore);
        }
        // [end] Queue restores from the queue if possible

        boolean changed = false;
        // Removal happens after the loop so the list being iterated is not changed while it is
        // walked, and the model is saved only if at least one job was actually removed.
        for (RestoreJob job : cleanupJobs) {
            final RestoreJob removedJob = queue.remove(job.getRestoreId());
            changed |= (removedJob != null);
        }
        if (changed) {
            this.app.getModel().save();
        }
        log.trace(getClass().getName(), "queueRestore");
    }

    private void getMessageQueueRestoreLogSkip(StringBuilder logBuilder, RestoreJob job, String action, String why) {
        // The arguments are passed in the order action, reason, target, restore id, so {3} is the
        // restore id and {2} the target. The "#" pattern prints numbers without grouping; for
        // example "    QUEUED (available) - job=12, target=34".
        final String msg = MessageFormat.format("    {0} ({1}) - job={3,number,#}, target={2,number,#}\n", action, why,
                job.getTargetId(), job.getRestoreId());
        logBuilder.append(msg);
    }

    /**
     * Verifies that PushRestore was received by looking for SecureKey, then decrypting and
     * returning it.
     * @param pushRestoreJob
     * @return
     */
    public DataKey getDataKeyFromPushRestoreJob(PushRestoreJob pushRestoreJob) {
        // Returns null, never throwing, when this service has no transport key pair or decryption
        // fails. Callers treat null as "no key".
        final KeyPair transportKeyPair = this.app.getIdentityInfo().getTransportKeyPair();
        if (transportKeyPair == null) {
            log.warn("Push restore requires a transport key pair! " + pushRestoreJob);
            return null;
        }
        try {
            final DataKey dataKey = PushRestoreCryptoUtils.decryptDataKey(transportKeyPair.getPrivate(), pushRestoreJob
                    .getSecureKey());
            return dataKey;
        } catch (Exception e) {
            log.warn("Exception extracting data key from push restore! " + pushRestoreJob + ", " + e, e);
            return null;
        }
    }

    /**
     * Delete all computers that are not offered to you, or that you don't offer to someone else.
     * @param sm
     */
    private void deleteBackupComputers(SocialNetworkModel sm) {
        // For a source entity flagged as a child, the computer of interest is its target id; for
        // every other entity it is the remote id. An entity is deleted when that computer has gone
        // from the model or no longer qualifies as a source or target.
        final List<BackupEntity> backupEntities = getBackupEntities();
        for (BackupEntity backupEntity : backupEntities) {
            // if backupEntity target is a child then the computer that we care about is the source
            long guid = ((backupEntity.isChild()) && ((backupEntity instanceof BackupServer))) ? backupEntity.getTargetId()
                    : backupEntity.getRemoteId();
            final Computer c = sm.getComputer(guid);
            if (backupEntity instanceof BackupServer) {
                if (c == null || !isPossibleBackupSource(c)) {
                    log.debug("Deleting non-offered BackupSource! " + backupEntity);
                    deleteBackupServer((BackupServer) backupEntity);
                }
            } else {
                if (c == null || !isAvailableTarget(c)) {
                    log.debug("Deleting unavailable BackupTarget! " + backupEntity);
                    deleteBackupClient((BackupClient) backupEntity);
                }
            }
        }
    }

    /**
     * Normally the computer backs up to this one, giving BackupId(c, self). A child that is an
     * available target reverses the pair. For example, with c = 42 and self = 7 this gives
     * BackupId(42, 7), or BackupId(7, 42) for such a child.
     */
    private BackupId getBackupIdForSourceComputer(Computer c) {
        long sourceGuid = c.getGuid();
        long targetGuid = getSelf().getGuid();
        if (c.isChild() && c.isAvailableTarget()) {
            // Computer is a child who is backing up to this system
            sourceGuid = getSelf().getGuid();
            targetGuid = c.getGuid();
        }
        return new BackupId(sourceGuid, targetGuid);
    }

    /**
     * Swap backup usage from each computer's previous guid to the computer itself.
     * @param computers
     */
    public void swapBackupComputers(Collection<Computer> computers) {
        // Only computers that carry a previous guid are candidates, and only when the previous
        // computer is in the same collection does a swap happen.
        final List<Computer> candidates = getSwapCandidates(computers);
        if (candidates != null && candidates.size() > 0) {
            for (Computer candidate : candidates) {
                final Long previousGuid = candidate.getPreviousGuid();
                if (previousGuid != null) {
                    Computer prev = getComputer(computers, previousGuid);
                    if (prev != null) {
                        swapBackupComputer(prev, candidate);
                    }
                }
            }
        }
    }

    private Computer getComputer(Collection<Computer> computers, long guid) {
        for (Computer c : computers) {
            if (c.getGuid() == guid) {
                return c;
            }
        }
        return null;
    }

    /**
     * Swaps only when both computers are available targets, the previous one is no longer a target
     * and the new one is. Both backup clients must exist and only the previous one may be used for
     * backup. The new cache is deleted and the previous one renamed in its place, then the new
     * client is used and rescanned after one second.
     */
    private void swapBackupComputer(Computer previous, Computer c) {
        boolean sendDone = false;
        try {
            if (isAvailableTarget(previous) && isAvailableTarget(c)) {
                if (!previous.isTarget() && c.isTarget()) {
                    final BackupClient prevClient = getBackupClient(previous.getGuid());
                    final BackupClient newClient = getBackupClient(c.getGuid());
                    if (prevClient != null && newClient != null) {
                        if (prevClient.isUsingForBackup() && !newClient.isUsingForBackup()) {
                            log.info("SWAP:: Swapping backup clients. previous=" + previous + ", new=" + c);
                            // Both entities are closed first so neither holds its manifest files
                            // open while they are deleted or renamed.
                            prevClient.closeEntity();
                            newClient.closeEntity();
                            final File prevManifestPath = new File(prevClient.getManifestMgr().getManifestPath());
                            final File newManifestPath = new File(newClient.getManifestMgr().getManifestPath());
                            FileUtility.deleteAll(newManifestPath);
                            boolean renamed = prevManifestPath.renameTo(newManifestPath);
                            if (renamed) {
                                log.info("SWAP:: Renamed cache. prevManifestPath=" + prevManifestPath
                                        + ", newManifestPath=" + newManifestPath);
                            } else {
                                log.warn("SWAP:: Failed to renamed cache! prevManifestPath=" + prevManifestPath
                                        + ", newManifestPath=" + newManifestPath);
                            }
                            // The new client is marked as used even when the rename failed, and
                            // the done message below is still sent.
                            newClient.setUsingForBackup(true, false);
                            sendDone = true;

                            // Rescan the new client after a short delay
                            final RescanEvent rs = new RescanEvent(newClient);
                            rs.setDelayMs(1000);
                            sendEvent(rs);
                            log.info("SWAP:: DONE swapping backup clients. previous=" + previous + ", new=" + c);
                        } else {
                            // Already swapped, just report done
                            sendDone = true;
                        }
                    }
                }
            }
        } finally {
            // The finally block sends the done message when the swap ran, or when it had already
            // happened; an exception thrown after sendDone is set still sends it before
            // propagating.
            if (sendDone) {
                final long sourceGuid = getSelf().getGuid();
                final long targetGuid = c.getGuid();
                final long prevTargetGuid = previous.getGuid();
                log.info("SWAP:: Sending done message to CPC. previous=" + previous + ", new=" + c);
                getApp().getPeer().sendCPCRequest(new CPCUsageSwapDoneMessage(sourceGuid, targetGuid, prevTargetGuid));
            }
        }
    }

    /**
     * @param computers
     * @return the computers that have a previous guid, or null if none
     */
    private List<Computer> getSwapCandidates(Collection<Computer> computers) {
        // Returns null rather than an empty list when no computer has a previous guid;
        // swapBackupComputers checks for both.
        List<Computer> candidates = null;
        for (Computer c : computers) {
            if (c.getPreviousGuid() != null) {
                if (candidates == null) {
                    candidates = new ArrayList<Computer>();
                }
                candidates.add(c);
            }
        }
        return candidates;
    }

    /**
     * Create backup sources and targets for the given computers where missing and update whether
     * they are used for backup.
     * @param computers
     */
    private void toggleBackupComputers(Collection<Computer> computers) {
        // For each computer, a missing source or target entity is created and its used-for-backup
        // flag set from the computer. Alert changes are collected and saved once at the end, and
        // the connector is woken without clearing its startup delay.
        boolean alertGenerated = false;
        final AlertModel alerts = this.app.getModel().getAlerts();
        for (Computer c : computers) {
            if (isPossibleBackupSource(c)) {
                // Computers that are BackupSources
                boolean beingUsed = false;
                final BackupId backupId = getBackupIdForSourceComputer(c);
                final BackupComputer bc = createBackupComputer(c);
                // A failed creation is logged and the computer skipped, so one bad entity does not
                // stop the rest of the walk.
                BackupServer source = getBackupServer(backupId);
                if (source == null) {
                    try {
                        source = createBackupServer(bc);
                    } catch (BackupException e) {
                        log.warn("Unable to create backup source, " + e.getMessage(), e);
                    }
                }
                if (source != null) {
                    // The source's used flag follows the BackupComputer's isSource, and a used
                    // source removes any reassign-identity alert.
                    final boolean using = bc.isSource();
                    source.setUsingForBackup(using, true);
                    beingUsed |= using;
                }
                if (beingUsed) {
                    alertGenerated |= alerts.remove(ReassignIdentityAlert.GUID);
                }
            }
            if (isAvailableTarget(c)) {
                BackupClient target = getBackupClient(c.getGuid());
                if (target == null) {
                    final BackupComputer bc = createBackupComputer(c);
                    try {
                        target = createBackupClient(bc);
                        // A new target that is already used for backup makes the backup sets be
                        // rebuilt so they include it.
                        if (target.isUsingForBackup()) {
                            getBackupSetsManager().updateBackupSets();
                        }
                    } catch (BackupException e) {
                        log.warn("Unable to create backup target, " + e.getMessage(), e);
                    }
                }
                if (target != null) {
                    final boolean using = c.isTarget();
                    target.setUsingForBackup(using, true);
                    if (isTarget(c)) {
                        // Get rid of Alert the first time user selects BackupTarget
                        final boolean firstTime = !this.app.getConfig().helpNovice.is(HelpNovice.INTRO);
                        if (firstTime) {
                            alertGenerated |= alerts.addReplace(new HelpIntroAlert());
                            alertGenerated |= alerts.remove(HelpWelcomeAlert.GUID);
                        }
                    }
                }
            }
        }
        if (alertGenerated) {
            this.app.getModel().save();
            alerts.notifyObservers();
            this.app.getConfig().helpNovice.add(HelpNovice.INTRO);
            getApp().saveConfig();
        }
        wakeupConnector(false);
    }

    /**
     * Update the manifest path and allotted capacity of existing backup sources.
     * @param users
     * @param computers
     */
    private void updateBackupComputers(Collection<User> users, Collection<Computer> computers) {
        // For each user's computers that already have a source entity, the manifest path and
        // allotted capacity are recomputed from config. An IOException on one source is logged and
        // the rest continue.
        for (User user : users) {
            for (Computer computer: computers) {
                if (computer.getUserId() != user.getUserId()) {
                    continue;
                }

                final BackupId backupId = getBackupIdForSourceComputer(computer);
                final BackupServer backupSource = getBackupServer(backupId);
                if (backupSource != null) {
                    try {
                        final BackupComputer bc = createBackupComputer(computer);
                        final String manifestPath = buildManifestPath(bc);
                        backupSource.updateManifestPath(manifestPath);
                        backupSource.setAllottedCapacity(bc.getAllotted(), bc.isAllottedForAllRelated());
                    } catch (IOException e) {
                        log.warn("Exception updating a backup source: " + backupSource + ", e=" + e, e);
                    }
                }
            }
        }
    }

    /**
     * Applies only to hosted targets used for backup. true clears the out-of-space state, and
     * false sets it with the QUOTA_REACHED reason.
     */
    private void updateCapacityResults(Map<Long, Boolean> capacityResults) {
        for (Long destinationGuid : capacityResults.keySet()) {
            final boolean hasCapacity = capacityResults.get(destinationGuid);
            final BackupClient backupClient = getBackupClient(destinationGuid);
            if (backupClient != null && backupClient.isHosted() && backupClient.isUsingForBackup()) {
                if (hasCapacity) {
                    backupClient.setOutOfSpace(null);
                } else {
                    log.info("Hosted destination determined out of space (i.e. quota reached)." + backupClient);
                    final OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.QUOTA_REACHED);
                    backupClient.setOutOfSpace(oos);
                }
            }
        }
    }

    /**
     * Sets up the job that moves a source's manifest to a new location.
     * @param job
     * @param newArchiveLocation
     */
    public void setupMoveManifest(final SourceManifestCopyJob job, String newArchiveLocation) {

        // Each check that fails stops the job at once. In order: the source must exist, the
        // destination must be a readable, writable directory that passes a write test, a child
        // source may not reuse another child's path, and the source manifest must exist. The
        // source's server properties are finally captured in the job.
        log.info(String.format("setupMoveManifest; job=%s, path=%s", job, newArchiveLocation));

        final BackupServer source = getBackupServer(job.getSourceGuid(), job.getTargetGuid());
        if (source == null) {
            log.warn("Unable to move manifest, the source doesn't exist. " + job);
            job.setError(CopyJob.Error.SYSTEM);
            job.stop(true);
            return;
        }
        final String sourcePath = source.getManifestMgr().getManifestPath();
        // The copy task is added before the destination checks, so a job stopped with an error
        // still describes what it would have moved.
        final CopyTask task = new CopyTask(sourcePath, newArchiveLocation, Option.MOVE);
        job.add(task);

        final File file = new File(newArchiveLocation);
        if (!FileUtility.isDirectory(file)) {
            job.setError(CopyJob.Error.DESTINATION_NOT_DIRECTORY);
        } else if (!file.exists()) {
            job.setError(CopyJob.Error.DESTINATION_NOT_FOUND);
        } else if (!file.canRead() || !file.canWrite()) {
            job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
        } else {
            try {
                final WriteAccessTest test = new WriteAccessTest(newArchiveLocation);
                test.performTest();
            } catch (Throwable e) {
                job.setError(CopyJob.Error.DESTINATION_UNAVAILABLE);
            }
        }
        if (job.isError()) {
            job.stop(true);
            return;
        }
        if (source.isChild() && isDrivePathUsed(newArchiveLocation)) {
            log.warn("Unable to move manifest, drive already using location. dst=" + newArchiveLocation);
            job.setError(CopyJob.Error.DRIVE_PATH_ALREADY_USED);
            job.stop(true);
            return;
        }
        final boolean using = source.isUsingForBackup();
        final File manifestFile = new File(sourcePath);
        // A missing manifest is an error only for a source used for backup; an unused source's job
        // is stopped without an error.
        if (!manifestFile.exists()) {
            if(using) {
                job.setError(CopyJob.Error.FILE_NOT_FOUND);
            }
            job.stop(true);
            return;
        }
        try {
            final BackupServerProperties srcProps = source.getManifestMgr().getServerProperties();
            job.setSourceManifestProperties(srcProps);
        } catch (IOException e) {
            if(using) {
                job.setError(CopyJob.Error.FILE_NOT_FOUND);
            }
            job.stop(true);
        }
    }

    private BackupComputer createBackupComputer(Computer c) {
        // This computer's own user gets capacity from the computer's config, without sharing
        // across related computers. Other users' computers get their user's offered bytes, shared
        // across related computers.
        final boolean own = c.getUserId() == this.app.getMyUser().getUserId();
        final User user = this.app.getModel().getSocial().getUser(c.getUserId());
        final ComputerConfig computerConfig = this.app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
        final BackupComputer bc = new BackupComputer(c);
        if (own) {
            bc.setAllotted(computerConfig.allocatedCapacity.getValue(), false);
        } else {
            bc.setAllotted(user.getOfferedBytes(), true);
        }
        final String manifestPath = getManifestPath(c, true);
        bc.setManifestPath(manifestPath);
        return bc;
    }

    /**
     * The manifest path is determined by looking at the computerConfig's manifestPath. If it isn't
     * set then look at the userConfig. If that isn't set then look at the serviceConfig. If that
     * isn't set then ... fail?
     * @param c
     * @param save
     * @return
     */
    private String getManifestPath(Computer c, boolean save) {
        // The manifest path falls back from the computer config, to the user config, to the
        // service default. When it falls back and save is true, the resolved path is written into
        // a source computer's config with manifestPathDefault set to true, which marks it as not
        // chosen for that computer.
        String manifestPath = getManifestPathFromComputerConfig(c);
        if (!LangUtils.hasValue(manifestPath)) {
            manifestPath = getManifestPathFromUserConfig(c);
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = this.app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }
            if (save) {
                if (c != null && c.isSource() && LangUtils.hasValue(manifestPath)) {
                    final ComputerConfig conf = this.app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
                    conf.manifestPath.setValue(manifestPath);
                    // the path was not originally set for this computer's config so update the flag.
                    conf.manifestPathDefault.setValue(true);
                    getApp().saveConfig();
                }
            }
        }
        // if this isn't true then you're in a bad place...
        assert LangUtils.hasValue(manifestPath) : "Unable to determine manifest path for computer; guid=" + c.getGuid()
                + ", userId=" + c.getUserId();
        return manifestPath;
    }

    private String getManifestPathFromComputerConfig(Computer c) {
        if (c != null) {
            final ComputerConfig conf = this.app.getConfig().socialNetwork.computerConfigs.get(c.getGuid());
            if (conf != null) {
                return conf.manifestPath.getValue();
            }
        }
        return null;
    }

    private String getManifestPathFromUserConfig(Computer c) {
        if (c != null) {
            final UserConfig userConf = this.app.getConfig().socialNetwork.userConfigs.get(c.getUserId());
            if (userConf != null) {
                return userConf.manifestPath.getValue();
            }
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////
    // Backup Connection
    ///////////////////////////////////////////////////////////////////

    protected void connectClient(BackupClient backupTarget) {
        // The authority target is not contacted until the CPC login is done. Otherwise a remote
        // peer with a session is needed; the base class connects, and then
        // SourceBackupConnectedMessage2 tells the peer.
        if (backupTarget.isAuthority() && !getApp().getPeer().isCPCLoggedIn()) {
            if (log.isTraceEnabled()) {
                log.trace("Not logged into CPC, skipping connect to backupTarget=" + backupTarget);
            }
            return;
        }

        long sourceGuid = backupTarget.getSourceId();
        long targetGuid = backupTarget.getTargetId();
        long remoteGuid = backupTarget.getRemoteId();
        assert (targetGuid == remoteGuid);
        final PeerController pc = this.app.getPeer();
        final RemotePeer remotePeer = pc.getRemotePeer(remoteGuid);
        if (remotePeer != null) {
            final Session session = remotePeer.getSession();
            if (session != null) {
                connectClient(sourceGuid, targetGuid, session);
                final SocialNetworkModel social = this.app.getModel().getSocial();
                final Computer target = social.getComputer(targetGuid);
                // For a restore server, the announced target becomes its destination guid, or the
                // CPC's guid when it has none; the local connection above still uses the original
                // target guid.
                if (target.isRestoreServer()) {
                    final Long destinationGuid = target.getDestinationGuid();
                    targetGuid = (destinationGuid != null) ? destinationGuid : social.getCPC().getGuid();
                }
                pc.sendMessage(remotePeer, new SourceBackupConnectedMessage2(sourceGuid, targetGuid));
            } else {
                log.warn("RemotePeer's Session is MISSING while connecting backupTarget=" + backupTarget);
            }
        } else {
            log.warn("RemotePeer is MISSING while connecting backupTarget=" + backupTarget);
        }

    }

    protected void connectSource(long sourceGuid, long targetGuid, Session session, RemotePeer remotePeer) {
        // A failed connection closes the peer's session, if there is one. On success the peer is
        // told with TargetBackupConnectedMessage2 before the source is authorized.
        final boolean connected = connectServer(sourceGuid, targetGuid, session);
        if (!connected) {
            log.warn("FAILED to connect remote source, disconnect! sourceGuid=" + sourceGuid);
            if (session != null) {
                session.close();
            }
            return;
        }
        if (remotePeer != null) {
            this.app.getPeer().sendMessage(remotePeer, new TargetBackupConnectedMessage2(sourceGuid, targetGuid));
        }
        authorizeServer(sourceGuid, targetGuid);
        log.info("BACKUP SOURCE CONNECTED! " + getApp().getMyGuid() + " to source " + sourceGuid);
    }

    @Override
    public BackupClient authorizeClient(long sourceGuid, long targetGuid) {
        // Every authorization forces a last-connected message to the authority and sends fresh
        // usage stats from the target.
        final BackupClient backupTarget = super.authorizeClient(sourceGuid, targetGuid);
        log.info("BACKUP TARGET CONNECTED! " + getApp().getMyGuid() + " to target " + targetGuid);
        sendLastConnectedToAuthority(targetGuid, true);
        backupTarget.updateAndSendBackupUsageStats(true, false);
        return backupTarget;
    }

    /**
     * Receives the backup setup messages exchanged between source and target peers.
     */
    public class BackupSetupReceiver {

        /**
         * From a direct peer, the message must name that peer as its target; otherwise it must
         * name that peer as its source. A mismatch, or a peer not in the social model, is ignored
         * with at most a warning.
         */
        public void receiveMessage(SourceBackupConnectedMessage2 msg) {
            final long sourceGuid = msg.getSourceGuid();
            final long targetGuid = msg.getTargetGuid();
            final long remoteGuid = msg.getRemoteGuid();
            final RemotePeer remotePeer = msg.getRemotePeer();

            if (remotePeer.isDirect()) {
                if (targetGuid != remoteGuid) {
                    log.warn("Ignoring invalid SourceBackupConnectedMessage2; remote peer is direct but targetGuid({}) != remoteGuid({})", targetGuid, remoteGuid);
                    return;
                }
            } else {
                if (sourceGuid != remoteGuid) {
                    log.warn("Ignoring invalid SourceBackupConnectedMessage2; sourceGuid({}) != remoteGuid({})", sourceGuid, remoteGuid);
                    return;
                }
            }

            Computer remoteComputer = getComputer(remotePeer);
            if (remoteComputer == null) {
                return;
            }

            connectSource(sourceGuid, targetGuid, remotePeer.getSession(), remotePeer);
        }

        /**
         * When the target named in the message differs from the sending peer, the peer itself
         * becomes the target if it is a CPC that is not an available target, or a restore server.
         * Any other mismatch throws. The connection is authorized only when the peer is an
         * available target.
         */
        public void receiveMessage(TargetBackupConnectedMessage2 msg) {

            final long sourceGuid = msg.getSourceGuid();
            long targetGuid = msg.getTargetGuid();
            final long remoteGuid = msg.getRemoteGuid();
            final RemotePeer remotePeer = msg.getRemotePeer();

            final Computer remoteComputer = getComputer(remotePeer);

            if (targetGuid != remoteGuid && remoteComputer != null) {
                if ((remoteComputer.isCpc()) && (!remoteComputer.isAvailableTarget())) {
                    // CPC has requested backup to authority
                    log.info("Backup connected to authority in non-target mode. authorityGuid=" + remoteGuid
                            + ", targetGuid=" + targetGuid);
                    targetGuid = remoteGuid;
                } else if (remoteComputer.isRestoreServer()) {
                    // Remote peer is actually destination for targetGuid
                    targetGuid = remoteGuid;
                } else {
                    throw new DebugRuntimeException("Invalid target connect! targetGuid=" + targetGuid + ", remoteGuid="
                            + remoteGuid);
                }
            }
            if (remoteComputer != null && isAvailableTarget(remoteComputer)) {
                authorizeClient(sourceGuid, targetGuid);
            } else {
                final String debugMessage = "TargetBackupConnectedMessage: RemotePeer not found or not an available target! - remotePeer="
                        + remotePeer;
                log.warn(debugMessage, new DebugException(debugMessage, msg));
            }
        }

        private Computer getComputer(RemotePeer remotePeer) {
            return BackupController.this.getApp().getModel().getSocial().getComputer(remotePeer.getGuid());
        }
    }

    /**
     * Polls the backup targets and reconnects those that need it, but only through peers that are
     * already connected.
     */
    private class BackupConnectWorker extends AWorker {

        // This will not run until startup delay is done (and configuration is done).
        private boolean startupDelay = true;

        public BackupConnectWorker(String threadName) {
            super(threadName);
        }

        @Override
        protected void doWork() throws Exception {
            // Waits up to 10 seconds on the worker's monitor on the first pass only, since
            // delayForStartup clears the flag afterwards.
            if (this.startupDelay) {
                delayForStartup();
            }
            final BackupController bc = BackupController.this;
            final PeerController pc = bc.getApp().getPeer();
            final List<BackupClient> backupTargets = bc.getBackupClients();
            for (BackupClient target : backupTargets) {
                // A target is reconnected when it has been disconnected for more than 30 seconds
                // since its connect time, or unauthorized for more than 5 minutes. For example, a
                // target disconnected 20 seconds after its connect time waits for a later pass.
                final long lastConnDuration = System.currentTimeMillis() - target.getConnectTime();
                if ((!target.isConnected() && lastConnDuration > 30 * Time.SECOND)
                        || (!target.isAuthorized() && lastConnDuration > 5 * Time.MINUTE)) {
                    if (pc.isConnected(target.getRemoteId())) {
                        bc.connectClient(target);
                    } else if (log.isTraceEnabled()) {
                        log.trace("BackupTarget needs to connect but the peer is not connected! - target=" + target
                                + ", remotePeer=" + pc.getRemotePeer(target.getRemoteId()));
                    }
                }
            }
        }

        @Override
        public void wakeup() {
            wakeup(false);
        }

        /**
         * While the startup delay is pending, a wakeup with false is dropped; true clears the
         * delay and wakes the worker. Both run under the worker's monitor, which delayForStartup
         * and delay also wait on.
         */
        public void wakeup(boolean clearStartupDelay) {
            synchronized (this) {
                if (this.startupDelay) {
                    if (clearStartupDelay) {
                        this.startupDelay = false;
                    } else {
                        return;
                    }
                }
                super.wakeup();
            }
        }

        private void delayForStartup() {
            // The flag is cleared in finally, so the startup delay ends even if the wait is
            // interrupted.
            try {
                synchronized (this) {
                    this.wait(10 * Time.SECOND);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                this.startupDelay = false;
            }
        }

        @Override
        protected void delay() throws InterruptedException {
            // Adds a 5-second wait on the worker's monitor after the base delay; a wakeup can end
            // it early.
            super.delay();
            synchronized (this) {
                this.wait(5 * Time.SECOND);
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            log.warn("Exception connection backup! " + e, e);
            // Returning true keeps the worker polling after an error.
            return true; // continue polling
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Config change listener(s)
    ///////////////////////////////////////////////////////////////////

    public void handleEvent(UserIdleDelayModifiedEvent event) {
        // The new idle delay reaches the watcher only when one exists; otherwise the change has no
        // effect until the next setUp.
        if (this.uaw != null) {
            final long userIdleDelay = this.app.getConfig().userIdleDelay.getValue();
            this.uaw.setIdleDelayInMillis(userIdleDelay);
        }
    }

    public void handleEvent(BackupAlertSettingModifiedEvent event) {
        // All eight alert settings end here, because each one can move the warning or severe
        // threshold.
        resetBackupStatusCheck();
    }

    public void handleEvent(InboundRunWindowModifiedEvent event) {
        // The status check alone would not pick up the new window, so the schedule is checked
        // again right after.
        updateSchedule(false); // take the gradual approach
        getSchedule().performCheck();
    }

    public void handleEvent(NetworkExcludeModifiedEvent event) {
        log.info("Network exclude lists changed, reconnect all peers");
        // Both exclude lists end here, and every peer is reconnected so the new exclusions apply.
        Authorizer.reconnectAll();
    }

    public void handleEvent(BatteryPercentModifiedEvent event) {
        batteryCheck.performCheck();
    }

    @Override
    public void handleEvent(BackupSetPathsChangedEvent event) {
        // After the base class handles the path change, the set's new paths are recorded in the
        // history.
        super.handleEvent(event);
        this.history.updateBackupPaths(getConfig().backupSets.get(event.getBackupSetId()));
    }

    public void handleEvent(ManifestPathModifiedEvent event) {
        // A changed default manifest path is treated like a social model change, so manifest paths
        // of existing sources are recomputed.
        modelChanged(this.app.getModel().getSocial());
    }

    @Override
    public void handleEvent(BackupSetsModifiedEvent event) {
        // A lastModified of 0 or 1 is treated as never set and is replaced with the current time.
        // The backup sets are then rebuilt before the base class handles the event.
        for (BackupSetConfig set : getConfig().backupSets.values()) {
            if (set.backupPaths.lastModified.getValue() <= 1) {
                log
                        .info("BackupSetsModifiedEvent: Initializing backup paths last modified to now for setId="
                                + set.getId() + ". lastModified=" + set.backupPaths.lastModified);
                set.backupPaths.setLastModifiedToNow();
            }
        }
        getBackupSetsManager().updateBackupSets();
        super.handleEvent(event);
    }

    ///////////////////////////////////////////////////////////////////
    // JobQueue.Listener override
    ///////////////////////////////////////////////////////////////////

    @Override
    public void handleEvent(JobStartedEvent event) {
        // Every copy job is reported to the UI when it starts. A manifest copy job also records
        // itself as the current job, marks the source not ready with MANIFEST_MOVED, waits for it
        // to stop, and closes its manifest files. That is why the copy can proceed on closed
        // files.
        final IJob job = event.getJob();
        if (job instanceof CopyJob) {
            final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob((CopyJob) job);
            getApp().getUI().sendMessage(null, jobMsg);
        }
        log.info("STARTED " + job);
        if (job instanceof SourceManifestCopyJob) {
            final SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
            final BackupServer source = getBackupServer(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
            // Without a source, nothing can be paused, so the current job is cleared and the
            // handler returns after logging.
            if (source == null) {
                final DebugException e = new DebugException(
                        "Unable to stop source before moving manifest, the source doesn't exist. sourceGuid="
                                + sourceJob.getSourceGuid(), sourceJob);
                log.warn(e.toString(), e);
                this.currentJob = null;
                return;
            }
            this.currentJob = sourceJob; // capture
            source.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
            waitForEntityToStop(source);
            source.getManifestMgr().closeFiles();
        }
    }

    /**
     * Waits for a BackupEntity to stop running by waiting for events from the BackupSet.
     * @param entity
     */
    private void waitForEntityToStop(BackupEntity entity) {
        // Holds the lock while the entity is backing up or restoring remotely, and ends the wait
        // when it stops, when interrupted, or when a wake finds 30 seconds elapsed. Each wait
        // lasts up to 35 seconds, so a wake just before 30 seconds can let one more wait begin. A
        // timeout only logs a warning and returns.
        if (log.isTraceEnabled()) {
            log.trace("Waiting for BackupEntity to stop running. sourceGuid=" + entity.getIdPair());
        }
        String warn = null;
        try {
            this.entityStoppedLock.lockInterruptibly();
            final Stopwatch sw = new Stopwatch();
            while (entity.isRemoteRestoring() || entity.isBackingUp()) {
                this.entityStoppedCondition.await(35, TimeUnit.SECONDS);
                if (sw.getElapsed() >= 30 * Time.SECOND) {
                    warn = "Unable to wait for BackupEntity to stop, we have already waited "
                            + Time.getElapsedTimeString(sw.getElapsed()) + ". " + entity.getIdPair();
                    break;
                }
            }
        } catch (InterruptedException e) {
            warn = "Unable to wait for BackupSource to stop we were interrupted. " + entity.getIdPair();
        } finally {
            this.entityStoppedLock.unlock();
        }
        if (LangUtils.hasValue(warn)) {
            log.warn(warn);
        }
    }

    @Override
    public void handleEvent(JobUpdateEvent event) {
        // Ignored
    }

    @Override
    public void handleEvent(JobStoppedEvent event) {
        // A job that stopped without finishing is only logged. A finished manifest copy job clears
        // the current job. Without error or cancellation it records the new location for the other
        // computer of the pair and notifies the social model so paths are recomputed. It deletes
        // the old archive only for CONFLICT_OVERWRITE.
        final IJob job = event.getJob();
        if (!job.isDone()) {
            log.info("STOPPED " + job);
            return;
        }
        log.info("COMPLETED " + job);
        if (job instanceof SourceManifestCopyJob) {
            this.currentJob = null;
            final SourceManifestCopyJob sourceJob = (SourceManifestCopyJob) job;
            // Uses the guid of the other computer in the pair, since the computer config to change
            // belongs to it.
            final long guid = sourceJob.getSourceGuid() == this.app.getMyGuid() ? sourceJob.getTargetGuid() : sourceJob
                    .getSourceGuid();
            final BackupServer source = getBackupServer(sourceJob.getSourceGuid(), sourceJob.getTargetGuid());
            try {
                if (!sourceJob.isError() && !sourceJob.isCanceled()) {
                    final ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(guid);
                    final String oldManifestPath = (source != null) ? source.getManifestMgr().getManifestPath() : null;
                    final String oldManifestLocation = (source != null) ? new File(oldManifestPath).getParent() : config.manifestPath
                            .getValue();
                    final String newManifestPath = sourceJob.getDestination();
                    // The old location is the parent of the old manifest path, or the configured
                    // path when the source is gone. For example, an old path /a/b/123 and a
                    // destination /a/b mean nothing changed, so config is left alone.
                    if (!LangUtils.equals(oldManifestLocation, newManifestPath)) {
                        config.manifestPath.setValue(sourceJob.getDestination());
                        config.manifestPathDefault.setValue(false);
                        getApp().saveConfig();
                        getApp().getModel().getSocial().notifyObservers();
                        if (source != null) {
                            final Option option = sourceJob.getOldArchiveRetention();
                            if (Option.CONFLICT_OVERWRITE.equals(option)) {
                                deleteOldBackupArchive(oldManifestPath);
                            } else {
                                log.info("Keep old manifest directory - " + oldManifestPath);
                            }
                        }
                    }
                }
            } finally {
                // Runs in finally, so the MANIFEST_MOVED not-ready state set when the job started
                // is always released once the source exists.
                if (source != null) {
                    source.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
                }
            }
        }

        if (job instanceof CopyJob) {
            final CopyJobResponseMessage jobMsg = new CopyJobResponseMessage();
            jobMsg.setJob((CopyJob) job);
            getApp().getUI().sendMessage(null, jobMsg);
        }
    }

    /**
     * Deletes the whole directory tree; a failure is only logged, not reported to the caller.
     */
    public void deleteOldBackupArchive(String oldManifestPath) {
        log.info("Deleting old manifest directory - " + oldManifestPath);
        final boolean deleted = FileUtility.deleteAll(new File(oldManifestPath));
        if (deleted) {
            log.info("  DELETED - " + oldManifestPath);
        } else {
            log.warn("Unable to delete old manifest directory - " + oldManifestPath);
        }
    }

    /**
     * Point an existing backup source at an archive directory and update the configuration.
     * @param src
     * @param dst
     */
    public void attach(BackupServer src, String dst) {
        // Follows the same stop and close sequence as a manifest move, then points the computer's
        // config at dst without copying anything. The config is saved at once, and the social
        // model notified, before the source is made ready again.
        if (src == null) {
            throw new RuntimeException("Unable to attach archive, no BackupSource.");
        }
        log.info("ATTACH existing backup to an archive. src={}, newDir={}", src.getIdPair(), dst);
        src.backupNotReady(BackupNotReadyCode.MANIFEST_MOVED);
        waitForEntityToStop(src);
        // We need to close the open files before copying them
        src.getManifestMgr().closeFiles();
        // update config and save
        final long guid = src.isChild() ? src.getTargetId() : src.getSourceId();
        final ComputerConfig config = getApp().getConfig().socialNetwork.computerConfigs.get(guid);
        config.manifestPath.setValue(dst);
        config.manifestPathDefault.setValue(false);
        getApp().saveConfigNow();
        getApp().getModel().getSocial().notifyObservers();
        src.backupReady(BackupNotReadyCode.MANIFEST_MOVED);
    }

    private static Long getLastConnectedTime(Session authoritySession, long targetGuid) {
        final String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
        // Returns null when nothing has been recorded for this target in the session yet.
        return (Long) authoritySession.get(key);
    }

    private static void setLastConnectedTime(Session authoritySession, long targetGuid, long lastConnectedTime) {
        final String key = LAST_CONNECTED_KEY_PREFIX + targetGuid;
        authoritySession.put(key, lastConnectedTime);
    }

    public void setSecurityKey(SecurityKeyType securityKeyType, DataKey lDataKey,
            SecureDataKey lSecureDataKey, SecureDataKeyQA sdkQA) {
        // Before setUp the keys are only logged and ignored. The changes are detected against the
        // model before setKeys replaces them: a type change and a new data key checksum are
        // recorded in the history. The base class gets the new key with a flag that is true when
        // the secure key or the type changed.
        if (!isSetUp()) {
            log
                    .info(
                            "BackupController is not setup when setting security keys. securityKeyType={}, dataKey={}, secureDataKey={}, secureDataKeyQA={}",
                            securityKeyType, lDataKey, lSecureDataKey, sdkQA);
            return;
        }

        final ServiceModel svcModel = this.app.getModel();

        final boolean typeChanged = svcModel.getSecurityKeyType() != securityKeyType;
        if (typeChanged) {
            final String oldType = CPText.getString("SecurityKey.Type." + svcModel.getSecurityKeyType().name());
            final String newType = CPText.getString("SecurityKey.Type." + securityKeyType.name());
            HistoryLogger.info("History.securityKeyTypeUpgraded", oldType, newType);
        }

        String keyChangedMsg = "";
        final boolean dataKeyChanged = lDataKey != null && !LangUtils.equals(lDataKey, svcModel.getDataKey());
        if (dataKeyChanged) {
            final String to = lDataKey.getChecksum().asHex();
            // "--" is shown when the model had no data key before.
            final String from = svcModel.getDataKey() != null ? svcModel.getDataKey().getChecksum().asHex() : "--";
            keyChangedMsg = ". PrivateKey changed from " + from + " to " + to;
            HistoryLogger.info("History.securityKeyChanged", from, to);
        }
        final boolean secureDataKeyChanged = (lSecureDataKey != null && !LangUtils.equals(lSecureDataKey, svcModel
                .getSecureDataKey()));
        svcModel.setKeys(securityKeyType, lDataKey, lSecureDataKey, sdkQA);
        log.info("SecurityKeyType is " + securityKeyType + keyChangedMsg);
        svcModel.log();
        if (lDataKey != null) {
            // Keep my computer's checksum in sync with the new data key
            this.app.getMyComputer().setDataKeyChecksum(lDataKey.getChecksum());
        }
        // Notify observers so the backup entities get updated
        this.app.getModel().getSocial().notifyObservers();
        setDataKey(svcModel.getDataKey(), true, (secureDataKeyChanged || typeChanged));
        if ((typeChanged || secureDataKeyChanged) && !dataKeyChanged) {
            // When only the type or secure key changed, the clients are validated again, since the
            // key itself stayed the same.
            validateClients();
        }
        this.app.getUI().sendComputerLicense(false);
        // The UI gets the updated license and all peers are authorized again under the new keys.
        Authorizer.reauthorize();
    }

    /**
     * Succeeds only when the model holds no data key yet and the password decrypts the stored
     * secure key. The decrypted key is then stored with the PrivatePassword type and passed on to
     * the engine. Any other case returns false and leaves the model alone.
     */
    public boolean decryptBackupKey(String password) {
        log.info("SecurityKey decrypt locked key.");
        boolean success = false;
        final ServiceModel svcModel = this.app.getModel();
        final SecureDataKey sdk = svcModel.getSecureDataKey();
        final DataKey dataKey = sdk.getDataKey(password);
        if (!svcModel.dataKeyExists() && dataKey != null) {
            assert (SecurityKeyType.PrivatePassword == svcModel.getSecurityKeyType()) : "Only makes sense to decrypt for private data password security.";
            svcModel.setKeys(SecurityKeyType.PrivatePassword, dataKey, sdk, svcModel.getSecureDataKeyQA());
            log.info("SecurityKey decrypted.");
            svcModel.log();
            success = true;
        }
        if (!success) {
            return false;
        }
        setDataKey(svcModel.getDataKey(), true, false);
        getApp().getUI().sendComputerLicense(false);
        Authorizer.reauthorize();
        return true;
    }

    /**
     * Starts with the computer's checksum and the CustomKey type. An own computer is answered from
     * the model according to its key type. Otherwise the used backup source's archive properties
     * supply the type, checksum and secure key. The finally block fills a missing checksum on
     * every path, including the early returns.
     */
    public SecurityKeyInfo getSecurityKeyInfo(long sourceGuid) throws InvalidSourceGuidException {
        final SecurityKeyInfo info = new SecurityKeyInfo(sourceGuid);

        final ServiceModel svcModel = this.app.getModel();

        final Computer src = this.app.getComputer(sourceGuid);
        if (src == null) {
            // Thrown before the try, so an unknown computer gets no checksum lookup.
            throw new InvalidSourceGuidException("Failed to find computer with sourceGuid={} in social network", sourceGuid);
        }
        try {
            info.setDataKeyChecksum(src.getDataKeyChecksum());
            info.setSecurityKeyType(SecurityKeyType.CustomKey);
            // First try to get from network model if possible
            if (src.isOwn()) {
                final SecurityKeyType type = svcModel.getSecurityKeyType();
                info.setSecurityKeyType(type);
                // With an account password the data key itself is returned if present, and
                // otherwise the secure key from which it can be derived.
                if (SecurityKeyType.AccountPassword == type) {
                    if (svcModel.dataKeyExists()) {
                        // Import account key if present
                        info.setDataKey(svcModel.getDataKey());
                        return info;
                    }
                    // Otherwise provide the secure data key
                    info.setSecureDataKey(svcModel.getSecureDataKey());
                    return info;
                } else if (SecurityKeyType.PrivatePassword == svcModel.getSecurityKeyType()) {
                    info.setIdentityDataKey(svcModel.getDataKey());
                    info.setSecureDataKey(svcModel.getSecureDataKey());
                    return info;
                } else if (SecurityKeyType.CustomKey == svcModel.getSecurityKeyType() && svcModel.dataKeyExists()) {
                    // Import custom key if checksum is match
                    if (src.isSelf()) {
                        info.setDataKey(svcModel.getDataKey());
                        return info;
                    }
                    final MD5Value myChecksum = svcModel.getDataKey().getChecksum();
                    final MD5Value srcChecksum = info.getDataKeyChecksum();
                    if (LangUtils.equals(myChecksum, srcChecksum)) {
                        info.setDataKey(svcModel.getDataKey());
                        return info;
                    }
                }
            }
            // If getting from network model wasn't possible then get from the backup source's archive properties
            final BackupServer bsrc = findBackupSource(sourceGuid);
            if (bsrc != null) {
                try {
                    final BackupServerProperties props = bsrc.getManifestMgr().getServerProperties();
                    final SecurityKeyType type = props.getSecurityKeyType();
                    info.setSecurityKeyType(type);
                    final MD5Value checksum = props.getDataKeyChecksum();
                    info.setDataKeyChecksum(checksum);
                    final SecureDataKey key = props.getSecureDataKey();
                    if (key != null) {
                        info.setSecureDataKey(key);
                    }
                } catch (IOException e) {
                    final String msg = "Unable to get security key type! " + e;
                    log.warn(msg, new DebugException(msg, e));
                }
            }
        } finally {
            if (info.getDataKeyChecksum() == null) {
                // Then try to find the privateKey
                final MD5Value md5 = findPrivateKeyChecksum(sourceGuid);
                info.setDataKeyChecksum(md5);
            }
        }
        return info;
    }

    /**
     * Returns the first source with this guid that is used for backup, or null.
     */
    private BackupServer findBackupSource(long sourceGuid) {
        final List<BackupServer> backupSources = getBackupServers();
        for (BackupServer src : backupSources) {
            if (src.getSourceId() == sourceGuid && src.isUsingForBackup()) {
                return src;
            }
        }
        return null; // none found
    }

    /**
     * The computer's own checksum wins. Otherwise, once set up, used sources are scanned: the
     * first with this source's guid or the same user gives the checksum from its archive
     * properties. Sources with no key type are skipped, and a same-user source with a CustomKey is
     * skipped because it belongs to a different computer.
     */
    public MD5Value findPrivateKeyChecksum(long sourceGuid) {
        final Computer src = this.app.getComputer(sourceGuid);
        if (src == null) {
            return null;
        }
        if (src.getDataKeyChecksum() != null) {
            return src.getDataKeyChecksum();
        }
        if (!isSetUp()) {
            return null;
        }
        final List<BackupServer> sources = getBackupServers();
        for (BackupServer bs : sources) {
            boolean ignoreCustom = false;
            if (bs != null && bs.isUsingForBackup()) {
                if (bs.getSourceId() != sourceGuid) {
                    // Try to find another source with the same user
                    final Computer c = this.app.getComputer(bs.getSourceId());
                    if (c == null || c.getUserId() != src.getUserId()) {
                        continue;
                    }
                    ignoreCustom = true;
                }
                try {
                    final BackupServerProperties props = bs.getManifestMgr().getServerProperties();
                    final SecurityKeyType type = props.getSecurityKeyType();
                    if (type == null) {
                        // SecurityKeyType not set, so we don't know how the key was generated
                        continue;
                    }
                    final boolean custom = type.equals(SecurityKeyType.CustomKey);
                    if (ignoreCustom && custom) {
                        // Ignore source with Custom Key if using a different source with same user
                        continue;
                    }
                    return props.getDataKeyChecksum();
                } catch (IOException e) {
                    // Read errors are logged only when trace logging is on, and the scan
                    // continues.
                    if (log.isTraceEnabled()) {
                        log.warn("Unable to find privateKey checksum for " + sourceGuid + ". " + e.getMessage(), e);
                    }
                }
            }
        }
        return null;
    }

    public DataKey getDataKey(int userId, String dataPassword) {
        // This computer's own user gets the model's data key without a password. For other users,
        // the first of their sources with a secure key is used. If there is none this throws, and
        // a wrong password returns null.
        if (userId == this.app.getMyUser().getUserId()) {
            return this.app.getModel().getDataKey();
        }
        SecureDataKey secureDataKey = null;
        // Find a source of the given user that has a secure data key
        final List<BackupServer> sources = getBackupServers();
        for (BackupServer s : sources) {
            Computer c = this.app.getModel().getSocial().getComputer(s.getSourceId());
            if (c.getUserId() != userId) {
                continue;
            }
            secureDataKey = s.getSecureDataKey();
            if (secureDataKey != null) {
                break;
            }
            // Try next source if one for user didn't have secure key
        }
        if (secureDataKey == null) {
            throw new DebugRuntimeException(
                    "Unable to get secure data key, no secure data key found in any sources for user. userId=" + userId);
        }
        final DataKey privateKey = secureDataKey.getDataKey(dataPassword);
        if (privateKey != null) {
            return privateKey;
        }
        return null;
    }

    /**
     * Searches up the tree looking for an archive properties file, in order to support importing an
     * archive.
     * @param folder The potential manifest path we may have an archive for
     * @return
     */
    public Properties findArchive(String folder) throws InvalidArchiveException {
        return findArchive(new File(folder));
    }

    /**
     * Walks from folder up through its parents to the first directory containing cp.properties. A
     * path that is not a directory, or lacks the file, moves to its parent. A folder with no
     * parent returns null without being examined. The archive must be readable and have a positive
     * guid; its disk usage is added as size before the properties are copied out.
     */
    private Properties findArchive(File folder) throws InvalidArchiveException {
        final File parent = folder.getParentFile();
        if (parent == null) {
            return null;
        }
        if (!FileUtility.isDirectory(folder)) {
            return findArchive(parent); // continue search
        }
        final File archivePropertiesFile = new File(folder + "/" + "cp.properties");
        if (!archivePropertiesFile.exists()) {
            return findArchive(parent); // continue search
        }
        if (!archivePropertiesFile.canRead()) {
            throw new InvalidArchiveException("Invalid archive, canRead()=false. file="
                    + archivePropertiesFile.toString());
        }
        final BackupServerProperties archiveProperties = new BackupServerProperties(archivePropertiesFile);
        final long guid = archiveProperties.getGuid();
        if (guid <= 0) {
            throw new InvalidArchiveException("Invalid archive, guid=" + guid);
        }
        final long size = FileUtility.calcDiskUsage(folder);
        archiveProperties.setSize(size);
        final Properties details = new Properties();
        details.putAll(archiveProperties);
        return details;
    }

    /**
     * @param safePath
     * @return true if a child computer already uses this path as its manifest path
     */
    public boolean isDrivePathUsed(String safePath) {
        // Collects the manifest paths configured for child computers and compares them by
        // java.io.File equality, without resolving the path. A child with no path is only logged,
        // and any error answers false.
        try {
            final Set<File> paths = new HashSet<File>();
            final ComputerConfigSet configs = this.app.getConfig().socialNetwork.computerConfigs;
            final List<Computer> computers = this.app.getModel().getSocial().getComputers();
            for (Computer c : computers) {
                if (c.isChild()) {
                    final ComputerConfig cc = configs.get(c.getGuid());
                    final String manifestPathString = cc.manifestPath.getValue();
                    if (LangUtils.hasValue(manifestPathString)) {
                        final File manifestPath = new File(manifestPathString);
                        paths.add(manifestPath);
                    } else {
                        final DebugException e = new DebugException("NULL manifestPath for ComputerConfig of child computer.");
                        log.warn(e.getMessage() + "\n" + c + "\n" + cc);
                    }
                }
            }
            return paths.contains(new File(safePath));
        } catch (Throwable e) {
            log.warn("Unable to determine if drive path is used. path=" + safePath + ". " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Set the last activity timestamp from system tray app
     * @param lastActivity
     */
    public void setUserActivity(long lastActivity) {
        // Only the tray driver takes activity from the tray; before the watcher exists, or with
        // another driver, the call is only traced.
        if (this.uaw != null && this.uaw.getDriver() instanceof TrayUserActivityDriver) {
            log.trace("UAW Set user activity from tray, " + lastActivity + ".");
            final TrayUserActivityDriver d = (TrayUserActivityDriver) this.uaw.getDriver();
            d.setUserActivity(lastActivity);
        } else if (this.uaw == null) {
            log.trace("UAW Ignore user activity from tray, not started yet.");
        } else {
            log.trace("UAW Ignore user activity from tray. driver=" + this.uaw.getDriver().getClass().getSimpleName());
        }
    }

    /**
     * For this computer as target, the local restore stats of the named source are returned; for
     * any other target, the remote restore stats of that backup client. Without a matching restore
     * job it returns null.
     */
    public RestoreStats getRestoreStats(long targetId, long sourceId) {
        if (targetId == this.app.getMyGuid()) { // local
            BackupServer source = getBackupServer(sourceId);
            if (source != null && source.isRestoreJob()) {
                return source.getLocalRestoreStats();
            }
        } else { // remote
            BackupClient target = getBackupClient(targetId);
            if (target != null && target.hasRestoreJob()) {
                return target.getRemoteRestoreStats();
            }
        }
        return null;
    }

    /**
     * Returns the target computer of the first backing-up client found, or null when no client is
     * backing up.
     */
    public Computer getCurrentBackupTargetComputer() {
        for (BackupClient client : getBackupClients()) {
            if (client.isBackingUp()) {
                return app.getModel().getSocial().getComputer(client.getTargetId());
            }
        }
        return null;
    }
}
