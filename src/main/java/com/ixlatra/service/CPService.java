/*
 * Boots and runs the backup service process. main() checks the JVM temp directory and the locale,
 * builds the single CPService and calls start(), then waits on MAIN_MONITOR until a shutdown path
 * wakes it. start() works in a fixed order: native libraries, config, logging, identity and the
 * persisted model come first, then the peer messaging stack, UI controller and backup layer. Other
 * components call back into this object for config, model, peer and UI access. It also runs the
 * heavy state changes: authorize, deauthorize (wipe and rebuild), license changes, social-network
 * updates and patch handling. Shutdown always goes through exit(), which uses a shutdown hook
 * outside Windows and runs cleanup directly on Windows under a watchdog thread.
 */
package com.ixlatra.service;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IClientBackupApp;
import com.ixlatra.common.ILegacyPeerController;
import com.ixlatra.common.IMigrationService;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.alert.DownloadingPatchAlert;
import com.ixlatra.common.alert.FriendInvitationAcceptedAlert;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.common.application.event.CpsAppEventPublisher;
import com.ixlatra.common.command.CliExecutor;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ConfigUpgradeToolInterface;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.ServicePeerConfig;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.PatchFile;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.common.io.FileCopierWorker;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.net.NetworkBlacklist;
import com.ixlatra.common.perm.C42PermissionPro;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.application.event.PublishToCpcStrategy;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.detect.DetectionService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.migration.IMigrationRestoreService;
import com.ixlatra.service.migration.MigrationRestoreService;
import com.ixlatra.service.migration.MigrationService;
import com.ixlatra.service.migration.MigrationUtils;
import com.ixlatra.service.model.AddPushRestoreComputersCmd;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.DataKeyStorage;
import com.ixlatra.service.model.IDataKeyStorage;
import com.ixlatra.service.model.LocalLicenseModel;
import com.ixlatra.service.model.MergeProviderCmd;
import com.ixlatra.service.model.ProviderSocialNetworkModel;
import com.ixlatra.service.model.ReplaceDeviceModel;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.model.UsingNewStorageNodesCmd;
import com.ixlatra.service.model.VerifyMountInfoCmd;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.service.proxy.ProxyAutoConfigService;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.UIInfoUtility;
import com.ixlatra.service.ui.http.KeystoreManager;
import com.ixlatra.service.upgrade.ConfigUpgradeToolServiceImpl;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.PatchManager;
import com.ixlatra.service.upgrade.UpgradeManager;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClient;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.bandwidth.BandwidthDatarateServiceManager;
import com.renrilin.config.ConfigMap;
import com.renrilin.crypto.ClientStringHasher;
import com.renrilin.crypto.CryptoPermissions;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.detect.IDetectionContextProvider;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.lang.JavaOptionUpdater;
import com.renrilin.lang.NativeLibraryLoader;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;
import com.renrilin.messaging.nio.ProxyCapableMessageProvider;
import com.renrilin.messaging.peer.IPeerLayer;
import com.renrilin.messaging.peer.PeerFactory;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.net.CIDRUtils;
import com.renrilin.net.HostAndPortUtil;
import com.renrilin.net.Network;
import com.renrilin.net.WGet;
import com.renrilin.os.CPNative;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.os.mac.io.IOPolicy;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.os.win.process.WindowsPriorityClassMapper;
import com.renrilin.os.win.registry.NativeRegistryEditor;
import com.renrilin.os.win.registry.RegistryEditor;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.PermissionUtils;
import com.renrilin.plan.IPlanArchiveSpecProvider;
import com.renrilin.plan.InvalidPlanArchiveSpecException;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.plan.planevent.IPlanEventExternalPayloadProcessorCreateFunction;
import com.renrilin.plan.planevent.PlanDestinationEventTodoSetCreateFunction;
import com.renrilin.plan.planevent.PlanEventManager;
import com.renrilin.protos.api.SharedMessageIdMap;
import com.renrilin.security.LoginAttemptMonitor;
import com.renrilin.security.plan.SecurityPlanMessageFactory;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.service.MessageValidator;
import com.renrilin.service.license.ILicenseProvider;
import com.renrilin.service.peer.AuthorityMessenger;
import com.renrilin.service.peer.AuthorizedMessageSender;
import com.renrilin.service.peer.DefaultMessenger;
import com.renrilin.service.peer.StorageAuthorizer;
import com.renrilin.service.plan.ClientPlanEventAdapter;
import com.renrilin.service.plan.IPlanNetworkManager;
import com.renrilin.service.plan.IPlanNetworkMessageHandler;
import com.renrilin.service.plan.Plan;
import com.renrilin.service.plan.PlanEventExternalPayloadProcessorCreateFunction;
import com.renrilin.service.plan.PlanNetworkAgent;
import com.renrilin.service.plan.PlanNetworkManager;
import com.renrilin.service.plan.PlanNetworkMessageFactory;
import com.renrilin.service.plan.PlanNetworkMessenger;
import com.renrilin.service.plan.PlanNetworkModel;
import com.renrilin.service.plan.StorageManager;
import com.renrilin.service.security.ISecurityManager;
import com.renrilin.service.security.PlanEventTodoSetPathFunction;
import com.renrilin.service.security.SecurityPlanAgent;
import com.renrilin.service.settings.AuthoritySettingsProxy;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.service.settings.MessageFactory;
import com.renrilin.service.settings.SettingsAgent;
import com.renrilin.service.settings.SettingsManager;
import com.renrilin.service.settings.SettingsMessageHandler;
import com.renrilin.service.settings.SettingsResolver;
import com.renrilin.service.settings.SettingsStorageModel;
import com.renrilin.service.settings.SettingsUpdater;
import com.renrilin.shareplan.planevent.PlanEventIdGenerator;
import com.renrilin.shareplan.planevent.coordination.ISharePlanTimeProvider;
import com.renrilin.util.SafeAsyncEventBus;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.OsVersion;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.renrilin.xml.XmlTool;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jniwrapper.win32.process.CurrentProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import jtux.UProcess;

import org.apache.logging.log4j.Level;

/**
 * Implements several provider interfaces so that download, license, plan-archive, detection and
 * share-plan time components can all be given this one object. Most of those interface methods
 * only read from the model, the identity info or the config held here.
 */
public class CPService implements IClientBackupApp, DownloadManager.IDownloadHandler, ILicenseProvider,
                                    IPlanArchiveSpecProvider, IDetectionContextProvider, ISharePlanTimeProvider  {

    private static final Logger log = LoggerFactory.getLogger(CPService.class);

    /**
     * Identity object used as a lock and wait/notify target. main() waits on it after start()
     * returns. The non-Windows shutdown hook and the Windows branch of exit() both call notifyAll
     * on it, which lets main() return.
     */
    public static final Object MAIN_MONITOR = new Object[0];

    /**
     * Logging configuration path relative to the working directory. readLoggingConfiguration uses
     * it only when the c42.log.config system property is not set.
     */
    private static final String DEFAULT_LOG_XML_FILENAME = "conf/service.log.xml";

    /**
     * If the imported enterprise security key file holds just this word (trimmed, any case),
     * authorize() creates a fresh DataKey instead of building one from the file's text.
     */
    private static final String GENERATE = "generate";

    /**
     * Registry key path used by configureStartMenu both to write and to delete the tray autostart
     * value: under HKLM for root installs and under HKCU otherwise.
     */
    private static final String WIN_RUN_REGISTRY_KEY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    /**
     * Value name under the Run key. The same name is used for the set and the delete so the two
     * operations stay paired.
     */
    private static final String WIN_RUN_REGISTRY_KEY_NAME = "CrashPlanTray";

    /**
     * Tray executable used when CPVersion is below the threshold checked in
     * getWindowsTrayRunRegistryValue. That value is written unquoted and with no arguments.
     */
    private static final String WIN_TRAY_LEGACY_EXE_PATH = "CrashPlanTray.exe";
    /**
     * Newer tray executable, resolved against the working directory and written quoted, followed
     * by one of the two argument strings below.
     */
    private static final String WIN_TRAY_EXE_PATH = "electron\\CrashPlanDesktop.exe";
    private static final String WIN_TRAY_ARGUMENTS_ROOT = "--menubar --desktop=false";
    /**
     * Differs from the root arguments only by --user.install. It is chosen when the install is not
     * a root install.
     */
    private static final String WIN_TRAY_ARGUMENTS_USER = "--menubar --desktop=false --user.install";

    /**
     * Static handle set only in main(). exit() uses it to write the stop history entry and, on
     * Windows, to run cleanup.
     */
    private static CPService service;

    /**
     * Set by stop() before exiting and cleared at the start of start(). main() reads it after
     * start() returns to decide whether to wait. start() also reads it to bail out if a stop
     * happened during setup.
     */
    private static boolean stopped;

    /**
     * When true, cleanup() closes the model without saving it. It is set by cleaning() or by a
     * dev-environment command line that contains both "clean" and "exit".
     */
    private static boolean cleanAndExit;

    /**
     * Cached on the first getAppBaseName call, from the appBaseName system property or the
     * built-in default. It is static, so every instance shares it.
     */
    private static String appBaseName;

    /**
     * Command-line properties, plus any properties expanded from the CP_ARGS argument. loadConfig
     * and start read optional values such as config, command, version and CP_USER_NAME from here.
     */
    private final PropertiesUtil arguments = new PropertiesUtil(new Properties(), true, false);
    private final long startTimeInMillis = Time.getNowInMillis();
    /**
     * Executor bound to this instance through ServiceCommand. It runs both the "command" start
     * argument and later runCommand() calls.
     */
    private final CliExecutor command = CliExecutor.buildFromClass(this, ServiceCommand.class);
    /**
     * Contents of the custom.properties file loaded in loadConfig. readCustom copies authority and
     * proxy overrides from it, checkLocale installs it as a text override, and the SSO getters
     * read their flags from it.
     */
    private final PropertiesUtil customProps = new PropertiesUtil(new Properties(), false, false);
    /**
     * Routes config change events to the matching handleEvent overloads. It is registered on the
     * locale, systray and proxy config values in loadConfig.
     */
    private final IListener listener = new Listener(this);
    /**
     * Captured in the constructor, before any configured locale is applied. checkLocale can then
     * return to it when the configured locale is cleared.
     */
    private final Locale machineDefaultLocale;

    private BackupController backup;
    private KeystoreManager keystoreManager;
    private UIController ui;
    private PeerController peer;
    private ServiceConfig config;
    private ConfigUpdater configUpdater;

    private String[] startArgs;

    private ServiceModel model;
    private IdentityInfo identityInfo;
    private FileCopierWorker fileCopier;
    private IMigrationService migrationService;
    private IMigrationRestoreService migrationRestoreService;
    private DataKeyStorage dataKeyStorage;
    /**
     * Set only after NativeLibraryLoader succeeds. configureStartMenu does nothing while it is
     * false, because the registry calls need native code.
     */
    private boolean librariesLoaded = false;
    private DownloadManager downloadMgr;
    private ISettingsManager settingsMgr;
    private IPlanNetworkManager planNetworkMgr;
    private ISecurityManager securityMgr;
    /**
     * True from construction until start() ends (its finally block clears it). deauthorize reads
     * it and skips rebuilding the UI and peer layers while start is still in progress.
     */
    private boolean starting = true;
    private CPNative nativeHelper;

    /**
     * One mutable options object, reused by every initPeerControllers call. The ProxyModifiedEvent
     * handler writes the new useProxy flag into this same instance.
     */
    private final MessageProviderOptions messageProviderOptions = new MessageProviderOptions();

    /**
     * Heap size parsed from the config's javaMemoryHeapMax before loadConfigJavaOptions overwrites
     * it. It stays null when the old value is missing or cannot be parsed.
     */
    private Integer maxMemoryHeapSize;
    /**
     * Created lazily by initBandwidthRateModules. cleanup and deauthorize set it back to null
     * after stopping it, so the next call creates a fresh service.
     */
    private BandwidthDatarateServiceManager bandwidthRateService;
    private LoginAttemptMonitor loginMonitor;

    /**
     * Asynchronous bus created early in start(). initMessengers, initPeerControllers and the
     * settings, plan and security managers register with it or publish to it.
     */
    private EventBus eventBus;
    private ScheduledExecutorService scheduledServiceExecutor;
    private MessageReceiptExecutor msgReceiptExecutor;
    private AuthorityMessenger authorityMessenger;
    private AuthorizedMessageSender authorizedMessenger;
    private DefaultMessenger noAuthMessenger;
    private CpsAppEventPublisher appEventPublisher;
    private PlanEventIdGenerator planEventIdGenerator;

    /**
     * Authorizer gets this instance before anything else. The config upgrade tool is marked
     * deferred before ServiceConfig.init, so the heavy post-load upgrade step is left for
     * loadModel to finish (fromXmlPost) once the model exists.
     */
    public CPService() {
        this.machineDefaultLocale = Locale.getDefault();
        Authorizer.setApp(this);
        ConfigUpgradeToolServiceImpl upgradeTool = new ConfigUpgradeToolServiceImpl(this);
        upgradeTool.setDeferred(true);
        ServiceConfig.init(upgradeTool);
        appEventPublisher = new CpsAppEventPublisher(new PublishToCpcStrategy(this));
    }

    /**
     * Marks the service as stopped so main() and start() stop waiting or proceeding, then exits
     * without a thread dump.
     */
    public static void stop() {
        stopped = true;
        CPService.exit(false);
    }

    /**
     * Any exception escaping the setup steps ends in exit(). A bind failure or peer listen failure
     * exits quietly; any other Throwable dumps every thread's stack first.
     */
    public void start(String[] args) {
        stopped = false;
        this.startArgs = args;

        // Caps XML entity expansion at 1000 for parsers created by this JVM (a standard JDK
        // property). It is set before any config XML is read.
        SystemProperties.setProperty("jdk.xml.entityExpansionLimit", "1000");

        // Only outside Windows. There, exit() calls System.exit, which runs this hook: it runs
        // cleanup, pauses 2 seconds, wakes main(), then halt(0) ends the JVM without waiting for
        // other hooks. If the sleep is interrupted, the notify is skipped but the halt still runs.
        if (!SystemProperties.isOs(Os.Windows)) {
            log.info("Adding shutdown hook.");
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        log.debug("ShutdownHook...calling cleanup");
                        cleanup();
                        log.debug("ShutdownHook...sleeping 2 seconds");
                        Thread.sleep(2 * 1000);
                        synchronized (MAIN_MONITOR) {
                            log.debug("ShutdownHook...notify main of shutdown.");
                            MAIN_MONITOR.notifyAll();
                        }
                    } catch (InterruptedException e) {
                    }
                    log.debug("ShutdownHook...calling halt.");
                    Runtime.getRuntime().halt(0);
                }
            });

        }

        try {
            // setup properties
            Properties argProps = AppUtil.getCommandLineProperties(args);
            this.arguments.setFromAnother(argProps);
            String cpargs = this.arguments.getOptional("CP_ARGS");
            if (LangUtils.hasValue(cpargs)) {
                Properties cpArgProps = AppUtil.fromString(cpargs);
                this.arguments.setFromAnother(cpArgProps);
            }

            // initialize executors
            initServiceExecutors();
            createEventBus();

            // dev only: override the version from the arguments
            String version = this.arguments.getOptional("version");
            if (LangUtils.hasValue(version) && SystemProperties.isDevEnv()) {
                CPVersion.setVersion(Long.parseLong(version));
                log.info("VERSION CHANGED to " + CPVersion.asString());
            }

            // now load native libraries
            String libLog = loadNativeLibraries();

            PermissionUtils.init(C42PermissionBackup.Backup.class, C42PermissionBase.Admin.class,
                    C42PermissionBase.None.class, C42PermissionPro.CPD.class, C42PermissionPro.CPS.class,
                    C42PermissionPro.SecurityTools.class);

            // The config updater is created before loadConfig so it exists before the config is
            // loaded. saveConfig() and its variants depend on it.
            this.configUpdater = initConfigUpdater();
            setupCustomForDev();
            // loadConfig initialises CpsFolders. Every folder lookup below (log folder, VSS shadow
            // file, data files) depends on that.
            loadConfig();

            // must load config first then logging configuration
            readLoggingConfiguration();

            // now configure VSS with the shadow file
            if (SystemProperties.isOs(Os.Windows)) {
                VolumeShadowService.getInstance().setFilename(CpsFolders.getVssShadowFile());
            }
            // all logging below here we expect to actually get written to disk!
            log.info("*************************************************************");
            log.info("*************************************************************");
            log.info("STARTED " + getAppBaseName() + "Service - " + this.config.serviceUI.getServiceLocation());
            log.info("CPVERSION = " + CPVersion.asString());

            // Read the identity info, loads value for GUID
            this.identityInfo = new IdentityInfo(this);
            log.info(String.format("CPGUID = %s from %s", this.identityInfo, this.identityInfo.getOrigin()));

            SystemProperties.logEnvironment(Level.INFO);

            log.info("Locale = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
            log.info("OrgType = " + this.config.orgType);
            try {
                List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
                log.info("JavaOptions = " + arguments);
            } catch (Throwable e) {
                log.warn(e);
            }
            log.info("ARGS = " + Arrays.toString(this.startArgs));

            log.info(this.config.servicePeer.authority.getValue().toString());
            log.info(libLog);

            ClassPathHacker.logURLs(Level.INFO);
            writeAppLog(true);
            log.info("*** PROGRAM ARGUMENT PROPERTIES ***");
            this.arguments.dumpProperties(log.getName(), Level.INFO);
            SystemProperties.dumpProperties(log.getName(), Level.INFO);
            XmlTool.log();
            // Windows sets priority boost from config and a NORMAL priority class. Mac sets the
            // configured I/O policy on versions other than OsVersion.MacTiger. Failures in either
            // branch are only logged, and start-up continues.
            if (SystemProperties.isOs(Os.Windows)) {
                try {
                    CurrentProcess cp = new CurrentProcess();
                    boolean windowsPriorityBoost = this.config.windowsPriorityBoost.getValue().booleanValue();
                    cp.setPriorityBoost(windowsPriorityBoost);
                    cp.setPriorityClass(WindowsPriorityClassMapper.getPriorityClass(WindowsPriorityClass.NORMAL));
                } catch (Exception e) {
                    log.warn("Exception setting process priority and boost! " + e, e);
                }
            } else if (SystemProperties.isOs(Os.Macintosh) && !SystemProperties.isOsVersion(OsVersion.MacTiger)) {
                try {
                    MacIOPriority macIOPriority = this.config.macIOPriority.get();
                    IOPolicy.getInstance().setIoPolicy(macIOPriority);
                    MacIOPriority after = IOPolicy.getInstance().getIoPolicy();
                    log.info("IOPriority after setting=" + after);
                } catch (Exception e) {
                    log.warn("Exception setting io policy! " + e, e);
                }
            }

            // The data key storage is initialised before loadModel, because the dev-license branch
            // of loadModel saves a login key into it.
            this.dataKeyStorage = new DataKeyStorage();
            this.dataKeyStorage.init();
            loadModel();

            // Reads a flag from the model, so it must follow loadModel. checkHistoryLogLocale runs
            // before HistoryLogger.init so that a history file written under a different locale is
            // deleted before the logger reopens it.
            checkAndRemoveCryptoRestrictions();
            checkHistoryLogLocale(false);
            HistoryLogger.init();
            String appName = CPText.getAppName();
            HistoryLogger.info(this.getClass().getSimpleName() + ".started", appName, CPVersion.getProductVersion(),
                    this.identityInfo.getGuid() + "");

            // Runs after the model is loaded, because a missing config authority is filled in from
            // the model's CPC computer.
            checkAuthority();

            this.config.log();
            log.info("*************************************************************");
            SystemProperties.logMemory("", Level.INFO);
            logIds();

            // Verify StringHasher
            StringHasher.C42.verifyMethodsExist(log);
            getNativeHelper();

            // Writes the platform variables file only if it is missing. It runs before the
            // command-line branch, so even command-only runs leave it in place.
            writeSystemScript();

            // only continue if not an command line exit
            String commands = this.arguments.getOptional("command");
            // cleanAndExit is set only in dev, and only when the command string contains both
            // "clean" and "exit". Any command string containing "exit" makes start() return here,
            // before file transfer, peers, UI and backup are set up.
            if (null != commands && LangUtils.hasValue(commands)) {
                cleanAndExit = SystemProperties.isDevEnv() && LangUtils.hasValue(commands)
                                && commands.indexOf("exit") > -1 && commands.indexOf("clean") > -1;
                command.runAll(commands);
                if (LangUtils.hasValue(commands) && commands.indexOf("exit") > -1) {
                    log.info("Command-line EXIT, skipping setup and start.");
                    return;
                }
            }

            // Registers the log folder as a file-transfer module before the peer layer that would
            // carry transfers exists.
            initFileTransferService();
            // The copier drains the model's copy queue on its own worker. deauthorize stops it and
            // starts a new one bound to the reloaded model.
            this.fileCopier = new FileCopierWorker(this.model.getCopyQueue());
            this.fileCopier.start();

            // This instance is the download handler. filesDownloaded, downloadFailed and
            // restartDownload are called back when a patch download ends.
            this.downloadMgr = new DownloadManager(this, new File(this.config.servicePeer.upgradePath.getValue()));

            // Builds the MessageProvider and, from it, the peer and backup controllers. The UI and
            // keystore below do not exist yet, and peer.init() and start() come later.
            initPeerControllers();

            this.keystoreManager = new KeystoreManager(this.model);

            // Settles the service and UI ports in config before the UIController is created with
            // the configured service location.
            writeUIInfoFile();

            this.loginMonitor = LoginAttemptMonitor.newUsingSystemProperties();
            this.ui = new UIController(this, this.config.serviceUI.getServiceLocation(), loginMonitor);

            // Start the Proxy Auto Config service once the UI controller exists
            try {
                // The PAC service takes the UI controller, so it must come after the UIController
                // is created. Failure is not fatal, and an existing local PAC config is used.
                ProxyAutoConfigService.start(getConfig(), getNativeHelper(), getUI());
            } catch (Exception ex) {
                log.warn("Failed to start PAC service, will use any existing local pac config", ex);
            }
            // perform upgrades if needed
            checkUpgrade();

            // Initialize BackupRules
            OsPatternList patternList = this.config.serviceBackup.backup.noCompressionPatterns.getValue();
            BackupRuleFactory.initialize(patternList);

            // PatchManager.run returning true means patches must be applied first, so the peer, UI
            // and backup layers are never started. The stopped check catches a stop() that
            // happened during the earlier steps.
            if (PatchManager.run(this, true, false)) {
                log.info("PatchManager indicated that patches must be applied!");
                return;
            } else if (stopped) {
                log.info("CPService has already been stopped!");
                return;
            }

            configureStartMenu(this.config.systrayOnStartup.getValue().booleanValue());

            // Order matters: the peer must be initialised to expose its PeerLayer. The messengers
            // must exist before settings and the plan network use them. The security manager needs
            // the plan network manager and settings manager. peer.start() runs only after every
            // agent is registered.
            this.peer.init();
            initMessengers(getPeer().getPeerLayer(), model.getPeerNetwork());
            initSettings(authorityMessenger, getPeer().getPeerLayer());
            initPlanNetwork(noAuthMessenger, authorizedMessenger, getPeer().getPeerLayer(), model.getPeerNetwork());
            initSecurityManager(getPeer().getPeerLayer()); // must be called after initPlanNetwork()
            this.peer.start();

            // Without authorization the backup layer stays down. changeLicense sets it up later,
            // once authorization succeeds.
            if (this.model.isAuthorized()) {
                this.backup.setUp();
            } else {
                log.info("Not authorized, skip setting up backup layer.");
            }

            // Adds a periodic check that stops the service if the default config file disappears.
            SystemWatcher.addSystemCheck(new FilesRemovedSystemCheck());

            this.initMigrationServices();
            initBandwidthRateModules();
            // Cleared before ui.start() so that a deauthorize triggered from the UI will rebuild
            // the layers. The finally block clears it again for early returns and failures.
            this.starting = false;
            writeAppLog(true);

            // The UI starts last, so requests arriving through it find every controller ready.
            this.ui.start();

            final int uiPort = getUI().getLocation().getPort();
            final int peerPort = getPeerController().getPeerLayer().getLocation().getPort();
            log.info("*************************************************************");
            // The HTTP listener is reported as the UI port plus one. For example, UI port 4243
            // logs HTTP=4244.
            log.info("  READY!   Listening ports are PEER={}, CPD={}, HTTP={}", peerPort, uiPort, (uiPort + 1));
            log.info("*************************************************************");

            // once all the controllers have started up, reauthorize if authenticated but not authorized
            boolean reauthorize = this.getModel().isAuthenticated() && !this.getModel().isAuthorized();
            if (reauthorize) {
                log.info("AUTH:: REAUTH - reauth to get model. NOT AUTHORIZED  but authenticated");
                Authorizer.reauthorize();
            }
        } catch (BindException e) {
            log.error("Cannot bind to {}", this.config.serviceUI.getServiceLocation().getFullAddress(), e);
            exit(false);
        } catch (PeerException e) {
            log.error("Cannot listen on {}", this.config.location, e);
            exit(false);
        } catch (Throwable e) {
            log.error("Error starting up", e);
            exit(true);
        } finally {
            starting = false;
        }
    }

    /**
     * Dev only: copies conf/custom.properties into the new-style custom source dir so that
     * copyCustom, run from loadConfig, picks it up like an installed customization.
     */
    private void setupCustomForDev() throws IOException {
        if (SystemProperties.isDevEnv()) {
            // copy conf/custom.properties into the custom dir
            File originalCustom = new File("conf" + File.separator + Custom.CUSTOM_PROPERTIES);
            if (originalCustom.exists()) {
                File customDir = new File(Custom.SRC_DIR_NEW);
                FileUtility.mkdir(customDir);
                FileUtility.copyFile(originalCustom, new File(customDir, Custom.CUSTOM_PROPERTIES));
            }
        }
    }

    /**
     * The queue is bounded and AbortPolicy is used. Once all max threads are busy and the queue is
     * full, a submit throws RejectedExecutionException instead of blocking. Threads are daemons so
     * they never keep the JVM alive, and the core threads are started at once.
     */
    private void createEventBus() {
        int core = CpsProperty.EventBus.INIT_THREAD_COUNT.getValue();
        int max = CpsProperty.EventBus.MAX_THREAD_COUNT.getValue();
        TimeUnit keepAliveUnits = TimeUnit.SECONDS;
        long keepAlive = CpsProperty.EventBus.KEEP_ALIVE_SECONDS.getValue(keepAliveUnits);
        int queueSize = CpsProperty.EventBus.QUEUE_SIZE.getValue();
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(queueSize);
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        builder.setNameFormat("EventBus %1$d");
        builder.setDaemon(true);
        ThreadPoolExecutor.AbortPolicy abortPolicy = new ThreadPoolExecutor.AbortPolicy();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, max, keepAlive, keepAliveUnits, queue, builder.build(), abortPolicy);
        executor.prestartAllCoreThreads();

        eventBus = new SafeAsyncEventBus(executor);
    }

    /**
     * One scheduled pool, used later by the settings updater for publish retries. One
     * message-receipt pool, wrapped with a validator bound to this service, handles incoming agent
     * messages. The message pool's queue is unbounded, so a ThreadPoolExecutor queues extra tasks
     * rather than adding threads beyond the core count.
     */
    private void initServiceExecutors() {
        int core = CpsProperty.ServiceExecutors.SCHEDULED_INIT_THREAD_COUNT.getValue();
        ThreadFactoryBuilder builder = new ThreadFactoryBuilder();
        builder.setNameFormat("ScheduledSrvc-%1$d");
        builder.setDaemon(true);
        scheduledServiceExecutor = Executors.newScheduledThreadPool(core, builder.build());

        core = CpsProperty.ServiceExecutors.MSG_INIT_THREAD_COUNT.getValue();
        int max = CpsProperty.ServiceExecutors.MSG_MAX_THREAD_COUNT.getValue();
        TimeUnit keepAliveUnits = TimeUnit.SECONDS;
        long keepAlive = CpsProperty.ServiceExecutors.MSG_KEEP_ALIVE_SECONDS.getValue(keepAliveUnits);
        builder = new ThreadFactoryBuilder();
        builder.setNameFormat("MsgRcptExec-%1$d");
        builder.setDaemon(true);
        msgReceiptExecutor = new MessageReceiptExecutor(new ThreadPoolExecutor(core, max, keepAlive, keepAliveUnits,
                new LinkedBlockingQueue<Runnable>(), builder.build()), new MessageValidator(this));
    }

    /**
     * Uses its own single-thread scheduler, separate from the service executors, for delayed
     * config pushes.
     */
    private ConfigUpdater initConfigUpdater() {
        return new ConfigUpdater(this, Executors.newSingleThreadScheduledExecutor());
    }

    /**
     * The messengers are layered: the unauthenticated DefaultMessenger, then
     * AuthorizedMessageSender wrapping it, then AuthorityMessenger wrapping that. On a rebuild
     * after deauthorize, the old authorized sender is unregistered first so that bus events don't
     * reach a stale instance.
     */
    private void initMessengers(IPeerLayer peer, PeerNetwork peerNetwork) {
        if (authorizedMessenger != null) {
            eventBus.unregister(authorizedMessenger);
        }
        noAuthMessenger = new DefaultMessenger(peer, peerNetwork);
        authorizedMessenger = new AuthorizedMessageSender(noAuthMessenger, peer, peerNetwork);
        eventBus.register(authorizedMessenger);
        authorityMessenger = new AuthorityMessenger(authorizedMessenger, peerNetwork);
    }

    // This method should be called after config have been loaded and logging is initialized
    public void checkAndRemoveCryptoRestrictions() {
        try {
            int maxKeyLen256 = 256;
            int keyLen = Cipher.getMaxAllowedKeyLength("AES");
            log.info("AES keyLen={}", ((keyLen >= maxKeyLen256) ? maxKeyLen256 : 128));
        } catch (NoSuchAlgorithmException e) {
        }

        // Comes from the model, so the model must be loaded before this call. A failure while
        // lifting restrictions is only logged.
        boolean removeCryptoRestrictions = getModel().isRemoveCryptoRestrictions();
        if (removeCryptoRestrictions) {
            try {
                log.info("Removing crypto restrictions.");
                CryptoPermissions.removeCryptoRestrictions();
                int maxKeyLen256 = 256;
                int keyLen = Cipher.getMaxAllowedKeyLength("AES");
                log.info("After, AES keyLen={}", ((keyLen >= maxKeyLen256) ? maxKeyLen256 : 128));
            } catch (Exception e) {
                log.warn("Exception removing crypto restrictions.", e);
            }
        }
    }

    /**
     * Public variant: writes through the log writer's default path, with no immediate flag.
     * start() uses the private overload with immediate=true.
     */
    public void writeAppLog() {
        CPServiceAppLogWriter logWriter = new CPServiceAppLogWriter(this);
        logWriter.write();
    }

    private void writeAppLog(boolean immediate) {
        CPServiceAppLogWriter logWriter = new CPServiceAppLogWriter(this);
        logWriter.write(immediate);
    }

    /**
     * @return the arguments the service was started with
     */
    public String[] getStartArgs() {
        return startArgs;
    }

    /**
     * Returns true when in the process of starting the service.
     */
    public boolean isStarting() {
        return this.starting;
    }

    /**
     * Registers the log folder as a file-transfer module named client-logs, at INFO level. A
     * missing folder only produces a warning.
     */
    private void initFileTransferService() {
        FileTransferService.init(1, 2);
        try {
            String moduleName = "client-logs";
            String logDirectory = CpsFolders.getLogFolder();
            FileTransferService.getInstance().addModule(moduleName, new File(logDirectory));
            FileTransferService.getInstance().setModuleLogLevel(moduleName, Level.INFO);
        } catch (FileNotFoundException e) {
            DebugException d = new DebugException("Exception adding 'client-logs' module! " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    /**
     * Called again by deauthorize, so each call replaces the peer and backup controllers with new
     * ones built on a fresh MessageProvider. The transport RSA key pair is 2048-bit, generated
     * only when identity has none, and stored back into identity for reuse.
     */
    private void initPeerControllers() {
        SharedMessageIdMap.init();

        KeyPair transportKeyPair = this.identityInfo.getTransportKeyPair();
        if (transportKeyPair == null) {
            log.info("Generating new transport RSA key pair");
            transportKeyPair = RSAKeyUtility.generateKeyPair(2048);
            this.identityInfo.setTransportKeyPair(transportKeyPair);
        }

        MessageProviderOptions options = this.messageProviderOptions;
        options.name = "Peer";
        options.numWorkers = this.config.servicePeer.inboundWorkers.getValue().intValue();
        options.numSecurityProviderWorkers = this.config.servicePeer.securityProviderWorkers.getValue().intValue();
        options.symmetricAlgorithm = SymmetricAlgorithm.fromId(this.config.servicePeer.securityProviderCipherId.getValue().byteValue());
        options.socketSendBufferSize = this.config.servicePeer.socketSendBufferSize.getValue().intValue();
        options.socketReceiveBufferSize = this.config.servicePeer.socketReceiveBufferSize.getValue().intValue();
        options.siteLocalTrafficClass = this.config.serviceBackup.lanTcpTrafficClass.getValue().intValue();
        options.trafficClass = this.config.serviceBackup.wanTcpTrafficClass.getValue().intValue();
        options.tcpNoDelay = this.config.serviceBackup.tcpNoDelay.getValue().booleanValue();
        options.securityEnabled = true;
        options.securityProviderPK = true;
        options.numSecurityProviderWorkers = this.config.servicePeer.securityProviderWorkers.getValue().intValue();
        options.keyPair = transportKeyPair;
        // Reads the same config cipher id as the assignment above, so both assignments yield the
        // same algorithm. This later one is what the provider receives.
        final int cipherId = this.config.servicePeer.securityProviderCipherId.getValue().intValue();
        options.symmetricAlgorithm = SymmetricAlgorithm.fromId((byte) cipherId);

        // watch for network interface changes since LAN and WAN are treated differently
        options.watchNetworkInterfaces = true;
        options.inboundMessageBufferSize = config.servicePeer.inboundMessageBufferSize.getValue().intValue();
        options.outboundMessageBufferSize = config.servicePeer.outboundMessageBufferSize.getValue().intValue();
        options.siteLocalInboundMessageBufferSize = config.servicePeer.siteLocalInboundMessageBufferSize.getValue().intValue();
        options.siteLocalOutboundMessageBufferSize = config.servicePeer.siteLocalOutboundMessageBufferSize.getValue().intValue();
        options.maxMessageSize = config.servicePeer.maxMessageSize.getValue().intValue();

        // proxy support
        options.useProxy = config.servicePeer.useProxy.getValue().booleanValue();
        // The provider uses the local PAC file written by ProxyAutoConfigService when proxying is
        // enabled. deauthorize deletes that file and restarts the PAC service.
        options.localPACFile = CpsFolders.getPACFile();

        log.info("Creating MessageProvider with options={}", options);
        if (!options.securityEnabled) {
            log.info("Disabling MessageProvider's Security Provider!");
        }

        final MessageProvider provider = new ProxyCapableMessageProvider(options);

        provider.logSocketDefaults();

        this.peer = new PeerController(this, provider);
        // The peer controller receives bus events only while registered. cleanup and deauthorize
        // unregister it before stopping it or deauthorizing it.
        eventBus.register(peer);

        this.backup = new BackupController(this, provider);
    }

    private void initMigrationServices() {
        // Migration
        this.migrationService = new MigrationService(this);
        this.migrationRestoreService = new MigrationRestoreService(this);
    }

    /**
     * Written only when missing, as one SET line per variable using the platform line separator.
     * For a base name "Foo" under an enterprise org it yields APP_BASE_NAME=Foo,
     * APP_BASE_NAME_LOWER=foo, APP_DIR=<canonical cwd>, PRO_CLIENT=true, PRODUCT_CLASS=<org type>
     * and OEM=true. OEM is set whenever the base name differs from the built-in default. Any
     * failure is only logged.
     */
    private void writeSystemScript() {
        File varsFile = CpsFolders.getSystemVarsFile();
        String filename = varsFile.getAbsolutePath();
        if (!varsFile.exists()) {
            try {
                log.info("Missing vars file; " + filename);
                final String newline = System.getProperty("line.separator");
                final boolean oem = !getAppBaseName().equals("CrashPlan");
                StringBuilder script = new StringBuilder();
                script.append("SET APP_BASE_NAME=" + getAppBaseName()).append(newline);
                script.append("SET APP_BASE_NAME_LOWER=" + getAppBaseName().toLowerCase()).append(newline);
                script.append("SET APP_DIR=" + new File(".").getCanonicalPath()).append(newline);

                final boolean proClient = this.config.orgType.isEnterprise();
                if (proClient) {
                    script.append("SET PRO_CLIENT=true").append(newline);
                }

                script.append("SET PRODUCT_CLASS=" + this.config.orgType.getValue()).append(newline);

                if (oem) {
                    script.append("SET OEM=true").append(newline);
                }
                FileUtility.writeBytes(filename, script.toString().getBytes());
                log.info("Written vars file; " + filename);
            } catch (Throwable e) {
                log.warn("Unable to write vars file, " + filename + ". " + e.getMessage(), e);
            }
        }
    }

    public FileCopierWorker getFileCopier() {
        return this.fileCopier;
    }

    /**
     * Failures anywhere in this method are logged and swallowed, so start() continues with
     * whatever config state was reached. The dev block gives each config file its own data folder.
     * For example, config "conf/alpha.xml" with common data folder "/tmp/data" becomes
     * "/tmp/data/alpha" (made absolute). A folder already ending in "alpha" is left unchanged.
     */
    private void loadConfig() throws Exception {
        log.info("loadConfig", "BEGIN Loading Configuration");
        try {
            File configXmlFile = arguments.getOptionalFile("config");
            String configName = null;
            if (SystemProperties.isDevEnv() && configXmlFile != null) {
                String appDataPath = SystemProperties.getOptional("c42.app.commonDataFolder");
                if (LangUtils.hasValue(appDataPath)) {
                    configName = configXmlFile.getName();
                    int index = configName.indexOf(".xml");
                    if (index > 0) {
                        configName = configName.substring(0, index);
                    }
                    if (!appDataPath.endsWith(configName)) {
                        appDataPath += "/" + configName;
                        String absoluteAppDataPath = new File(appDataPath).getAbsolutePath();
                        SystemProperties.setProperty("c42.app.commonDataFolder", absoluteAppDataPath);
                    }
                }
            }

            // CpsFolders must be initialised from the new config before copyCustom, because every
            // customization destination comes from CpsFolders.getCustomParent.
            this.config = new ServiceConfig(configXmlFile, getAppBaseName());
            CpsFolders.init(this.config);
            copyCustom();
            // Create the empty marker file after copying to keep from wiping copied values
            new File(CpsFolders.getCustomParent(appBaseName), Custom.MARK).createNewFile();
            CpsFoldersDeprecated.moveConfigFiles(configXmlFile, this.config);

            // These listeners route locale, systray-at-startup and proxy changes to the
            // handleEvent overloads of this class.
            this.config.serviceUI.locale.addListener(this.listener, ServiceUIConfig.Events.LocaleModifiedEvent.class);
            this.config.systrayOnStartup.addListener(this.listener,
                    ServiceConfig.Events.SystrayOnStartupModifiedEvent.class);
            this.config.servicePeer.useProxy.addListener(this.listener, ServicePeerConfig.Events.ProxyModifiedEvent.class);
            this.config.load(getAppBaseName(), CPVersion.getVersion());

            // check OrgType and shutdown if not supported
            try {
                // An org type string that does not name an OrgType constant cannot be handled at
                // all, so the service stops instead of continuing with a bad value.
                OrgType.valueOf(this.config.orgType.getValue());
            } catch (Throwable t) {
                log.error("SYSTEM ERROR: SHUTDOWN!!! Unable to read OrgType from config! orgType={}",
                        this.config.orgType.getValue(), t);
                stop();
            }

            CPText.setOrgType(this.config.orgType.get()); // re-init CPText with new OrgType

            boolean configChanged = false;
            AuthorityLocation authority = getConfig().servicePeer.authority.getValue();
            // Only a null authority is replaced with a default. An authority whose address is
            // empty is kept, and the hideAddress step below clears its hide flag.
            if (authority == null || !LangUtils.hasValue(authority.getAddress())) {
                if (authority == null) {
                    authority = new AuthorityLocation();
                    this.config.servicePeer.authority.setValue(authority);
                    configChanged = true;
                    log.info("  No authority, use default. " + authority);
                }
            }
            assert authority != null;

            // Load the custom.properties file
            this.customProps.getProperties().clear();
            {
                File propertiesFile = new File(CpsFolders.getCustomParent(appBaseName), "conf/" + Custom.CUSTOM_PROPERTIES);
                this.customProps.load(propertiesFile, false);
            }
            // read customized address and registration key
            configChanged |= readCustom();

            // check for command line username passed to us:
            boolean missingParam = this.config.servicePeer.authority.getValue().isMissingParam();
            if (missingParam) {
                String usernameSource = "ARGS";
                String username = this.arguments.getOptional("CP_USER_NAME");
                if (!LangUtils.hasValue(username)) {
                    usernameSource = "JAVA";
                    username = SystemProperties.getOptional("CP_USER_NAME");
                    if (!LangUtils.hasValue(username)) {
                        usernameSource = "ENV";
                        username = System.getenv("CP_USER_NAME");
                    }
                }
                if (LangUtils.hasValue(username)) {
                    username = username.trim();
                }
                if (AuthorityLocationUtil.useMachineUsername(this.config.servicePeer.authority.getValue(), username)) {
                    configChanged = true;
                    log.info("  SET config.servicePeer.authority.username to " + username + ", src=" + usernameSource);
                }
            }

            // check for static userHome passed to us
            String userhome = this.config.userHome.getValue();
            // Only when the config has no userHome yet. It uses the same arguments, system
            // property and environment order as the username.
            if (!LangUtils.hasValue(userhome)) {
                userhome = this.arguments.getOptional("CP_USER_HOME");
                String userhomeSource = "ARGS";
                if (!LangUtils.hasValue(userhome)) {
                    userhome = SystemProperties.getOptional("CP_USER_HOME");
                    userhomeSource = "JAVA";
                    if (!LangUtils.hasValue(userhome)) {
                        userhome = System.getenv("CP_USER_HOME");
                        userhomeSource = "ENV";
                    }
                }
                if (LangUtils.hasValue(userhome)) {
                    // Dev shortcut: the literal value "testdata" is replaced by the first existing
                    // directory found. For each candidate name, the user's home is checked first,
                    // then the filesystem root. For example, /home/u/testdata/selected wins over
                    // /testdata/selected, and both win over cp/testdata/selected.
                    if (SystemProperties.isDevEnv() && LangUtils.equals(userhome, "testdata")) {
                        String tmix = SystemProperties.getUserHome();
                        String root = SystemProperties.isOs(Os.Windows) ? "C:/" : "/";
                        String[] dirs = new String[] { "testdata/selected", "cp/testdata/selected",
                                "work/testdata/selected", "testdata", "cp/testdata", "work/testdata" };
                        for (String name : dirs) {
                            File dir = new File(tmix + "/" + name);
                            if (dir.exists() && dir.isDirectory()) {
                                userhome = dir.getAbsolutePath();
                                break;
                            }

                            dir = new File(root + name);
                            if (dir.exists() && dir.isDirectory()) {
                                userhome = dir.getAbsolutePath();
                                break;
                            }
                        }
                    }
                    if (storeUserHome(userhome)) {
                        configChanged = true;
                        log.info("  SET config.userHome to " + userhome + ", src=" + userhomeSource);
                    }
                }
            }

            // The registration key is filled only when config has none, using the same argument,
            // property, environment order. Unlike the custom.properties path, it is stored without
            // validation or formatting.
            if (!LangUtils.hasValue(this.config.servicePeer.authority.getValue().getRegistrationKey())) {
                String regKey = this.arguments.getOptional("CP_REG_KEY");
                if (!LangUtils.hasValue(regKey)) {
                    regKey = SystemProperties.getOptional("CP_REG_KEY");
                    if (!LangUtils.hasValue(regKey)) {
                        regKey = System.getenv("CP_REG_KEY");
                    }
                }
                if (LangUtils.hasValue(regKey)) {
                    this.config.servicePeer.authority.getValue().setRegistrationKey(regKey);
                }
            }

            // If no address, don't hide the address
            if (!LangUtils.hasValue(authority.getAddress())) {
                log.info("  SET config.servicePeer.authority.hideAddress=false, no address exists.");
                authority.setHideAddress(false);
                configChanged = true;
            }

            // adorn each backup set name if not set
            final List<BackupSetConfig> sets = this.config.serviceBackup.backup.backupSets.values();
            // Unnamed backup sets get the localized default name, built from the machine's network
            // computer name. Each one named this way marks the config as changed.
            for (BackupSetConfig set : sets) {
                if (!set.name.hasValue()) {
                    String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName",
                            Network.getComputerName());
                    set.name.setValue(defaultBackupSetName);
                    configChanged = true;
                }
            }

            // Changes from all the steps above are written with a single save.
            configChanged |= loadConfigJavaOptions();
            if (configChanged) {
                config.save();
            }

            // Create the indicator file for business and enterprise
            if (!getConfig().orgType.isConsumer()) {
                String filename = getConfig().orgType.isBusiness() ? IndicatorFilename.BUSINESS : IndicatorFilename.ENTERPRISE;
                File file = new File(CpsFolders.getMarkerFileParent() + "/" + filename);
                if (!file.exists()) {
                    log.info("  Created ProClient indicator file at " + file);
                    file.createNewFile();
                }
            }

            // Handle dev parameters
            if (SystemProperties.isDevEnv()) {
                String lic = this.arguments.getOptional("license");
                if (LangUtils.hasValue(lic)) {
                    this.config.licenseFile.setValue(lic);
                }

                if (LangUtils.hasValue(configName)) {
                    System.setProperty("COMPUTERNAME", configName);
                }

                ConfigMap<Long, BackupSetConfig> backupSets = this.config.serviceBackup.backup.backupSets;
                for (BackupSetConfig set : backupSets.values()) {
                    set.backupPaths.pathSet.getValue().setOsAndPruneInvalidPaths(SystemProperties.getOs());
                }

                this.config.save();
            }
        } catch (Throwable e) {
            log.warn("Failed to load config, using default.", e);
        } finally {
            log.info("END Loading Configuration");
        }
    }

    @VisibleForTesting
    public String getCustomProperty(String name) {
        return customProps.getProperty(name);
    }

    @VisibleForTesting
    public void setCustomProperty(String name, String value) {
        customProps.setProperty(name, value);
    }

    /**
     * Only keys that are present override anything, and each override marks the config as changed.
     * The registration key must pass validation and is stored in formatted form. Password and key
     * values are masked in the log. An empty properties set changes nothing and returns false.
     */
    @VisibleForTesting
    public boolean readCustom() {
        boolean configChanged = false;
        AuthorityLocation authority = getConfig().servicePeer.authority.getValue();
        if (!customProps.getProperties().isEmpty()) {
            String strValue = customProps.getOptional("address");
            if (LangUtils.hasValue(strValue)) {
                log.info("  Custom overrides authority.address=" + strValue);
                authority.setAddress(strValue);
                configChanged = true;
            }

            strValue = customProps.getOptional("secondaryAddress");
            if (LangUtils.hasValue(strValue)) {
                log.info("  Custom overrides authority.secondaryAddress=" + strValue);
                authority.setSecondaryAddress(strValue);
                configChanged = true;
            }

            strValue = customProps.getOptional("registrationKey");
            if (LangUtils.hasValue(strValue) && CPValidation.isValidRegistrationKey(strValue)) {
                log.info("  Custom overrides authority.registrationKey=********");
                String formatKey = CPFormatter.formatKey(strValue);
                authority.setRegistrationKey(formatKey);
                configChanged = true;
            }

            strValue = customProps.getOptional("username");
            if (LangUtils.hasValue(strValue)) {
                log.info("  Custom overrides authority.username=" + strValue);
                authority.setUsername(strValue);
                configChanged = true;
            }

            strValue = customProps.getOptional("password");
            if (LangUtils.hasValue(strValue)) {
                log.info("  Custom overrides authority.password=********");
                authority.setPassword(strValue);
                configChanged = true;
            }

            // getOptionalBoolean returns null when the key is absent, which is how "not set" is
            // told apart from an explicit false.
            Boolean boolValue = customProps.getOptionalBoolean("hideAddress");
            if (boolValue != null) {
                log.info("  Custom overrides authority.hideAddress=" + boolValue);
                authority.setHideAddress(boolValue);
                configChanged = true;
            }

            boolValue = customProps.getOptionalBoolean("lockedAddress");
            if (boolValue != null) {
                log.info("  Custom overrides authority.locked=" + boolValue);
                authority.setLocked(boolValue);
                configChanged = true;
            }

            boolValue = customProps.getOptionalBoolean("proxy.enable");
            if (boolValue != null) {
                log.info("  Custom overrides proxy.enabled=" + boolValue);
                getConfig().servicePeer.useProxy.setValue(boolValue);
                configChanged = true;
            }

            strValue = customProps.getOptional("proxy.pacUrl");
            if (LangUtils.hasValue(strValue)) {
                log.info("  Custom overrides proxy.pac_url=" + strValue);
                getConfig().servicePeer.remotePACFileUrl.setValue(strValue);
                configChanged = true;
            }
        }

        log.info("  " + authority);
        return configChanged;
    }

    /**
     * Resolves the IP address of the configured service UI location, falling back to 127.0.0.1.
     *
     * @return IP string
     */
    private String resolveUILocation() {
        // Only the host part of the result is used. The port given to InetSocketAddress in the
        // success branch is a placeholder, because callers take just the IP string.
        ILocation configLocation = this.config.serviceUI.getServiceLocation();
        InetSocketAddress newAddress;

        try {
            InetAddress resolvedAddress = InetAddress.getByName(configLocation.getAddress());
            newAddress = new InetSocketAddress(resolvedAddress.getHostAddress(), 1);
        } catch (UnknownHostException e) {
            log.error("Couldn't resolve ip for host={} for service UI to bind to, defaulting to address={}",
                    configLocation.getAddress(), "127.0.0.1", e);
            // fall back to 127.0.0.1 and if this fails we just give up.
            newAddress = new InetSocketAddress("127.0.0.1", configLocation.getPort());
        }

        return newAddress.getAddress().getHostAddress(); // IP String
    }

    /**
     * This finds available ports then stores them in the config and writes the UI connection details.
     */
    private void writeUIInfoFile() {
        String resolvedIp = resolveUILocation();
        Integer servicePort = this.config.getLocation().getPort();
        Integer uiPort = this.config.serviceUI.servicePort.getValue();

        // We'll need this info for comparisons later
        log.debug("Last used port was port={}", servicePort);

        PortTester.PortTesterResult newPorts = PortTester.nextAvailablePort(servicePort);
        Integer newUIPort = newPorts.getUIPort();
        // set in config.
        boolean configChanged = false;
        // now we check to see if we're actually configured on the same port; if not, move to next avail port.
        if (!LangUtils.equals(servicePort, newPorts.getServicePort()) || !LangUtils.equals(uiPort, newUIPort)) {
            log.info("Ports have changed, updating config. oldServicePort={}, newServicePort={}, newUIPort={}", servicePort,
                    newPorts.getServicePort(), newPorts.getUIPort());
            this.config.location.setValue(HostAndPortUtil.from("0.0.0.0", newPorts.getServicePort()));
            this.config.serviceUI.servicePort.setValue(newUIPort);
            this.config.save();
            configChanged = true;
        }

        // writing to file
        if (configChanged || !UIInfoUtility.hasUIConnectionDetails(resolvedIp, newUIPort)) {
            UIInfoUtility.setUIConnectionDetails(resolvedIp, newUIPort.toString());
        }
    }

    /**
     * Reads the Java max heap option and stores it in the config.
     *
     * @return true if the config value was overwritten with the one from the Java options
     */
    private boolean loadConfigJavaOptions() {
        if (SystemProperties.isDevEnv()) {
            String filename = SystemProperties.getOptional("c42.cps.javaOptions");
            if (!LangUtils.hasValue(filename)) {
                log.warn("  Unable to run in dev unless c42.cps.javaOptions property is set.");
                return false;
            }
        }

        log.info("  Checking Java memory heap max.");
        boolean configChanged = false;

        try {
            Integer oldSize = JavaOptionUpdater.getMemorySize(this.config.javaMemoryHeapMax.getValue());
            if (null != oldSize) {
                log.info("    Previous Java memory max heap size was " + oldSize);
                this.maxMemoryHeapSize = oldSize;
            }

            JavaOptionUpdater updater = ServiceJavaOptionUpdaterFactory.getServiceJavaOptionUpdater(SystemProperties
                    .getOs());
            updater.loadFile();
            String mx = updater.getOption("-Xmx");
            if (LangUtils.equalsIgnoreCase(mx, this.config.javaMemoryHeapMax.getValue())) {
                return false;
            }

            log.info("    Save Java memory max heap as " + mx);
            this.config.javaMemoryHeapMax.setValue(mx);
            configChanged = true;
        } catch (Throwable e) {
            log.warn("    Unable to determine Java max heap size.", e);
        }

        return configChanged;
    }

    /**
     * @param newUserHome is home relative path to parent of backupset files
     * @return returns true if is stored, false otherwise
     */
    public boolean storeUserHome(String newUserHome) {
        boolean needsUserHome = !LangUtils.hasValue(this.config.userHome.getValue());
        if (needsUserHome && LangUtils.hasValue(newUserHome)) {
            log.info("SET config.userHome to " + newUserHome);
            this.config.userHome.setValue(newUserHome.trim());
            String configUserHome = this.config.userHome.getValue();

            boolean pathChanged = false;
            ConfigMap<Long, BackupSetConfig> sets = this.config.serviceBackup.backup.backupSets;
            for (BackupSetConfig set : sets.values()) {
                PathSet backupPaths = set.backupPaths.pathSet.getValue();
                boolean needsDefaultPath = backupPaths.getTopLevelPaths().size() == 0 && !backupPaths.isCleared();
                if (needsDefaultPath) {
                    log.info("No default backup path, using " + configUserHome);
                    set.backupPaths.pathSet.addPath(new Path(configUserHome, true));
                    pathChanged = true;
                }
            }
            if (pathChanged && getBackupController() != null) {
                getBackupController().getBackupSetsManager().backupPathsChanged();
            }
            return true;
        }
        return false;
    }

    @SuppressWarnings("unused")
    public void handleEvent(ServiceUIConfig.Events.LocaleModifiedEvent event) {
        checkLocale(true);
    }

    @SuppressWarnings("unused")
    public void handleEvent(ServicePeerConfig.Events.ProxyModifiedEvent event) {
        this.messageProviderOptions.useProxy = getConfig().servicePeer.useProxy.getValue();
    }

    /**
     * When a locale is configured and differs from the JVM default, the default is switched and
     * all text instances are rebuilt with the org type and custom overrides. Time formatting and
     * history are refreshed too. With no configured locale, it returns to the machine default
     * captured at construction.
     */
    private void checkLocale(boolean reinitHistory) {
        if (LangUtils.hasValue(this.config.serviceUI.locale.getValue())) {
            Locale confLocale = this.config.serviceUI.getLocale();
            Locale currentLocale = Locale.getDefault();
            if (!currentLocale.equals(confLocale)) {
                log.info("Locale changed to " + confLocale.getDisplayName(Locale.ENGLISH));
                Locale.setDefault(confLocale);
                CPText.clearInstance();
                com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
                CPText.setOrgType(this.config.orgType.get());
                com.renrilin.i18n.Text.getInstance().setOverride(this.customProps.getProperties());
                Time.reinitializePool();
                checkHistoryLogLocale(reinitHistory);
                HistoryLogger.reinitBundle();
            }
        } else {
            Locale currentLocale = Locale.getDefault();
            if (!currentLocale.equals(machineDefaultLocale)) {
                log.info("Locale changed to " + machineDefaultLocale.getDisplayName(Locale.ENGLISH));
                Locale.setDefault(machineDefaultLocale);
                CPText.clearInstance();
                com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
                CPText.setOrgType(this.config.orgType.get());
                Time.reinitializePool();
                checkHistoryLogLocale(reinitHistory);
                HistoryLogger.reinitBundle();
            }
        }
    }

    /**
     * Compare the locale of the history files with the current locale. If it has changed delete the history files.
     */
    private void checkHistoryLogLocale(boolean reinitHistory) {
        // Can be reached before the model exists, and then there is nothing to compare against.
        if (this.model == null) {
            return;
        }
        Locale conf = this.config.serviceUI.getLocale();
        Locale history = this.model.getHistoryLocale();
        // The first record, or a missing configured locale, just stores the current value. Only a
        // real change deletes the history file.
        if (history == null || conf == null) {
            this.model.setHistoryLocale(conf);
            this.model.save();
        } else if (!conf.equals(history)) {
            log.info("Deleting history files since the locale has changed from " + history + " to " + conf);
            String pattern = CpsFolders.getLogFolder() + "/" + "history.log";
            File historyFile = HistoryLogger.getFile(pattern);
            boolean deleted = FileUtility.deleteAll(historyFile);
            if (deleted) {
                log.info("Deleted history file, " + historyFile);
            }
            this.model.setHistoryLocale(conf);
            this.model.save();

            // In start() this is false, because HistoryLogger.init runs right after. For a runtime
            // locale change it reopens the logger and writes a fresh started entry.
            if (reinitHistory) {
                try {
                    HistoryLogger.init();
                    HistoryLogger.info(this.getClass().getSimpleName() + ".started", CPText.getAppName(),
                            CPVersion.getProductVersion(), this.identityInfo.getGuid() + "");
                } catch (IOException e) {
                    log.warn("Unable to reinit history logger. " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Candidates are checked in a fixed order: old then new dir under the working directory, then
     * old then new dir under the common data folder. With waitForCustom, it polls every 250 ms for
     * up to 10 s. For example, if only the common data "custom" dir exists, it is returned on the
     * first poll. Otherwise it makes one final check.
     */
    private File copyCustomWait() {
        final File common = new File(ClientCommonFolders.getCommonData(getAppBaseName()));
        List<File> customDirs = new ArrayList<File>();
        customDirs.add(new File(Custom.SRC_DIR_OLD));
        customDirs.add(new File(Custom.SRC_DIR_NEW));
        customDirs.add(new File(common, Custom.SRC_DIR_OLD));
        customDirs.add(new File(common, Custom.SRC_DIR_NEW));
        log.info("  Directories: " + customDirs);

        boolean waitForCustom = this.arguments.getOptionalBoolean("waitForCustom", false);
        if (waitForCustom) {
            log.info("  Waiting for custom skin to appear");
            try {
                Stopwatch sw = new Stopwatch();
                long maxWait = 10 * 1000;
                while (sw.getElapsed() < maxWait) {
                    Thread.sleep(250);
                    for (File dir : customDirs) {
                        if (dir.exists() && dir.isDirectory()) {
                            log.info("  Waited " + Formatter.getDurationString(sw.getElapsed())
                                    + " for custom skin to appear");
                            log.info("  Found custom dir: " + dir);
                            return dir;
                        }
                    }
                }
                log.info("  Waited " + Formatter.getDurationString(sw.getElapsed())
                        + " for custom skin to appear, no custom dir found.");
            } catch (InterruptedException e) {
                log.info("  InterruptedException while waiting for custom skin to appear");
            }
        } else {
            log.info("  NOT waiting for custom skin to appear");
        }

        // Nothing found while waiting (or not waiting), so check the old and new dirs again.
        for (File dir : customDirs) {
            if (dir.exists() && dir.isDirectory()) {
                log.info("  Found custom dir: " + dir);
                return dir;
            }
        }
        return null;
    }

    /**
     * Source files are moved or deleted as they are handled. custom.properties is moved with
     * renameTo, and the skin and lang copy methods delete their source dirs. That is why the
     * generic copy that follows does not process those items again raw. Any failure is logged and
     * printed but not rethrown, so loadConfig continues.
     */
    private void copyCustom() {
        log.info("BEGIN Copy Custom");
        try {
            // Support old and new dirs
            File customDir = copyCustomWait();
            if (customDir == null) {
                log.info("  NO customizations found.");
                return;
            }

            final String parentName = customDir.getAbsolutePath() + "/";
            log.info("  Copying custom from " + parentName);

            log.info("  Waiting 2s...");
            // A fixed 2-second pause before reading the found directory.
            Thread.sleep(2000);

            final File parentFile = new File(parentName);
            log.info("  Parent = " + parentFile.toString());
            log.info("  Children = " + Arrays.toString(parentFile.list()));

            // Custom properties
            File customProps = new File(parentName + Custom.CUSTOM_PROPERTIES);
            if (customProps.exists()) {
                File dstCustomPropertiesFile = new File(CpsFolders.getCustomParent(appBaseName),
                        Custom.DST_CUSTOM_PROPERTIES);
                // The file is moved, not copied. A failed rename leaves the source in place, and
                // the directory is still deleted at the end.
                boolean success = customProps.renameTo(dstCustomPropertiesFile);
                if (success) {
                    log.info("Copied custom properties FROM " + customProps + " TO " + dstCustomPropertiesFile);
                } else {
                    log.warn("Failed to copy custom properties FROM " + customProps + " TO " + dstCustomPropertiesFile);
                }
            }

            // Make sure we preserve any images override from custom
            copyCustomSkin(parentName + Custom.SKIN_DIR);
            // Copy lang override
            copyCustomLang(parentName + Custom.LANG_DIR);
            // Copy everything else
            copyCustom(customDir, new File(CpsFolders.getCustomParent(appBaseName)));
            // Delete custom dir
            log.info("  Delete " + customDir);
            FileUtility.deleteAll(customDir);
            log.info("  DONE copying custom.");
        } catch (Throwable e) {
            String msg = "  Exception copying custom config - " + e;
            log.warn(msg);
            e.printStackTrace();
        } finally {
            log.info("END Copy Custom");
        }
    }

    /**
     * Copies the custom skin images that differ from the installed skin into the custom skin directory.
     */
    private void copyCustomSkin(String folderName) throws Exception {
        final File skinDir = new File(Custom.SKIN_DIR);
        if (SystemProperties.isDevEnv() && !skinDir.exists()) {
            return;
        }

        File srcSkinDir = new File(folderName);
        if (srcSkinDir.exists() && srcSkinDir.isDirectory()) {
            log.info("Custom src skin dir found: " + srcSkinDir);
            File[] files = srcSkinDir.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        final int index = FileUtility.fixSeparators(file.getAbsolutePath()).indexOf(
                                "/" + Custom.SKIN_DIR + "/");
                        if (index >= 0) {
                            name = file.getAbsolutePath().substring(index + 6);
                        }

                        final File skinFile = new File(skinDir, name);
                        if (skinFile.exists()) {
                            final MD5Value skinFileMD5 = FileUtility.generateFileChecksum(skinFile);
                            final MD5Value customFileMD5 = FileUtility.generateFileChecksum(file);
                            if (skinFileMD5.equals(customFileMD5)) {
                                continue;
                            }
                        }
                        String to = CpsFolders.getCustomParent(appBaseName) + "/" + Custom.DST_SKIN_CUSTOM_DIR + name;
                        try {
                            FileUtility.copyFile(file, new File(to));
                            log.info("Copied custom skin FROM " + file + " TO " + to);
                        } catch (Throwable e) {
                            log.warn("Failed to copy custom skin FROM " + file + " TO " + to, e);
                        }
                    } else if (file.isDirectory()) {
                        // The recursive call deletes the subdirectory when it finishes. The
                        // parent's deleteAll then removes whatever is left.
                        copyCustomSkin(file.getAbsolutePath());
                    }
                }
            }
            // Delete custom skin
            FileUtility.deleteAll(srcSkinDir);
        }
    }

    /**
     * For a file with the same name under the installed lang dir, only the keys whose values
     * differ are written. Other files are copied whole. The destination dir is created first
     * because FileOutputStream cannot create missing parents. The source dir is deleted afterward.
     */
    private void copyCustomLang(String folderName) throws Exception {
        final File srcLangDir = new File(folderName);
        if (srcLangDir.exists() && srcLangDir.isDirectory()) {
            log.info("Custom src lang dir found: " + srcLangDir);
            File[] files = srcLangDir.listFiles();
            if (null != files && files.length > 0) {
                // if creating a custom lang properties file underneath, the custom/lang/dir must exist to prevent
                // FileNotFoundException.
                File parentLang = new File(CpsFolders.getCustomParent(appBaseName) + "/"
                        + Custom.DST_LANG_CUSTOM_DIR);
                log.info("Create parent lang dirs: " + parentLang);
                final boolean dirsCreated = parentLang.mkdirs();
                if (dirsCreated) {
                    log.info("Parent lang dirs created: " + parentLang);
                } else {
                    log.warn("FAILED to create parent lang dirs: " + parentLang);
                }
                for (File file : files) {
                    if (file.isFile()) {
                        String to = CpsFolders.getCustomParent(appBaseName) + "/" + Custom.DST_LANG_CUSTOM_DIR
                                + file.getName();
                        File orig = new File("lang/" + file.getName());
                        if (orig.exists()) {
                            Properties pruned = pruneLang(orig, file);
                            FileOutputStream out = new FileOutputStream(to);
                            pruned.store(out,
                                    "This file contains the differences only.  Pruned and written on "
                                            + new Date(System.currentTimeMillis()));
                            out.close();
                            log.info("Copied custom lang differences only TO " + to);
                        } else {
                            try {
                                FileUtility.copyFile(file, new File(to));
                                log.info("Copied custom lang FROM " + file + " TO " + to);
                            } catch (Throwable e) {
                                log.warn("Failed to copy custom lang FROM " + file + " TO " + to, e);
                            }
                        }
                    }
                }
            }
            // Delete custom lang
            FileUtility.deleteAll(srcLangDir);
        }
    }

    /**
     * Keys missing from the installed file are always kept. For example, installed a=1,b=2 and
     * custom a=1,b=3,c=4 give b=3,c=4. Removal goes through the iterator of the key-set snapshot,
     * and each removal is applied to customProps.
     */
    private Properties pruneLang(File orig, File custom) throws Exception {
        final Properties origProps = new Properties();
        final Properties customProps = new Properties();

        FileInputStream in = new FileInputStream(orig);
        origProps.load(in);
        in.close();

        in = new FileInputStream(custom);
        customProps.load(in);
        in.close();

        Iterator<String> iterator = customProps.stringPropertyNames().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = customProps.getProperty(key);
            String origValue = origProps.getProperty(key);
            if (origValue != null && origValue.equals(value)) {
                log.debug("Pruning identical custom lang key=" + key + ", custom file=" + custom.getName());
                iterator.remove();
            }
        }

        return customProps;
    }

    /**
     * Subdirectories are merged only into destination folders that already exist; others are
     * skipped with a warning. Files are copied into destinationDir, and a failed file copy does
     * not stop the rest.
     */
    private void copyCustom(File sourceDir, File destinationDir) throws Exception {
        File[] files = sourceDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File newDestinationDir = new File(destinationDir, file.getName());
                    if (newDestinationDir.exists()) {
                        copyCustom(file, newDestinationDir);
                    } else {
                        log.warn("Failed to copy custom FROM " + file + " TO " + newDestinationDir
                                + ", destination folder doesn't exist.");
                    }
                } else {
                    try {
                        FileUtility.copyFile(file, destinationDir);
                        log.info("Copying custom file FROM " + file + " TO " + destinationDir);
                    } catch (Throwable e) {
                        log.warn("Failed to copy custom file FROM " + file + " TO " + destinationDir, e);
                    }
                }
            }
        }
    }

    /**
     * Returns the loader's log text for start() to write once file logging is configured. Failure
     * ends the process with status 1.
     */
    private String loadNativeLibraries() {
        String libLog = null;
        try {
            libLog = NativeLibraryLoader.appendToPath();
            this.librariesLoaded = true;
        } catch (Exception e) {
            log.warn("Unable to load native libraries, exiting!", e);
            System.exit(1);
        }
        return libLog;
    }

    /**
     * Synchronized so that concurrent first callers share one CPNative instance.
     */
    public synchronized CPNative getNativeHelper() {
        if (this.nativeHelper == null) {
            this.nativeHelper = new CPNative();
        }
        return this.nativeHelper;
    }

    public void logIds() {
        // On POSIX systems, also logs the open-files rlimit, both the current and maximum values.
        if (SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Linux) || SystemProperties.isOs(Os.Solaris)) {
            log.info("uid: " + PosixProcessCommands.getuid());
            log.info("gid: " + PosixProcessCommands.getgid());
            log.info("pid: " + PosixProcessCommands.getpid());
            UProcess.s_rlimit rlimit = PosixProcessCommands.getOpenFilesLimit();
            log.info("open files: cur=" + rlimit.rlim_cur + ", max=" + rlimit.rlim_max);
        }
        if (SystemProperties.isOs(Os.Windows)) {
            log.info("pid: " + ProcessUtil.getProcessID());
        }
    }

    /**
     * Phase one checks a pending upgrade marker: an upgradeVersion above zero that differs from
     * the running version, or a recorded build number that differs, means the upgrade failed, and
     * the staged upgrades are removed. The markers are always cleared afterward. Phase two
     * compares the last known version and build with the running ones to decide whether upgrade
     * steps run.
     */
    private void checkUpgrade() {
        try {
            long currentVersion = CPVersion.getVersion();

            Long currentBuildNumber;
            try {
                // A non-numeric build number counts as 0. Comparisons below then treat this build
                // as the lowest.
                currentBuildNumber = Long.parseLong(CPVersion.getBuildNumber());
            } catch (NumberFormatException nfe) {
                log.debug("couldn't parse current build number, defaulting to 0; build number was {}",
                        CPVersion.getBuildNumber());
                currentBuildNumber = 0L;
            }

            Long upgradeVersion = this.config.servicePeer.upgradeVersion.getValue();
            if (upgradeVersion != null && upgradeVersion > 0) {
                boolean upgradeFailed = false;
                // For example, upgradeVersion 5 against a running version 5 passes here. If
                // upgradeBuildNumber is 12 and the running build is 11, it is still marked failed
                // below.
                if (upgradeVersion != currentVersion) {
                    log.debug("upgrade failed, upgradeVersion and currentVersion didn't match; upgradeVersion={}, currentVersion={}",
                            upgradeVersion, currentVersion);
                    upgradeFailed = true;
                } else {
                    // Since we have an upgrade build number, we'll also need to check to see if *that* was submitted
                    Long upgradeBuildNumber = this.config.servicePeer.upgradeBuildNumber.getValue();
                    if (upgradeBuildNumber == null || upgradeBuildNumber < 0) {
                        log.debug("no upgrade build number on config, assuming we passed since version number matches what was expected; currentVersion={}, currentBuildNumber={}",
                                currentVersion, currentBuildNumber);
                    } else {
                        if (!upgradeBuildNumber.equals(currentBuildNumber)) {
                            upgradeFailed = true;
                        }
                    }
                }

                if (upgradeFailed) {
                    String msg = "Upgrade failed, cleaning failed upgrades - upgradeVersion=" + upgradeVersion
                            + ", currentVersion=" + currentVersion + ", productVersion=" + CPVersion.getProductVersion();
                    log.warn(msg, new DebugException(msg, toString()));
                    downloadMgr.removeUpgrades(currentVersion);
                }
                this.config.servicePeer.upgradeVersion.setValue(null);
                this.config.servicePeer.upgradeBuildNumber.setValue(null);
                this.config.save();
            }

            boolean skipUpgrade = false;
            boolean upgrade = false;
            Long lastKnownVersion = this.config.servicePeer.lastKnownVersion.getValue();
            // For example, lastKnown 5 and current 6 means upgrade. lastKnown 5 build 7 and
            // current 5 build 9 also means upgrade. A lastKnown version above the current one (a
            // downgrade) skips everything, including updating the stored version. No record at all
            // still runs UpgradeManager, without the history entries.
            if (lastKnownVersion != null && lastKnownVersion > 0) {
                if (lastKnownVersion < currentVersion) {
                    upgrade = true;
                } else if (lastKnownVersion == currentVersion) {
                    Long lastKnownBuildNumber = this.config.servicePeer.lastKnownBuildNumber.getValue();
                    if (lastKnownBuildNumber == null) {
                        lastKnownBuildNumber = 0L;
                    }
                    if (lastKnownBuildNumber < currentBuildNumber) {
                        upgrade = true;
                    }
                } else {
                    skipUpgrade = true;
                }
            }

            // perform upgrades
            if (!skipUpgrade) {
                final String upgradeString = CPVersion.getProductVersion() + "(" + currentVersion + ")";
                if (upgrade) {
                    HistoryLogger.info(getClass().getSimpleName() + ".upgrade.applying", upgradeString);
                }
                UpgradeManager.run(this);
                if (upgrade) {
                    HistoryLogger.info(getClass().getSimpleName() + ".upgrade.complete", upgradeString);
                }
                // Recording the running version and build means the next start with the same build
                // finds no upgrade.
                this.config.servicePeer.lastKnownVersion.setValue(currentVersion);
                this.config.servicePeer.lastKnownBuildNumber.setValue(currentBuildNumber);
                this.config.save();
            }
        } catch (Throwable e) {
            log.error("Exception checking for upgrades! " + e, e);
        }
    }

    private void loadModel() {
        log.trace("BackupService", "loadServiceModel");
        log.info("**** LOAD MODEL ****");
        // Only loads when null. deauthorize sets the field to null before calling this, which
        // forces a reload from disk.
        if (this.model == null) {
            this.model = ServiceModel.load(this.config, this);
        }
        // Pre-populate our model with dev code...
        LocalLicenseModel dm = null;
        // Dev only: a valid local license file seeds the keys (only when the model has no data
        // key), replaces the license, stores the login key and sets the offline password hash.
        if (SystemProperties.isDevEnv()) {
            String licenseFilename = this.config.licenseFile.getValue();
            if (LangUtils.hasValue(licenseFilename)) {
                dm = LocalLicenseModel.load(licenseFilename);
                if (dm != null && dm.isValid()) {
                    if (!this.model.dataKeyExists()) {
                        this.model.setKeys(dm.getSecurityKeyType(), dm.getDataKey(), dm.getSecureDataKey(), null);
                    }
                    // replace license regardless
                    this.model.loadDevLicense(dm);

                    // Add loginkey too, as well as the hashed password
                    this.dataKeyStorage.saveLoginKey(dm.getLoginKey());
                    this.identityInfo.setOfflinePasswordHash(dm.getPassword());
                }
            }
        }

        if (this.model.getSocial().isEmpty()) {
            this.model.getSocial().reset(this);
        }

        // Runs after the social model is ensured non-empty. A mismatch leads to deauthorize.
        loadModelCheckGuidAgainstModel();

        populateHashStrategyCache();

        // remove any leftover patch alerts
        boolean save = false;
        // Patch alerts left over from an earlier run are removed, because no download or apply is
        // in progress at load time.
        save |= this.model.getAlerts().remove(DownloadingPatchAlert.GUID);
        save |= this.model.getAlerts().remove(ApplyingPatchAlert.GUID);
        save |= this.model.getAlerts().remove(PatchFailedAlert.GUID);

        // If the upgrade deferred this, then we should complete it
        ConfigUpgradeToolInterface configUpgradeTool = ServiceConfig.getUpgradeToolInterface();
        // Finishes the config upgrade that the constructor deferred. Its result is persisted by
        // the save below.
        if (configUpgradeTool != null && configUpgradeTool.isDeferred()) {
            log.info("Completing deferred config upgrade.");
            configUpgradeTool.setDeferred(false);
            Stopwatch sw = new Stopwatch();
            getConfig().fromXmlPost();
            log.info("ServiceConfig.fromXmlPost() took: {}", sw);
            save = true;
        }

        // If it's the first run, then add the configured authority to the fallbacks
        if (getModel().getAppState().isFirstRun()) {
            log.debug("First run, populating authority fallbacks with default authority");
            AuthorityLocation authority = getConfig().servicePeer.authority.getValue();
            if (authority != null) {
                log.debug("Adding authority to fallbacks list; authority={}", authority);
                getModel().getFallbacks().addFallback(authority.getFullAddress(), authority.getSecondaryAddress());
                save = true;
            } else {
                log.debug("Authority was null, nothing was added to authority fallbacks for first run");
            }
        }

        // If the config was deferred or something was added to the model, time is spent serializing the new model
        if (save) {
            Stopwatch sw = new Stopwatch();
            getModel().save();
            log.info("ServiceModel.save() took: {}", sw);

            sw.reset();
            getConfig().save();
            log.info("ServiceConfig.save() took: {}", sw);
        }

        log.info("GUID is " + getMyGuid());
        if (this.model.isAuthorized()) {
            log.info("AUTHORIZED!");
            this.identityInfo.log();
            this.model.log();
        } else {
            log.info("NOT AUTHORIZED " + (this.model.isAuthenticated() ? " but authenticated" : ""));
            this.identityInfo.log();
            this.model.log();
        }
    }

    /**
     * The model is accepted only when it holds a computer for this identity's GUID and that
     * computer is marked as self. Otherwise the service deauthorizes. A reauthorize error is
     * recorded only when the model claimed to be authorized.
     */
    private void loadModelCheckGuidAgainstModel() {
        Computer myComputer = this.model.getSocial().getComputer(getMyGuid());
        if (myComputer != null && myComputer.isSelf()) {
            log.info("Model valid for GUID " + this.identityInfo);
        } else {
            Enum reauthorizeError = null;
            if (getModel().isAuthorized()) {
                // Model and cpguid mismatch
                DebugException e = new DebugException("INVALID MODEL! My computer not found for guid=" + getMyGuid());
                log.warn(e.toString(), e);
                reauthorizeError = CPErrors.Reauthorize.INVALID_MODEL;
            }
            deauthorize(reauthorizeError, "Invalid model! My computer not found for guid="
                    + getMyGuid());
        }
    }

    public Computer getCPC() {
        return this.model.getSocial().getCPC();
    }

    /**
     * The log path property is set before reconfiguring, and the folder is created first.
     */
    private void readLoggingConfiguration() throws IOException {
        final String logDir = CpsFolders.getLogFolder();
        FileUtility.ensureDir(logDir);

        System.setProperty("c42.log.path", logDir);
        final String configFile = SystemProperties.getOptional("c42.log.config", DEFAULT_LOG_XML_FILENAME);
        C42LoggerConfig.reconfigure(configFile);
    }

    /**
     * Safe to call before start() finishes, since each component is null-checked. The model is
     * closed and saved first (not saved under cleanAndExit), then the managers, the network and UI
     * layers, backup, background workers, and finally the peer factory and system watcher.
     */
    public void cleanup() {
        log.info("Stopping service...");

        if (appEventPublisher != null) {
            appEventPublisher.stop();
        }

        if (this.model != null) {
            this.model.close();
            if (!cleanAndExit) {
                this.model.save();
            }
        }

        if (this.settingsMgr != null) {
            this.settingsMgr.tearDown();
        }

        if (this.planNetworkMgr != null) {
            this.planNetworkMgr.tearDown();
        }

        tearDownSecurityManager();

        // stop the bandwidth rate service
        if (bandwidthRateService != null) {
            bandwidthRateService.stopService();
            bandwidthRateService = null;
        }

        FileTransferService.stop();

        ProxyAutoConfigService.stop();

        if (this.ui != null) {
            this.ui.stop();
        }

        if (this.peer != null) {
            eventBus.unregister(peer);
            this.peer.stop();
        }

        if (this.backup != null) {
            this.backup.tearDown();
        }

        if (this.migrationService != null) {
            this.migrationService.stop();
        }

        if (this.migrationRestoreService != null) {
            this.migrationRestoreService.stop();
        }

        if (this.downloadMgr != null) {
            this.downloadMgr.stop();
        }

        if (this.fileCopier != null) {
            this.fileCopier.stop();
        }

        PeerFactory.getInstance().stop();
        SystemWatcher.stop();

        log.info("Service stopped");
    }

    public KeystoreManager getKeystoreManager() {
        return this.keystoreManager;
    }

    public IDataKeyStorage getDataKeyStorage() {
        return this.dataKeyStorage;
    }

    public UIController getUI() {
        return this.ui;
    }

    public CliExecutor getCliExecutor() {
        return this.command;
    }

    @Override
    public TargetBackupManager getBackup() {
        return this.backup;
    }

    public BackupController getBackupController() {
        return this.backup;
    }

    @Override
    public ILegacyPeerController getPeerController() {
        return getPeer();
    }

    @Override
    public PeerController getPeer() {
        return this.peer;
    }

    public ConfigUpdater getConfigUpdater() {
        return this.configUpdater;
    }

    public ServiceConfig getConfig() {
        return this.config;
    }

    @Override
    public IMigrationService getMigrationService() {
        return this.migrationService;
    }

    public IMigrationRestoreService getMigrationRestoreService() {
        return this.migrationRestoreService;
    }

    public ServiceModel getModel() {
        return this.model;
    }

    /**
     * Creates and starts the rate service if needed, so callers never get null.
     */
    public BandwidthDatarateServiceManager getBandwidthRateService() {
        initBandwidthRateModules(); // ensure rate service is active
        return bandwidthRateService;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public Computer getMyComputer() {
        return getModel().getSocial().getComputer(this.identityInfo.getGuid());
    }

    @Override
    public User getMyUser() {
        // Returns null when the model has no computer for this GUID. A computer whose user is
        // missing also yields null from getUser.
        SocialNetworkModel social = this.model.getSocial();
        Computer c = social.getComputer(this.identityInfo.getGuid());
        if (c != null) {
            return social.getUser(c.getUserId());
        }
        return null;
    }

    public ISettingsManager getSettingsManager() {
        return settingsMgr;
    }

    public IPlanNetworkManager getPlanNetworkManager() {
        return planNetworkMgr;
    }

    public ISecurityManager getSecurityManager() {
        return securityMgr;
    }

    protected void showUsage() {
        System.out.println("Usage: java " + this.getClass() + " <properties config file>");
    }

    /**
     * Exits with status 1 if the JVM temp directory is unset, missing, not a directory or not
     * writable. A locale that is not supported is replaced by English before anything logs or
     * loads text.
     */
    public static void main(String[] args) {

        String tmpdirname = System.getProperty("java.io.tmpdir");
        if (tmpdirname == null) {
            log.info("No JVM temp directory configured!");
            System.exit(1);
        }

        File tmpdir = new File(tmpdirname);
        if (!tmpdir.exists()) {
            log.info("JVM temp directory " + tmpdirname + " does not exist!");
            System.exit(1);
        }

        if (!tmpdir.isDirectory()) {
            log.info("JVM temp directory " + tmpdirname + " is not a directory!");
            System.exit(1);
        }

        if (!tmpdir.canWrite()) {
            log.info("JVM temp directory " + tmpdirname + " exists but we can't write to it!");
            System.exit(1);
        }

        // Limits cached DNS lookups to 300 seconds through the standard networkaddress.cache.ttl
        // name, set here as a system property.
        System.setProperty("networkaddress.cache.ttl", "300");

        System.setProperty("file.encoding", "UTF-8");

        System.setProperty("c42.useProtosForDirectMessaging", String.valueOf(false));

        // check locale and reset if not supported
        if (!isSupportedLocale()) {
            Locale.setDefault(Locale.ENGLISH);
            log.info("Locale changed to " + Locale.ENGLISH.getDisplayName());
        }

        log.info("*************************************************************");
        log.info("*************************************************************");
        log.info("STARTED " + getAppBaseName() + "Service");
        log.info("CPVERSION = " + CPVersion.asString());
        log.info("LOCALE = " + Locale.getDefault().getDisplayName(Locale.ENGLISH));
        log.info("ARGS = " + Arrays.toString(args));
        log.info("*************************************************************");
        XmlTool.useInternalDocumentBuilderFactory();

        service = new CPService();
        service.start(args);

        // Don't wait for anything if stopped==true
        if (!stopped) {
            synchronized (MAIN_MONITOR) {
                try {
                    MAIN_MONITOR.wait();
                } catch (InterruptedException e) {
                    log.info("  Interrupted");
                    Thread.interrupted();
                }
            }
        } else {
            log.info("Already stopped, don't wait.");
        }
        log.debug("Exiting main()...");
    }

    /**
     * Uses exact Locale equality, so a country variant does not match a language-only entry. For
     * example, en_GB is unsupported unless en_GB itself is in the list.
     */
    private static boolean isSupportedLocale() {
        Locale locale = Locale.getDefault();
        for (Locale l : CPText.getSupportedLocales()) {
            if (l.equals(locale)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the next cleanup skip saving the model.
     */
    public static void cleaning() {
        cleanAndExit = true;
    }

    /**
     * The stop history entry needs both the service and its identity, so exits during early
     * start-up skip it. On Windows, cleanup runs on the calling thread, with a daemon watchdog
     * that halts the JVM after about 8 seconds. main() is notified once cleanup finishes.
     */
    public static void exit(boolean printStack) {
        if (printStack) {
            ThreadUtils.logThreadsAndStackTraces();
        }
        String appName = CPText.getAppName();
        // The stop entry is written to history only once service is constructed and identityInfo
        // is set.
        if (service != null && service.identityInfo != null) {
            HistoryLogger.info(CPService.class.getSimpleName() + ".stopped", appName, CPVersion.getProductVersion(), service
                    .getMyGuid() + "");
        }
        log.info("*****  STOPPING  *****");
        if (!SystemProperties.isOs(Os.Windows)) {
            // System.exit runs the registered shutdown hook, which performs the cleanup.
            log.debug("Calling System.exit(0)");
            System.exit(0);
        } else {
            // The shutdown thread halts the VM if cleanup takes too long.
            new WindowsShutdownThread().start();
            service.cleanup();
            synchronized (MAIN_MONITOR) {
                log.debug("Notify main of shutdown.");
                MAIN_MONITOR.notifyAll();
            }
        }
    }

    /**
     * Runs the platform restart script. In the dev environment the service just exits.
     */
    public void restart() {
        if (SystemProperties.isDevEnv()) {
            exit(false);
            return;
        }
        try {
            String path = "bin";
            String logPath = CpsFolders.getLogFolder();
            if (SystemProperties.isOs(Os.Windows)) {
                String cmd = "cmd /c start /b restart.bat > \"" + logPath + File.separator + "restart_"
                        + System.currentTimeMillis() + ".log\"";
                log.info("RESTART COMMAND = " + cmd);
                com.jniwrapper.win32.process.Process p = ProcessUtil.execute(cmd, false, path);
                p.close();
                log.info("After executing restart command");
            } else {
                File dir = new File(path);
                String script;
                if (SystemProperties.isOs(Os.Macintosh)) {
                    script = "restart.sh";
                } else if (SystemProperties.isOs(Os.Linux)) {
                    script = "restartLinux.sh";
                } else if (SystemProperties.isOs(Os.Solaris)) {
                    script = "restart_solaris.sh";
                } else {
                    throw new DebugRuntimeException("UNSUPPORTED OS!");
                }
                String cmd = FileUtility.fixSeparators(dir.getAbsolutePath()) + "/" + script;
                log.info("Issuing restart command " + cmd);
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.directory(dir.getAbsoluteFile());
                pb.start();
            }
        } catch (Throwable e) {
            log.error("Exception trying to run restart command!", e);
        }
    }

    /**
     * Includes getMyComputer(), so it reads the model and identity info. checkUpgrade uses it as
     * debug context.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
        buffer.append("myComputer=").append(getMyComputer());
        if (this.startArgs == null) {
            buffer.append(", startArgs=").append("null");
        } else {
            buffer.append(", startArgs=").append(Arrays.asList(this.startArgs).toString());
        }
        buffer.append(", peer=").append(this.peer);
        buffer.append(", backup=").append(this.backup);
        buffer.append(", ui=").append(this.ui);
        buffer.append(", config=").append(this.config);
        buffer.append(" ]");
        return buffer.toString();
    }

    @Override
    public Computer getComputer(long id) {
        return getModel().getSocial().getComputer(id);
    }

    public User getUser(int userId) {
        return getModel().getSocial().getUser(userId);
    }

    @Override
    public String getAppCode() {
        return "CPS";
    }

    /**
     * This will forceably drop and authorization and erase everything. This is basically reset the application back to a
     * clean install. It is for internal use only!
     */
    public void deauthorize(Enum reauthorizeError, String reason) {
        long newGuid = getMyGuid();
        deauthorize(newGuid, false, reauthorizeError, reason);
    }

    /**
     * This will forceably drop and authorization and erase everything. This is basically reset the application back to a
     * clean install. It is for internal use only!
     */
    public void deauthorize(long newGuid, boolean loggingIn, Enum reauthorizeError, String reason) {
        try {// ensure the log is written if anything fails later
            boolean authenticated = this.getModel().isAuthenticated();
            if (this.getModel().isAuthenticated()) {
                log.warn("DEAUTHORIZE - {}, oldGuid={}, newGuid={}, loggingIn={}, reauthorizeError={}", reason,
                        getIdentityInfo().getGuid(), newGuid, loggingIn, reauthorizeError);
            } else {
                log.info("DEAUTHORIZE - {}, oldGuid={}, newGuid={}, loggingIn={}, reauthorizeError={}", reason,
                        getIdentityInfo().getGuid(), newGuid, loggingIn, reauthorizeError);
            }

            // Read before the model is deleted, then restored on the new model so the home view
            // keeps showing it.
            long lastAuth = this.getModel().getAppState().getLastAuthorizedTime();

            // tear-down
            if (this.settingsMgr != null) {
                this.settingsMgr.tearDown();
            }

            if (this.planNetworkMgr != null) {
                this.planNetworkMgr.tearDown();
            }

            tearDownSecurityManager();

            if (this.backup != null && this.backup.isSetUp()) {
                this.backup.tearDown();
            }

            if (this.peer != null) {
                eventBus.unregister(this.peer);
                this.peer.deauthorize();
            }

            if (this.fileCopier != null) {
                this.fileCopier.stop();
            }

            if (this.migrationService != null) {
                this.migrationService.stop();
            }

            if (this.migrationRestoreService != null) {
                this.migrationRestoreService.stop();
            }

            // stop the bandwidth rate service
            if (bandwidthRateService != null) {
                bandwidthRateService.stopService();
                bandwidthRateService = null;
            }

            // Uses the old model, so it must run before the model is deleted.
            resetMigrationConfig();

            // reset
            this.getModel().delete();

            // Remove files
            {
                deleteFile(CpsFolders.getLoginKeyFile());
                deleteFile(CpsFolders.getProvidedSecurityKeyFile());
                deleteFile(CpsFolders.getFileCopierFile());
                deleteFile(CpsFolders.getPACFile());

                File cacheDir = new File(this.config.serviceBackup.backup.cachePath.getValue());
                // Cache deletion is reported on both the log and stdout.
                boolean cachedDeleted = FileUtility.deleteAll(cacheDir, true, false);
                if (cachedDeleted) {
                    log.info("CACHE DELETED cacheDir=" + cacheDir);
                    System.out.println("CACHE DELETED cacheDir=" + cacheDir);
                }
            }

            // reset identity
            this.identityInfo.reset(newGuid, reason);
            this.dataKeyStorage.teardown();

            // reset config
            String userhome = this.config.userHome.getValue();
            try {
                // Deferred again so that the reload below leaves fromXmlPost to loadModel, as in
                // the constructor.
                ConfigUpgradeToolInterface configUpgradeTool = ServiceConfig.getUpgradeToolInterface();
                configUpgradeTool.setDeferred(true);
                this.config.delete();
                loadConfig();
            } catch (Exception e) {
                DebugException d = new DebugException("Exception reloading config " + e, e);
                log.warn(d.getMessage(), d);
            }
            configureStartMenu(this.config.systrayOnStartup.getValue().booleanValue());

            // reset keys.
            this.dataKeyStorage.init();

            // reload model, save some things
            ReplaceDeviceModel replaceDeviceModel = this.model.getReplaceDeviceModel();
            AuthorityFallbacks fallbacks = this.getModel().getFallbacks();
            this.model = null;
            loadModel();
            // The reloaded model is marked as not first run.
            this.model.getAppState().setFirstRun(false);
            this.model.setReplaceDeviceModel(replaceDeviceModel);
            this.model.setFallbacks(fallbacks);

            boolean configChanged = false;
            if (LangUtils.hasValue(userhome)) {
                configChanged |= storeUserHome(userhome);
                if (configChanged) {
                    log.info("DEAUTH:: Retained userhome=" + userhome);
                    getConfig().save();
                }
            }

            this.fileCopier = new FileCopierWorker(this.model.getCopyQueue());
            this.fileCopier.start();

            // save for home-view display
            this.getModel().getAppState().setLastAuthorizedTime(lastAuth);

            // A reauthorize error is kept only if the user had been authenticated before this
            // call.
            if (authenticated && reauthorizeError != null) {
                this.model.getAppState().setReauthorizeError(reauthorizeError);
            }

            this.model.getSocial().notifyObservers();
            this.model.save();

            // During start-up these layers are built by start() itself, so rebuilding them here is
            // skipped.
            if (!this.starting) {
                this.ui.addObservers();
                if (!loggingIn) {
                    this.ui.sendComputerLicense(false);
                }
                // Clears HTTP auth tokens held by the UI, so existing HTTP sessions must
                // authenticate again against the reset state.
                this.ui.clearHttpAuthTokens();

                // stop current PAC proxy
                ProxyAutoConfigService.stop();
                // restart so it works after deleting all files
                try {
                    ProxyAutoConfigService.start(getConfig(), getNativeHelper(), getUI());
                } catch (Exception ex) {
                    log.warn("Failed to start PAC service, will use any existing local pac config", ex);
                }

                // New MessageProvider, PeerController and BackupController. The old peer was
                // unregistered from the bus above, and this call registers the new one.
                initPeerControllers();

                if (this.backup != null && this.model.isAuthorized()) {
                    this.backup.setUp();
                }

                initMigrationServices();

                // Same init order as in start(). Agent registration raises AgentExistsException
                // when an agent is already present, and each init method catches it and keeps the
                // existing agent.
                if (this.peer != null) {
                    try {
                        this.peer.init();
                        initMessengers(getPeer().getPeerLayer(), model.getPeerNetwork());
                        initSettings(authorityMessenger, getPeer().getPeerLayer());
                        initPlanNetwork(noAuthMessenger, authorizedMessenger, getPeer().getPeerLayer(), model.getPeerNetwork());
                        initSecurityManager(getPeer().getPeerLayer());
                        this.peer.start();
                    } catch (PeerException e) {
                        DebugException d = new DebugException("Exception restarting peer layer! " + e, e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }
        } finally {
            this.writeAppLog();

            log.info("DEAUTHORIZE FINISHED");
        }
    }

    /**
     * The key type follows from what the response carried: a data key means AccountPassword, only
     * a secure data key means PrivatePassword, and neither means CustomKey. The change flags are
     * computed before setKeys overwrites the model. They tell the backup controller whether the
     * key material changed.
     */
    public void authorize(CPCLoginMessage request, CPCLoginResponseMessage msg, String passwordHashv1_1,
                          boolean userManuallyEnteredPassword, boolean autoAuth, boolean deferred) {

        int myUserId = msg.getUserId();
        CPLicense lic = msg.getLicense();
        DataKey loginKey = msg.getLoginKey();
        DataKey dataKey = msg.getDataKey();
        SecureDataKey secureDataKey = msg.getSecureDataKey();
        SecureDataKeyQA secureDataKeyQA = msg.getSecureDataKeyQA();
        Long authDate = msg.getAuthDate();
        Long newGuid = msg.getNewGuid();

        log.trace("BackupService", "authorize", new Object[] { "myUserId=" + myUserId, lic, loginKey, dataKey,
                secureDataKey, secureDataKeyQA, passwordHashv1_1, Boolean.valueOf(userManuallyEnteredPassword) });
        log.info("AUTHORIZE with CPC - " + lic);

        User myUser = getModel().getSocial().getUser(myUserId);
        assert (myUser != null) : "Should have already added the user to the model.";

        // These asserts only run with assertions enabled. A null loginKey from the message leaves
        // the stored one in place.
        assert loginKey != null || this.dataKeyStorage.getLoginKey() != null : "We must have a login key before we authorize.";
        if (loginKey != null) {
            this.dataKeyStorage.saveLoginKey(loginKey);
        }

        SecurityKeyType securityKeyType = SecurityKeyType.AccountPassword;
        if (dataKey == null && secureDataKey != null) {
            securityKeyType = SecurityKeyType.PrivatePassword;
        } else if (dataKey == null && secureDataKey == null) {
            securityKeyType = SecurityKeyType.CustomKey;
        }

        // Import the custom key file if enterprise, custom key and no data key exists yet
        boolean enterprise = this.config.orgType.isEnterprise();
        boolean custom = SecurityKeyType.CustomKey == securityKeyType;
        // Enterprise only, and only when no data key exists yet and the key type is custom. The
        // import file is deleted after a successful read.
        if (enterprise && !getModel().dataKeyExists() && custom) {
            String filename = CpsFolders.getProvidedSecurityKeyFile();
            File securityKeyFile = new File(filename);
            if (securityKeyFile.exists()) {
                boolean read = false;
                log.info("IMPORT custom security key from " + filename);
                try {
                    byte[] bytes = FileUtility.readBytes(filename);
                    if (bytes != null && bytes.length > 0) {
                        String key = new String(bytes);
                        if (key.trim().equalsIgnoreCase(GENERATE)) {
                            dataKey = new DataKey();
                        } else {
                            dataKey = new DataKey(key);
                        }
                        read = true;
                        deleteFile(securityKeyFile);
                        log.info("  Security key imported");
                    }
                } catch (FileNotFoundException e) {
                    log.debug("Unable to read import_key, no file found. " + filename);
                } catch (Throwable e) {
                    log.warn("Unable to read local security key file, " + e.getMessage());
                }
                if (!read) {
                    log.warn("Unable to import custom security key file from " + filename);
                }
            }
        }

        boolean typeChanged = getModel().getSecurityKeyType() != securityKeyType;
        boolean sdkChanged = secureDataKey != null && !LangUtils.equals(secureDataKey, getModel().getSecureDataKey());
        boolean sdkQAChanged = !LangUtils.equals(secureDataKeyQA, getModel().getSecureDataKeyQA());

        // If the secure data key is bad and no data key was received, retain the existing data key.
        if (dataKey == null && getModel().dataKeyExists() && getModel().isSecureDataKeyBad()) {
            dataKey = getModel().getDataKey();
        }

        User user = getMyUser();
        // Identity now takes the username and org from the model's user for this computer.
        this.identityInfo.authorize(user.getUsername(), user.getOrgName(), null, authDate, newGuid);
        this.identityInfo.log();

        getModel().setKeys(securityKeyType, dataKey, secureDataKey, secureDataKeyQA);

        checkForBadSecureDataKey(request, msg, autoAuth, deferred, sdkChanged);

        getBackupController().setDataKey(getModel().getDataKey(), false, typeChanged || sdkChanged || sdkQAChanged);

        // Handle license update, re-auth
        changeLicense(lic, passwordHashv1_1, userManuallyEnteredPassword);

        getModel().getSocial().notifyObservers();
        initBandwidthRateModules();
    }

    /**
     * Three cases. A bad-key flag with no data key clears the flag. A manual, deferred login whose
     * response has a secure data key but no data key, and whose key is unchanged, stores the
     * request's data key as PrivatePassword and sets the flag so the UI prompts for an archive
     * password. An auto login with the flag set clears it once the key has changed.
     */
    private void checkForBadSecureDataKey(CPCLoginMessage request, CPCLoginResponseMessage msg, boolean autoAuthorize,
                                          boolean deferred, boolean isSecureDataKeyChanged) {
        try {
            log.trace("CREATE_ARCHIVE_KEY:: autoAuthorize={}, deferred={}, messageSecureDataKey={}, isSecureDataKeyChanged={}, dataKeyExists={}",
                    autoAuthorize, deferred, isSecureDataKeyChanged, msg.getSecureDataKey(), getModel()
                    .dataKeyExists(), msg);

            // Do I have a bad sdk but no dk?
            // then disable (make up a new one at next login)
            if (getModel().isSecureDataKeyBad() && !getModel().dataKeyExists()) {
                log.info("CREATE_ARCHIVE_KEY:: DISABLE. We lost our data key so we can't create an archive password.");
                getModel().setSecureDataKeyBad(false);
                getModel().save();
            } else if (!autoAuthorize && deferred && msg.getDataKey() == null) {
                if (msg.getSecureDataKey() != null) {
                    // Mark secure data key bad, which will allow user to reset and create a new key

                    assert request.getDataKey() != null;

                    if (!isSecureDataKeyChanged) {
                        log.info("CREATE_ARCHIVE_KEY:: ENABLE. Need to prompt user to create an archive password.");
                        getModel().setKeys(SecurityKeyType.PrivatePassword, request.getDataKey(),
                                msg.getSecureDataKey(), msg.getSecureDataKeyQA());
                        getModel().setSecureDataKeyBad(true);
                        getModel().save();
                        getUI().sendComputerLicense(false);
                    } else {
                        log.trace("CREATE_ARCHIVE_KEY:: Not enabling prompt, key changed. User already existed.");
                    }
                }
            } else if (autoAuthorize && getModel().isSecureDataKeyBad()) {
                if (isSecureDataKeyChanged) {
                    // User has changed their key
                    log.info("CREATE_ARCHIVE_KEY:: DISABLE. User has created an archive password.");
                    getModel().setSecureDataKeyBad(false);
                    getModel().save();
                    getUI().sendComputerLicense(false);
                } else {
                    log.trace("CREATE_ARCHIVE_KEY:: Not disabling, key didn't change. Still waiting for user to create.");
                }
            }
        } catch (Throwable e) {
            log.warn("CREATE_ARCHIVE_KEY:: Unexpected exception.", e);
        }
    }

    private void deleteFile(String filename) {
        deleteFile(new File(filename));
    }

    /**
     * Outcomes are reported both to the log and to stdout. An exception counts as not deleted.
     */
    private void deleteFile(File file) {
        boolean deleted = false;
        try {
            deleted = FileUtility.deleteAll(file);
        } catch (Exception e) {
            log.warn("" + e.getMessage(), e);
        }

        if (deleted) {
            log.info("DELETED file=" + file);
            System.out.println("DELETED file=" + file);
        } else {
            log.warn("FAILED to delete file=" + file);
            System.out.println("FAILED to delete file=" + file);
        }
    }

    /**
     * With a password hash present, the auto-login hash in config is updated when the user typed
     * the password or the stored hashes already agreed, auto-login is on, and the value differs.
     * The offline hash always takes the new value. The backup layer is set up on first license or
     * told the license changed, and the UI learns whether the config password changed.
     */
    public void changeLicense(CPLicense lic, String passwordHashv1_1, boolean userManuallyEnteredPassword) {
        log.trace("CPService", "changeLicense", lic);

        boolean updatedConfigPassword = false;
        ServiceUIConfig uiConfig = this.config.serviceUI;
        if (LangUtils.hasValue(passwordHashv1_1)) {
            // If the password has been reset, ensure the ui conf agrees
            if (userManuallyEnteredPassword || validateAutoLogin()) {
                if (uiConfig.autoLogin.getValue().booleanValue()) {
                    String current = passwordHashv1_1;
                    String old = uiConfig.autoLoginPasswordHash.getValue();
                    if (!LangUtils.equals(current, old)) {
                        uiConfig.autoLoginPasswordHash.setValue(passwordHashv1_1);
                        saveConfig();
                        updatedConfigPassword = true;
                    }
                }
            }

            // Set the offline hash to this authentication hash
            getIdentityInfo().setOfflinePasswordHash(passwordHashv1_1);
        }

        getModel().getAppState().setReauthorizeError(null);
        getModel().setLicense(lic, false);
        getModel().save();

        if (!backup.isSetUp()) {
            backup.setUp();
        } else {
            backup.licenseChanged();
        }
        getModel().save();
        getUI().sendComputerLicense(updatedConfigPassword);
    }

    /**
     * False unless both hashes are non-empty and exactly equal.
     */
    private boolean validateAutoLogin() {
        String autoLoginPasswordHash = getConfig().serviceUI.autoLoginPasswordHash.getValue();
        String offlinePasswordHash = getIdentityInfo().getOfflinePasswordHash();
        if (LangUtils.hasValue(autoLoginPasswordHash) && LangUtils.hasValue(offlinePasswordHash)) {
            return offlinePasswordHash.equals(autoLoginPasswordHash);
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the stored form in two stages. The clear password is hashed with the auth-rule
     * salt, then hashed again with the salt taken from the stored hash, and the result is
     * compared. It is always false when not authorized or when either value is empty.
     */
    public boolean isPasswordMatch(String clearTextPassword) {
        String currentHashV1_1 = getIdentityInfo().getOfflinePasswordHash();
        if (getModel().isAuthorized() && LangUtils.hasValue(clearTextPassword) && LangUtils.hasValue(currentHashV1_1)) {
            byte[] saltV1 = getModel().getAuthRules().getSalt();
            String hashV1 = StringHasher.C42.hash(clearTextPassword, saltV1);

            byte[] saltV1_1 = ClientStringHasher.C42V2.getSalt(currentHashV1_1);
            String hashV1_1 = ClientStringHasher.C42V2.hash(hashV1, saltV1_1);

            return hashV1_1.equals(currentHashV1_1);
        } else {
            return false;
        }
    }

    public List<CommandResult> runCommand(String flat) {
        return command.runAll(flat);
    }

    /**
     * Get the Windows registry value at `Software\Microsoft\Windows\CurrentVersion\Run` for the CrashPlanTray
     *
     * @param isRoot should we include the root account startup argument?
     * @return the full value of the registry node
     * @throws IOException if the tray executable path cannot be resolved
     */
    @VisibleForTesting
    protected static String getWindowsTrayRunRegistryValue(boolean isRoot) throws IOException {
        if (CPVersion.getVersion() >= 1440997200510L) {
            String absoluteTrayExePath = new File(".", WIN_TRAY_EXE_PATH).getCanonicalPath();

            if (isRoot) {
                return '"' + absoluteTrayExePath + "\" " + WIN_TRAY_ARGUMENTS_ROOT;
            } else {
                return '"' + absoluteTrayExePath + "\" " + WIN_TRAY_ARGUMENTS_USER;
            }
        }

        return new File(".", WIN_TRAY_LEGACY_EXE_PATH).getCanonicalPath();
    }

    /**
     * Configure whether CPTray should be set to run at startup (Windows only).
     *
     * SHOW systray on startup: Add a run registry key to launch the tray.
     *
     * HIDE systray on startup: Delete the run registry key.
     *
     * In both cases any old tray shortcut in the common startup folder is deleted.
     *
     * @param includeCPT true to run the tray at startup
     */
    public void configureStartMenu(boolean includeCPT) {
        if (!this.librariesLoaded) {
            return;
        }
        try {
            if (SystemProperties.isOs(Os.Windows) && !SystemProperties.isDevEnv()) {
                boolean root = SystemProperties.isRootInstall();

                // 1. setup/remove registry key start menu entry
                if (includeCPT) {
                    String value = getWindowsTrayRunRegistryValue(root);

                    if (root) { // Command was run as root, configure HKLM
                        log.info("Creating CrashPlanTray run registry key in HKLM. cptExePath={}", value);
                        RegistryEditor.getLocalMachine().setValue(WIN_RUN_REGISTRY_KEY_PATH, WIN_RUN_REGISTRY_KEY_NAME,
                                value);
                    } else { // Command was run as user, configure HKCU
                        log.info("Creating CrashPlanTray run registry key in HKCU. cptExePath={}", value);
                        RegistryEditor.getCurrentUser().setValue(WIN_RUN_REGISTRY_KEY_PATH, WIN_RUN_REGISTRY_KEY_NAME,
                                value);
                    }
                } else {
                    boolean deleted = false;
                    if (root) {
                        deleted = NativeRegistryEditor.getLocalMachine().deleteValue(
                                WIN_RUN_REGISTRY_KEY_PATH,
                                WIN_RUN_REGISTRY_KEY_NAME);
                    } else {
                        deleted = NativeRegistryEditor.getCurrentUser().deleteValue(
                                WIN_RUN_REGISTRY_KEY_PATH,
                                WIN_RUN_REGISTRY_KEY_NAME);
                    }
                    if (!deleted) {
                        log.warn("Unable to delete CrashPlanTray registry key. Delete failed.");
                    } else {
                        log.info("Deleted CrashPlanTray registry key.");
                    }
                }

                // 2. remove system-level common start link left by older installs
                String shortcutBase = getAppBaseName();
                if (this.config.orgType.isEnterprise()) {
                    shortcutBase += " PROe";
                } else if (this.config.orgType.isBusiness()) {
                    shortcutBase += " PRO";
                }
                // The common startup folder is read from the registry rather than computed.
                String startupPath = RegistryEditor.getLocalMachine().getValue("Software/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders", "Common Startup");
                final String cptFileName = shortcutBase + " Tray.lnk";
                File startupShortcut = new File(startupPath + "/" + cptFileName);
                if (startupShortcut.exists() && startupShortcut.isFile()) {
                    log.info("Deleting old common startup shortcut; startupShortcut={}", startupShortcut);
                    startupShortcut.delete();
                }
            } else {
                log.trace("NOT IMPLEMENTED - configure show or hide CPT");
            }
        } catch (Throwable e) {
            log.error("Exception configuring start menu! " + e, e);
        }
    }

    /**
     * Alert changes are saved and pushed to observers before the download starts, so the UI shows
     * progress and clears any earlier failure first.
     */
    public void downloadPatches(Collection<PatchFile> patchFiles) {
        getModel().getAlerts().addReplace(new DownloadingPatchAlert());
        getModel().getAlerts().remove(PatchFailedAlert.GUID); // clear error if any
        getModel().save();
        getModel().getAlerts().notifyObservers(); // allow prompt ui update
        this.downloadMgr.start(patchFiles);
    }

    /**
     * Prefers the address of a live session to the authority. Otherwise it uses the CPC's primary
     * address. If not authorized, there is no CPC, or the address is still null, it falls back to
     * the configured authority address. The result can be null.
     */
    @Override
    public String getDownloadHost() {
        String downloadHost = null;
        Computer cpc = getCPC();
        if (cpc != null) {
            if (getModel().isAuthorized()) {
                RemotePeer cpcPeer = getPeer().getCPC();
                Session session = null;
                if (cpcPeer.isConnected() && ((session = cpcPeer.getSession()) != null)) {
                    // Pick the authority address which we are already connected to for patches
                    ILocation remoteLocation = session.getRemoteLocation();
                    downloadHost = remoteLocation.getAddress();
                    log.info("Connected to authority. Using remote location address - downloadHost={}", downloadHost);
                } else {
                    downloadHost = cpc.getAddress();
                    log.info("Not connected to authority. Using primary address - downloadHost={}", downloadHost);
                }
            }
        }
        if (downloadHost == null) {
            // will happen if not authorized or no cpc
            AuthorityLocation loc = getConfig().servicePeer.authority.getValue();
            downloadHost = (null == loc) ? null : loc.getAddress();
            log.info("Using authority from config - downloadHost={}", downloadHost);
        }
        return downloadHost;
    }

    @Override
    public long getMyGuid() {
        return this.identityInfo.getGuid();
    }

    public IdentityInfo getIdentityInfo() {
        return this.identityInfo;
    }

    /**
     * Alerts are saved and observers notified only when something was actually removed. If
     * PatchManager says a patch must be applied, the service waits 30 seconds for the upgrade
     * script to stop it, then stops itself.
     */
    @Override
    public void filesDownloaded() {
        boolean removed = getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
        boolean removedFail = getModel().getAlerts().remove(PatchFailedAlert.GUID);
        if (removed || removedFail) {
            getModel().save();
            getModel().getAlerts().notifyObservers();
        }

        // apply the patch
        if (PatchManager.run(this, false, false)) {
            log.info("Waiting 30 seconds for upgrade script to shutdown service...");
            ThreadUtils.sleep(30000);
            log.info("Stopping to run a patch.");
            stop();
        }
    }

    /**
     * Swaps the downloading alert for a failure alert and pushes the change to observers.
     */
    @Override
    public void downloadFailed() {
        getModel().getAlerts().remove(DownloadingPatchAlert.GUID);
        getModel().getAlerts().addReplace(new PatchFailedAlert());
        getModel().save();
        getModel().getAlerts().notifyObservers();
    }

    @Override
    public void restartDownload() {
        reconnectAuthority();
    }

    /**
     * Does nothing without a CPC. The 500 ms pause between disconnect and reconnect is there so
     * the UI sees the disconnect. connectCPC(true) runs whether or not a direct connect was
     * attempted.
     */
    public void reconnectAuthority() {
        Computer cpc = getCPC();
        if (cpc != null) {
            // clear the error since we are restarting the download
            boolean removed = getModel().getAlerts().remove(PatchFailedAlert.GUID);
            if (removed) {
                getModel().save();
                getModel().getAlerts().notifyObservers(); // allow prompt ui update
            }
            long guid = cpc.getGuid();
            getPeer().disconnect(guid);
            ThreadUtils.delay(500); // give the UI 1/2 sec to receive the disconnect before reconnecting
            // Without an address there is nothing to connect to, and the peer group would retry it for ever.
            if (LangUtils.hasValue(cpc.getAddress())) {
                PeerLocation location = cpc.getLocation();
                ILocation publicLocation = cpc.getPublicLocation();
                getPeer().getPeer().getPeerGroup().connectPeer(location, publicLocation);
            }
            getPeer().connectCPC(true);
        }
    }

    /**
     * This is called when any remote peer connects to us. It checks the local end of the new session against the
     * network blacklist and the LAN/WAN overrides, then notifies the UI.
     */
    public void connected(long remoteGuid) {

        // 1. check localEnd location
        boolean blackListed = false;

        RemotePeer rp = getPeer().getRemotePeer(remoteGuid);
        if (rp != null) {
            Session s = rp.getSession();
            if (s != null) {
                Location localLocation = s.getLocalLocation();
                String address = (localLocation != null) ? localLocation.getAddress() : null;
                if (address != null) {
                    // blacklisting is only checked on Windows and Mac
                    if (SystemProperties.isOs(Os.Windows) || SystemProperties.isOs(Os.Macintosh)) {
                        blackListed = NetworkBlacklist.isBlackListed(address,
                                this.config.serviceBackup.networkInterfacesExcluded.getValue(),
                                this.config.serviceBackup.wirelessNetworksExcluded.getValue(), getNativeHelper());
                        if (blackListed) {
                            log.info("Session blacklisted. remoteGuid=" + remoteGuid + ", localLocation=" + localLocation);
                            s.setBlacklisted(true);
                        }
                    }

                    final boolean wasLAN = s.isSiteLocal();
                    PatternList networks = wasLAN ? this.config.serviceBackup.wanNetworks
                            .getValue() : this.config.serviceBackup.lanNetworks
                            .getValue();
                    log.debug("Determine network type, LAN or WAN. lan={}, address={}, networks={}", wasLAN,
                            address, networks);
                    for (String cidr : networks.getPatternStrings()) {
                        try {
                            CIDRUtils subnet = new CIDRUtils(cidr);
                            boolean override = subnet.isInRange(address);
                            log.debug("  Determine network type result -- address={}, isInRange={}, networks={}",
                                    address, override, networks);
                            if (override) {
                                boolean newNetworkTypeLAN = !wasLAN;
                                String str = (newNetworkTypeLAN ? "LAN" : "WAN");
                                log.info("Use network type {}, override default. cidr={}, address={}", str, cidr, address);
                                s.setSiteLocal(newNetworkTypeLAN);
                                break;
                            }
                        } catch (Throwable e) {
                            log.warn("Unable to determine network type LAN or WAN. lan={}, cidr={}, address={}", wasLAN, cidr, address, e);
                        }
                    }
                    if (wasLAN == s.isSiteLocal()) {
                        log.debug("Keep using default network type. lan={}, address={}", wasLAN, address);
                    }
                }
            }
        }

        // 2. notify the UI
        getUI().sendComputerConnected(remoteGuid, blackListed);

        getModel().getRestoreQueue().notifyObservers();
    }

    /**
     * True while a download or apply patch alert is present.
     */
    public boolean isUpgrading() {
        AlertModel alerts = this.model.getAlerts();
        boolean upgrading = alerts.get(DownloadingPatchAlert.GUID) != null
                || alerts.get(ApplyingPatchAlert.GUID) != null;
        return upgrading;
    }

    /**
     * If the config lacks an authority address, it is rebuilt from the model's CPC: the full
     * address becomes primary and the public address becomes secondary. It is saved only when the
     * CPC actually has an address.
     */
    private void checkAuthority() {
        AuthorityLocation authority = getConfig().servicePeer.authority.getValue();
        if (authority == null || !LangUtils.hasValue(authority.getAddress())) {
            Computer cpc = getCPC();
            if (cpc != null) {
                if (LangUtils.hasValue(cpc.getAddress())) {
                    AuthorityLocation newAuthority = AuthorityLocation.copy(authority);
                    newAuthority.setAddress(cpc.getFullAddress());
                    newAuthority.setSecondaryAddress(cpc.getPublicAddress());
                    log.warn("MISSING authority in config, saving from model! " + newAuthority);
                    getConfig().servicePeer.authority.setValue(newAuthority);
                    getConfig().save();
                }
            }
        }
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    /**
     * Runs every 5 minutes (300000 ms). A missing default config file stops the service, and false
     * is returned.
     */
    public class FilesRemovedSystemCheck implements ISystemCheck {
        @Override
        public long getDelay() {
            // 5 mins
            return 5 * 60 * 1000;
        }

        @Override
        public boolean performCheck() {
            // Stop the service if the default config file has been removed.
            File defaultConfigFile = getConfig().getDefaultConfig();
            if (!defaultConfigFile.exists()) {
                String msg = "Default config file has been removed!! Stopping CPService";
                log.error(msg, new DebugException(msg));
                CPService.stop();
                return false;
            }
            return true;
        }
    }

    @Override
    public boolean isListenForBackup() {
        return getConfig().servicePeer.listenForBackup.getValue().booleanValue();
    }

    @Override
    public PeerLocation getListenLocation() {
        ILocation loc = getConfig().getLocation();
        return new PeerLocation(getMyGuid(), loc);
    }

    /**
     * Saves the config and schedules a later push through the config updater.
     */
    public void saveConfig() {
        _saveConfig();
        getConfigUpdater().schedule();
    }

    /**
     * Saves, then sends immediately without waiting for a result.
     */
    public void saveConfigNow() {
        _saveConfig();
        getConfigUpdater().send();
    }

    /**
     * Saves, then sends and blocks for up to waitMillis for the updater's result.
     */
    public ConfigUpdater.Result saveConfig(long waitMillis) {
        _saveConfig();
        return getConfigUpdater().sendAndBlock(waitMillis);
    }

    /**
     * Every save variant also pushes the new config to the UI, sends app state to the tray and
     * rewrites the app log, so the UI controller must exist.
     */
    private void _saveConfig() {
        getConfig().save(true);
        getUI().sendConfigResponse(null);
        getUI().sendAppStateToTray();
        writeAppLog();
    }

    public static String getAppBaseName() {
        if (appBaseName == null) {
            appBaseName = SystemProperties.getOptional("appBaseName", "CrashPlan");
        }
        return appBaseName;
    }

    /**
     * Built from the app base name, with the whole address lower-cased.
     */
    public static String getSupportEmail() {
        return ("support@" + getAppBaseName() + ".com").toLowerCase();
    }

    /**
     * os.name comes from SystemProperties.getOsName rather than the raw property. Other values are
     * added only when present, and the timezone is the default zone's ID.
     */
    public void addComputerProperties(Properties props) {
        props.setProperty("os.name", SystemProperties.getOsName());
        addProperty(props, "os.version");
        addProperty(props, "os.arch");
        addProperty(props, "java.version");
        props.setProperty("timezone", TimeZone.getDefault().getID() + "");
    }


    private void addProperty(Properties props, String name) {
        String value = SystemProperties.getOptional(name);
        if (value != null) {
            props.setProperty(name, value);
        }
    }

    /**
     * Update the local social network model from its current contents.
     */
    public void updateSocialNetwork() {
        SocialNetworkModel social = getModel().getSocial();
        updateSocialNetwork(getMyUser().getUserId(), null, social.getUsers(), social.getComputers(),
                social.getTargetComputerUsages(), true, true);
    }

    /**
     * Update the local social network model with the given users, computers and usages.
     */
    public void updateSocialNetwork(int myUserId, Long socialNetworkDate, Collection<User> users,
                                    Collection<Computer> computers, Collection<TargetComputerUsage> targetComputerUsages, boolean reset, boolean notifySocial) {

        AlertModel alerts = getModel().getAlerts();
        boolean alertsChanged = false;
        boolean configChanged = false;

        // 1. make sure they aren't trying to change the location and addresses
        Computer cpc = this.getCPC();
        // Only the first CPC computer in the list is handled, because of the break at the end of
        // this loop body.
        for (Computer c : computers) {
            if (!c.isCpc()) {
                continue;
            }

            // handle guid changed
            if (cpc.getGuid() != c.getGuid()) {
                mergeOrSplitAuthority(cpc, c, true);
                notifySocial = true;
            }

            String existingPrimaryAddress = cpc.getFullAddress();
            String existingSecondaryAddress = cpc.getPublicAddress();

            // A valid authority-provided primary address is written to config only for enterprise
            // orgs and only when either address differs. It is also added to the fallbacks. An
            // invalid one makes the incoming computer keep the existing addresses.
            Location primaryAddress = Location.getValidLocation(c.getFullAddress());
            if (primaryAddress != null) {
                Location secondaryAddress = Location.getValidLocation(c.getPublicAddress());
                log.info("Using authority provided addresses. primaryAddress=" + primaryAddress
                        + (secondaryAddress != null ? (", secondaryAddress=" + secondaryAddress) : ""));
                if (getConfig().orgType.isEnterprise()) {
                    if (!LangUtils.equals(existingPrimaryAddress, primaryAddress.getFullAddress())
                            || !LangUtils.equals(existingSecondaryAddress,
                            (secondaryAddress != null ? secondaryAddress.getFullAddress() : null))) {
                        log.info("Setting authority addresses from server in config. primaryAddress=" + primaryAddress
                                + ", secondaryAddress=" + secondaryAddress + ", existingPrimaryAddress="
                                + existingPrimaryAddress + ", existingSecondaryAddress="
                                + existingSecondaryAddress);
                        AuthorityLocation auth = this.getConfig().servicePeer.authority.getValue();
                        auth.setAddress(primaryAddress.getFullAddress());
                        auth.setSecondaryAddress(secondaryAddress != null ? secondaryAddress.getFullAddress()
                                : null);
                        if (c.getTransportPublicKey() != null) {
                            auth.setTransportPublicKey(c.getTransportPublicKey());
                        }
                        this.getConfig().servicePeer.authority.setValue(auth);
                        saveConfig();
                        configChanged = true;
                        log.debug("Got new authority address from authority, adding to authority fallbacks list; primaryAddress={}, secondaryAddress={}",
                                primaryAddress, secondaryAddress);
                        getModel().getFallbacks().addFallback(primaryAddress.getFullAddress(),
                                secondaryAddress != null ? secondaryAddress.getFullAddress() : null);
                        getModel().save();
                    }
                }
            } else {
                // Keep our last known addresses
                log.info("Retaining original authority addresses! newPrimaryAddress=" + c.getFullAddress()
                        + ", newSecondaryAddress=" + c.getPublicAddress() + ", existingPrimaryAddress: "
                        + existingPrimaryAddress + ", existingPrimaryAddress: " + existingSecondaryAddress);
                c.setAddress(existingPrimaryAddress);
                c.setPublicAddress(existingSecondaryAddress);
            }
            break;
        }

        // take down my backup sets against computers that no longer exist.
        getBackupController().swapBackupComputers(computers);

        // 2. clear old alerts
        if (reset) {
            alertsChanged |= alerts.removeType(FriendSpaceRequestAlert.class);
            alertsChanged |= alerts.removeType(FriendInviteRequestAlert.class);
        }

        // NOTE: the order of the following operations is important!!!

        // 3. get invited friends for notification
        Set<Integer> invitedFriendsByUserId = new HashSet<Integer>();
        // Taken before the update, so the acceptance alert below can detect users who were invited
        // and have now accepted.
        List<User> localUsers = getModel().getSocial().getUsers();
        for (User u : localUsers) {
            if (u.getUserId() == myUserId) {
                continue;
            }
            if (u.isInvited()) {
                invitedFriendsByUserId.add(u.getUserId());
            }
        }

        // 4. verify mount info
        new VerifyMountInfoCmd(getPeer(), getModel().getSocial(), targetComputerUsages).execute();

        // 5. add or remove provider models
        addRemoveProviderModels(computers);

        // 6. check for new storage nodes
        boolean reauthorize = false;
        // Only enterprise orgs check for new storage nodes. A true result triggers reauthorize at
        // the end of the method.
        if (getConfig().orgType.isEnterprise()) {
            reauthorize = new UsingNewStorageNodesCmd(getModel().getSocial(), computers).execute();
        }

        // 7. update social network
        int oldOrgId = getMyUser().getOrgId();
        getModel().getSocial().update(users, computers, targetComputerUsages, reset);
        if (socialNetworkDate != null) {
            log.info("Setting social network date. socialNetworkDate=" + socialNetworkDate);
            getModel().getSocial().setSocialNetworkDate(socialNetworkDate);
        }
        // An org change invalidates the migration config, which is reset.
        int orgId = getMyUser().getOrgId();
        if (orgId != oldOrgId) {
            resetMigrationConfig();
        }

        // 8. Now update the mergeProviderSocial with local social
        mergeProviders();

        // 9. Add push restore computers to the restore set.
        boolean notifyRestore = new AddPushRestoreComputersCmd(getModel()).execute();

        // 10. do final model cleanup and save
        getModel().save();
        getModel().getSocial().log();

        // 11. notify if changed
        if (notifySocial || notifyRestore) {
            getModel().getSocial().notifyObservers();
            getUI().sendComputerLicense(false);
        }
        if (notifyRestore) {
            getModel().getRestoreQueue().notifyObservers();
        }

        // Reconcile user and computer config's with social network
        {
            // users
            List<UserConfig> userConfigs = getConfig().socialNetwork.userConfigs.values();
            for (UserConfig userConfig : userConfigs) {
                int userId = userConfig.userId.getValue();
                User user = getModel().getSocial().getUser(userId);
                if (user == null) {
                    getConfig().socialNetwork.userConfigs.remove(userConfig);
                    configChanged = true;
                }
            }
            // computers
            List<ComputerConfig> computerConfigs = getConfig().socialNetwork.computerConfigs.values();
            for (ComputerConfig computerConfig : computerConfigs) {
                long guid = computerConfig.guid.getValue();
                Computer computer = getModel().getSocial().getComputer(guid);
                if (computer == null) {
                    getConfig().socialNetwork.computerConfigs.remove(computerConfig);
                    configChanged = true;
                }
            }
        }

        // Clear default manifest paths for computers and users that are no longer sources
        for (Computer computer : computers) {
            ComputerConfig cc = getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
            if (!computer.isSource() && cc != null && !cc.manifestPath.isLocked()
                    && LangUtils.hasValue(cc.manifestPath.getValue()) && cc.manifestPathDefault.getValue()) {
                if (LangUtils.hasValue(cc.manifestPath.getValue())) {
                    log.info("Resetting manifest path  --  guid={}, source={}, locked={}, manifestPath={}, manifestPathDefault={}",
                            computer.getGuid(), computer.isSource(), cc.manifestPath.isLocked(),
                            cc.manifestPath.getValue(), cc.manifestPathDefault.getValue());
                }
                cc.manifestPath.setValue(null);
                configChanged = true;
            }
        }
        // Users with no source computer lose their default, unlocked manifest path too.
        for (User user : users) {
            boolean sourceExists = false;
            List<Computer> userComputers = getModel().getSocial().getUserComputers(user.getUserId());
            for (Computer userComputer : userComputers) {
                sourceExists |= userComputer.isSource();
            }
            UserConfig uc = getConfig().socialNetwork.userConfigs.get(user.getUserId());
            if (!sourceExists && uc != null && !uc.manifestPath.isLocked()
                    && LangUtils.hasValue(uc.manifestPath.getValue()) && uc.manifestPathDefault.getValue()) {
                uc.manifestPath.setValue(null);
                configChanged = true;
            }
        }

        // Determine if listen for backup has changed and we have any backup sources
        if (!getConfig().servicePeer.listenForBackup.getValue()) {
            boolean sourceExists = false;
            for (Computer computer : computers) {
                sourceExists |= computer.isSource() && !computer.isSelf();
                // check for dest space offers
                if (!computer.isOwn()) {
                    User user = getModel().getSocial().getUser(computer.getUserId());
                    if (user.isOffered()) {
                        sourceExists = true;
                    }
                }
                if (sourceExists) {
                    break;
                }
            }
            if (sourceExists) {
                getConfig().servicePeer.listenForBackup.setValue(true);
                configChanged = true;
            }
        }

        if (configChanged) {
            saveConfig();
        }

        // 12. post alerts for new invites etc
        for (User user : users) {
            if (user.getUserId() == myUserId) {
                continue;
            }
            // An invite alert is raised only when the other user invited and initiated the
            // friendship. A space request alert needs a request that is not part of an invitation.
            // An accepted alert needs acceptance of a friendship this user initiated while that
            // user was marked invited before the update.
            boolean invitation = user.getUserId() != myUserId && user.isInvited() && user.isFriendshipInitiator();
            FriendInviteRequestAlert inviteReqAlert = new FriendInviteRequestAlert(user.getUserId(),
                    user.getDisplayName());
            if (invitation) {
                alertsChanged |= alerts.add(inviteReqAlert);
            } else {
                alertsChanged |= alerts.remove(inviteReqAlert.getGuid());
            }

            FriendSpaceRequestAlert spaceReqAlert = new FriendSpaceRequestAlert(user.getUserId(), user
                    .getDisplayName());
            if (user.isRequestForSpace() && !invitation) {
                alertsChanged |= alerts.add(spaceReqAlert);
            } else {
                alertsChanged |= alerts.remove(spaceReqAlert.getGuid());
            }

            FriendInvitationAcceptedAlert acceptedAlert = new FriendInvitationAcceptedAlert(user.getUserId(), user
                    .getDisplayName());
            if (user.isAccepted() && invitedFriendsByUserId.contains(user.getUserId()) && !user.isFriendshipInitiator()) {
                alertsChanged |= alerts.add(acceptedAlert);
            }
        }

        if (alertsChanged) {
            getModel().save();
            alerts.notifyObservers();
        }

        if (reauthorize) {
            log.info("Reauthorizing due to social model change.");
            Authorizer.reauthorize();
        }
    }

    /**
     * Deletes the USMT config files and clears every migration path and timestamp in the model.
     * The model is not saved here.
     */
    private void resetMigrationConfig() {
        MigrationUtils.deleteUsmtConfFiles();
        getModel().setMigrationCoreConfigFilePath(null);
        getModel().setMigrationCustomConfigFilesPaths(null);
        getModel().setMigrationLatestStoredFileTimestamp(null);
    }

    /**
     * Updates the provider's own model, then re-runs the local update so the merge step sees the
     * new provider data.
     */
    public void updateProviderSocialNetwork(long providerClusterGuid, Collection<User> users,
                                            Collection<Computer> computers, Collection<TargetComputerUsage> targetComputerUsages) {
        ProviderSocialNetworkModel providerModel = getModel().getProviderSocial(providerClusterGuid);

        // verify mount info
        new VerifyMountInfoCmd(getPeer(), providerModel.getProviderSocial(), targetComputerUsages, providerClusterGuid)
                .execute();

        providerModel.updateProviderSocialNetwork(users, computers, targetComputerUsages);

        // Now update the mergeProviderSocial with local social
        updateSocialNetwork();
    }

    /**
     * Treated as a merge when the old authority computer carries an authority GUID, and as a split
     * otherwise. A provider merge with the new authority already connected stops after
     * disconnecting the old one. Otherwise both are disconnected, and the UI is given 500 ms
     * before the backup clients are adjusted.
     */
    private void mergeOrSplitAuthority(Computer oldAuth, Computer newAuth, boolean myAuthority) {
        String prefix = (myAuthority ? "MY" : "PROVIDER") + " AUTHORITY CHANGE:: ";
        boolean authorityGuid = oldAuth.isAuthorityGuid();
        boolean merge = authorityGuid;
        log.info(prefix + "OLD=" + oldAuth + ", NEW=" + newAuth + ", merge=" + merge);
        // remove and disconnect from cpc
        if (myAuthority) {
            getPeer().disconnectAndRemoveCPC();
        } else {
            getPeer().getPeer().getPeerGroup().removeAndDisconnectPeer(oldAuth.getGuid());
        }

        // for a provider authority merge, bail if already connected
        if (!myAuthority && merge) {
            if (getPeer().isConnected(newAuth.getGuid())) {
                return;
            }
        }

        getPeer().getPeer().getPeerGroup().removeAndDisconnectPeer(newAuth.getGuid());

        // delay and let the UI process the disconnect & remove of cpc.
        ThreadUtils.sleep(500);

        // On a split the old backup client stays but is no longer an authority. On a merge the old
        // client is removed, and the new client becomes the authority only for this machine's own
        // authority.
        if (!merge) {
            log.info(prefix + "SPLIT. authorityGuid=" + authorityGuid);
            BackupClient backupClient = getBackupController().getBackupClient(oldAuth.getGuid());
            if (backupClient != null) {
                backupClient.setAuthority(false);
            }
        } else {
            log.info(prefix + "MERGE. authorityGuid=" + authorityGuid);
            getBackupController().removeBackupClient(oldAuth.getGuid());
            BackupClient backupClient = getBackupController().getBackupClient(newAuth.getGuid());
            if (backupClient != null && myAuthority) {
                backupClient.setAuthority(true);
            }
        }
    }

    /**
     * Provider models whose GUID no longer appears in the incoming computers are removed.
     * getProviderSocial is called for every GUID in the new set, and its return value is not used.
     */
    private void addRemoveProviderModels(Collection<Computer> computers) {
        Set<Long> newProviderGuids = new HashSet<Long>();
        for (Computer c : computers) {
            if (c.isProviderAuthority()) {
                newProviderGuids.add(c.getProviderAuthorityGuid());
            }
        }

        // remove any existing provider models that no longer exist in receieved social
        List<Long> providerGuids = getModel().getProviderGuids();
        for (Long existingProviderGuid : providerGuids) {
            if (!newProviderGuids.contains(existingProviderGuid)) {
                log.info("PROVIDER: Removing old provider model. existingProviderGuid=" + existingProviderGuid);
                getModel().removeProviderSocial(existingProviderGuid);
            }
        }

        // add any new provider entries.
        for (Long newProviderGuid : newProviderGuids) {
            getModel().getProviderSocial(newProviderGuid);
        }
    }

    /**
     * Runs each provider's merge command. A changed provider authority GUID triggers
     * merge-or-split handling for that provider. The provider authority is reconnected when any of
     * its destinations has a null address.
     */
    private void mergeProviders() {
        List<Long> providerGuids = getModel().getProviderGuids();
        for (Long providerGuid : providerGuids) {
            ProviderSocialNetworkModel providerSocial = getModel().getProviderSocial(providerGuid);
            MergeProviderCmd pm = new MergeProviderCmd(getModel().getSocial(), providerSocial);
            MergeProviderCmd.ProviderMergeResult result = pm.execute();
            if (result != null) {
                if (result.hasAuthorityGuidChanged()) {
                    mergeOrSplitAuthority(result.oldProviderAuthority, result.newProviderAuthority, false);
                }
                // reconnect if any destination has a null address
                if (getModel().getSocial().hasNullAddressProviderDestinations(providerGuid)
                        || providerSocial.hasNullAddressDestinations()) {
                    this.getPeer().reconnect(result.newProviderAuthority.getGuid());
                }
            }
        }
    }

    /**
     * Re-applies the tray autostart setting whenever the config value changes.
     */
    public void handleEvent(ServiceConfig.Events.SystrayOnStartupModifiedEvent event) {
        configureStartMenu(getConfig().systrayOnStartup.getValue());
    }

    /**
     * Daemon watchdog started by exit() on Windows. It waits 8 seconds on itself, which nothing
     * notifies, then halts the JVM even if cleanup is still running. super.run() does nothing
     * because the thread has no Runnable target.
     */
    private static class WindowsShutdownThread extends Thread {
        public WindowsShutdownThread() {
            super("WindowsShutdownThread");
            super.setDaemon(true);
        }

        public void run() {
            super.run();
            synchronized (this) {
                try {
                    wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            log.debug("WindowsShutdownThread...calling halt.");
            Runtime.getRuntime().halt(0);
        }
    }

    public Integer getMaxMemoryHeapSize() {
        return maxMemoryHeapSize;
    }

    /**
     * Read from custom.properties and false when the key is absent.
     */
    public boolean isSsoEnabled() {
        return customProps.getOptionalBoolean("ssoAuth.enabled", false);
    }

    /**
     * Required only when SSO is also enabled.
     */
    public boolean isSsoRequired() {
        boolean required = customProps.getOptionalBoolean("ssoAuth.required", false);
        return (isSsoEnabled() && required);
    }

    /**
     * Defaults to a generic display text when custom.properties gives no provider.
     */
    public String getSsoProvider() {
        return customProps.getOptional("ssoAuth.provider", "single sign-on");
    }

    public void stopDownloadManager() {
        if (this.downloadMgr.isRunning()) {
            this.downloadMgr.stop();
        }
    }

    /**
     * Caches the archive hash strategy version of each backup id in the social model.
     */
    public void populateHashStrategyCache() {
        SocialNetworkModel social = this.model.getSocial();
        for (TargetComputerUsage usage : social.getTargetComputerUsages()) {
            HashStrategyHandler.setHashStrategyVersionForBackupId(new BackupId(usage.getSourceGuid(),
                    usage.getTargetGuid()), usage.getArchiveHashStrategyVersion());
        }
    }

    @Override
    public File downloadByHttp(URL url, File outputPath) throws IOException {
        return WGet.download(url, outputPath);
    }

    /**
     * Pulls the file from the CPC peer through the installs file-transfer module.
     */
    @Override
    public void downloadByMessaging(String srcPath, File outputPath) throws IOException {
        RemotePeer transferPeer = this.peer.getCPC();
        FileTransferService.getInstance().transfer(transferPeer, "installs", srcPath, outputPath.getPath(), 900000L,
                Level.DEBUG);
    }

    public CpsAppEventPublisher getAppEventPublisher() {
        return appEventPublisher;
    }

    /**
     * Synchronized and idempotent. cleanup and deauthorize set the field to null so that a later
     * call starts a new service.
     */
    private synchronized void initBandwidthRateModules() {
        if (bandwidthRateService != null) {
            return;
        }
        bandwidthRateService = new BandwidthDatarateServiceManager(this);
        bandwidthRateService.startService();
    }

    /**
     * The settings manager publishes through the authority messenger, with retries on the
     * scheduled service executor. Its agent is added to the peer layer. On a rebuild after
     * deauthorize the existing agent is kept, and registration is skipped.
     */
    private void initSettings(AuthorityMessenger messenger, PeerLayer peer) {
        SettingsStorageModel storage = getModel().getSettingsStorage();
        SettingsResolver resolver = new SettingsResolver();
        MessageFactory messageFactory = new MessageFactory();
        AuthoritySettingsProxy authProxy = new AuthoritySettingsProxy(messenger, messageFactory, storage);
        final long retryDelay = CpsProperty.Settings.PUBLISH_RETRY_WORKER_DELAY_MILLIS.getValue(TimeUnit.MILLISECONDS);
        SettingsUpdater updater = new SettingsUpdater(storage, authProxy, this.model, this.scheduledServiceExecutor,
                retryDelay);
        this.settingsMgr = new SettingsManager(storage, resolver, updater, authProxy, this.eventBus);
        try {
            peer.addRegularAgent(new SettingsAgent((SettingsMessageHandler) this.settingsMgr, this.msgReceiptExecutor));
        } catch (AgentExistsException e) {
            log.debug("Settings agent already exists, will use existing");
        }
    }

    /**
     * Enterprise only; other orgs leave planNetworkMgr null. The storage authorizer and the plan
     * agent are registered on the peer layer, and existing ones are kept.
     */
    private void initPlanNetwork(DefaultMessenger noAuthMessenger, AuthorizedMessageSender messenger,
                                 PeerLayer peer, PeerNetwork peerNetwork) {
        OrgType orgType = getConfig().orgType.get();
        if (orgType != OrgType.ENTERPRISE) {
            log.info("Not initializing V2 plan manager, unavailable for orgType {}", orgType);
            return;
        }

        PlanNetworkModel planNetworkModel = getModel().getPlanNetwork();
        PlanNetworkMessageFactory messageFactory = new PlanNetworkMessageFactory();
        StorageManager storageManager = new StorageManager(planNetworkModel, peer, peerNetwork, messageFactory,
                this.eventBus);
        PlanNetworkMessenger authProxy = new PlanNetworkMessenger(messenger, messageFactory);
        this.planNetworkMgr = new PlanNetworkManager(peerNetwork, planNetworkModel, this, storageManager, authProxy,
                this.model.getSocial(), this.eventBus, getMyGuid());
        StorageAuthorizer storageAuthorizer = new StorageAuthorizer(this.noAuthMessenger, this.dataKeyStorage,
                this.model.getSocial(), peerNetwork, this.eventBus);
        try {
            peer.addRegularAgent(storageAuthorizer);
        } catch (AgentExistsException e) {
            log.debug("StorageAuthorizer already registered as a peer agent, will use existing");
        }
        try {
            peer.addRegularAgent(new PlanNetworkAgent(
                    (IPlanNetworkMessageHandler) this.planNetworkMgr, this.msgReceiptExecutor));
        } catch (AgentExistsException e) {
            log.debug("Plan network agent already exists, will use existing");
        }
    }

    private void initSecurityManager(PeerLayer peer) {
        OrgType orgType = getConfig().orgType.get();
        if (orgType != OrgType.ENTERPRISE) {
            log.info("Not initializing security manager, unavailable for orgType {}", orgType);
            return;
        }

        if (!DetectionService.isOSSupported(SystemProperties.getOs())) {
            log.info("Not initializing security manager because current OS ({}) is unsupported",
                    SystemProperties.getOs());
            return;
        }

        // create the Plan Event Manager with components used for processing plan events into TODO sets
        ClientPlanEventAdapter adapter = ClientPlanEventAdapter.getInstance();

        IPlanEventExternalPayloadProcessorCreateFunction payloadProcessorCreateFn;
        PlanEventTodoSetPathFunction pathFn = new PlanEventTodoSetPathFunction(getConfig().serviceBackup.backup);
        // The generator created here is what getNextEventUid uses. It exists only after this
        // point.
        this.planEventIdGenerator = PlanEventIdGenerator.create(this, getMyGuid());
        payloadProcessorCreateFn = new PlanEventExternalPayloadProcessorCreateFunction(pathFn, this, this,
                this.planEventIdGenerator);

        PlanDestinationEventTodoSetCreateFunction pdTodoSetCreateFn = new PlanDestinationEventTodoSetCreateFunction(
                adapter, pathFn, payloadProcessorCreateFn);
        PlanEventManager eventManager = new PlanEventManager(pdTodoSetCreateFn);

        String cachePath = getConfig().serviceBackup.backup.cachePath.getValue();

        DetectionService detectionService = new DetectionService(this, eventManager,
                Paths.get(cachePath, "re").toString(),
                Paths.get(cachePath, "yr").toString(),
                Paths.get(cachePath, "pe").toString(),
                Paths.get(cachePath, "stft").toString(),
                this, this.eventBus);

        SecurityPlanMessageFactory factory = new SecurityPlanMessageFactory(adapter);
        this.securityMgr = new com.renrilin.service.security.SecurityManager(this, this.planNetworkMgr, eventManager,
                this.eventBus, this.authorizedMessenger, factory, this.settingsMgr, detectionService);
        try {
            peer.addRegularAgent(new SecurityPlanAgent(this.securityMgr.getEventMessageHandler(),
                    this.msgReceiptExecutor));
        } catch (AgentExistsException e) {
            log.debug("Security plan agent already exists, will use existing");
        }
    }

    /**
     * Called from both cleanup and deauthorize. It does nothing when the manager was never
     * created.
     */
    public void tearDownSecurityManager() {
        log.info("Tearing down security manager.");
        if (this.securityMgr != null) {
            this.securityMgr.tearDown();
        }
    }

    /**
     * @return true if and only if V2-compatible plans are enabled for this instance of CPS
     */
    @Override
    public boolean hasV2PlanPermission() {
        // Requires the Security Tools permission and an AccountPassword key type. Any other key
        // type is logged and returns false.
        if (hasSecurityToolsPermission()) {
            SecurityKeyType securityKeyType = getIdentityInfo().getSecurityKeyType();
            if (SecurityKeyType.AccountPassword.equals(securityKeyType)) {
                return true;
            } else {
                log.debug("V2 Plans are not supported for securityKeyType={}", securityKeyType);
                return false;
            }
        }
        return false;
    }

    /**
     * @return true if this instance of CPS has Security Tools permission
     */
    @Override
    public boolean hasSecurityToolsPermission() {
        // False when the model holds no license.
        ILicense license = getModel().getLicense();
        return license != null ? license.isAuthorized(C42PermissionPro.SecurityTools.CLIENT_DETECTION) : false;
    }

    @Override
    public ComputerGuid getMyDeviceGuid() {
        return ComputerGuid.of(getMyGuid());
    }

    @Override
    public String getMyUserUid() {
        return getMyUser().getUserUid();
    }

    @Override
    public String getMyAddress() {
        return getMyComputer().getAddress();
    }

    @Override
    public String getMyRemoteAddress() {
        return getMyComputer().getPublicAddress();
    }

    @Override
    public Optional<PlanUid> getMySecurityPlanUid() {
        // The first plan whose type is security, or absent when none exists.
        Plan plan = getSecurityPlan();
        return plan == null ? Optional.<PlanUid>absent() : Optional.of(plan.getPlanUid());
    }

    @Override
    public PlanArchiveSpec getMySecurityPlanArchiveSpec() throws InvalidPlanArchiveSpecException {
        // Null when there is no security plan. Otherwise it uses the same spec as any plan.
        Plan plan = getSecurityPlan();
        if (plan == null) {
            return null;
        }
        return getPlanArchiveSpec(plan.getPlanUid());
    }

    @Override
    public EventUid getNextEventUid() {
        return EventUid.of(this.planEventIdGenerator.nextId());
    }

    /**
     * Returns the first security-type plan from the plan network manager, which only enterprise
     * orgs create.
     */
    private Plan getSecurityPlan() {
        for (Plan plan : getPlanNetworkManager().getPlans()) {
            if (plan.getType().isSecurity()) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Throws when the backup controller or its ciphers do not exist yet. Otherwise it uses the
     * enterprise cipher code with the current backup ciphers.
     */
    @Override
    public PlanArchiveSpec getPlanArchiveSpec(PlanUid planUid) throws InvalidPlanArchiveSpecException {
        if (this.backup == null) {
            throw new InvalidPlanArchiveSpecException("backup not initialized");
        }
        BackupCiphers backupCiphers = this.backup.getBackupCiphers();
        if (backupCiphers == null) {
            throw new InvalidPlanArchiveSpecException("backup ciphers not initialized");
        }
        BackupCiphers.CipherCode cipherCode = BackupCiphers.getCipherCodeEnterprise();
        return new PlanArchiveSpec(backupCiphers, cipherCode, 1);
    }

    /**
     * ISharePlanTimeProvider: the current local time.
     */
    @Override
    public Date currentTime() {
        return new Date();
    }

    /**
     * Zero offset, so share-plan timing uses the local clock uncorrected.
     */
    @Override
    public long offset() {
        return 0;
    }

    /**
     * Names used by the customization copy. Sources are the old (.Custom) and new (custom) dirs.
     * Skin and lang files are copied under custom subfolders of the custom parent, and
     * custom.properties under its conf folder.
     */
    public interface Custom {
        String MARK = "~" + "custom";
        String SRC_DIR_OLD = '.' + "Custom";
        String SRC_DIR_NEW = "custom";

        String SKIN_DIR = "skin";
        String LANG_DIR = "lang";
        String CUSTOM_PROPERTIES = "custom.properties";

        String DST_SKIN_CUSTOM_DIR = SKIN_DIR + "/" + "custom" + "/";
        String DST_LANG_CUSTOM_DIR = LANG_DIR + "/" + "custom" + "/";
        String DST_CUSTOM_PROPERTIES = "conf" + "/" + CUSTOM_PROPERTIES;
    }

    /**
     * Marker file names created in the marker folder: the first for business orgs, the second for
     * enterprise orgs.
     */
    public interface IndicatorFilename {

        String BUSINESS = ".cpb";
        String ENTERPRISE = ".cpp";

    }

}
