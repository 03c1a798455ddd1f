package com.ixlatra.desktop;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.perm.C42PermissionPro;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.events.service.ConnectFailedEvent;
import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.UIInfoUtility;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.event.IListener;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.i18n.Text;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.PermissionUtils;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.AppUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The desktop application: shows the splash window while it connects to the service's UI socket,
 * fills the models from the service's status reply and then hands over to the main window.
 */
public class CPDesktop {

    private static final Logger log = LoggerFactory.getLogger(CPDesktop.class);

    private static CPDesktop self;

    private final Display display;
    private final AppModel appModel;
    private final SplashWindow splash;
    private final Services services;
    private final IListener listener;
    private int connectAttempts = 0;
    private MainWindow mainWindow;

    /**
     * Runs the desktop and exits the JVM when its window closes.
     */
    public static void main(String[] args) {
        secondaryMain(args);
        System.exit(0);
    }

    /**
     * Runs the desktop until its window closes, and returns without exiting the JVM.
     */
    public static void secondaryMain(String[] args) {
        AppTimer.begin(CPDesktop.class.getSimpleName());
        try {
            CpdFolders.init();
            C42LoggerConfig.reconfigure(SystemProperties.getOptional("c42.log.config", CpdFolders.DEFAULT_LOG_XML_FILENAME));
            C42LoggerConfig.activateC42LogFile(CpdFolders.getLogFile());
            log.info("*************************************************************");
            log.info("STARTED " + getAppBaseName() + "Desktop, ARGS = " + Arrays.toString(args));

            PermissionUtils.init(C42PermissionBackup.Backup.class, C42PermissionBase.Admin.class,
                    C42PermissionBase.None.class, C42PermissionPro.CPD.class, C42PermissionPro.CPS.class,
                    C42PermissionPro.SecurityTools.class);

            self = new CPDesktop(AppUtil.getCommandLineProperties(args));
            self.run();
        } catch (Throwable e) {
            log.error("Desktop failed. " + e, e);
        } finally {
            if (self != null) {
                self.services.stop();
            }
            SystemWatcher.stop();
        }
    }

    private CPDesktop(Properties cmdlineProps) {
        appModel = new AppModel(cmdlineProps);
        final DesktopProperties properties = appModel.getDesktopProperties();
        CpdFoldersDeprecated.moveConfigFile();
        properties.loadMyProperties(CpdFolders.getConfFile());
        if (LangUtils.hasValue(properties.getLocale())) {
            Locale.setDefault(LocaleUtil.getLocale(properties.getLocale()));
        }
        Text.setInstance(CPText.getTextInstance());
        CPText.getTextInstance().setUseNames(properties.isTextShowNames());

        Display.setAppName(CPText.getAppName());
        display = new Display();
        CPFont.loadFonts(display, properties);
        listener = new UIListener(this, display);

        splash = new SplashWindow(display);
        splash.addListeners(listener);
        splash.open();
        splash.showConnectingMessage();

        // The service writes the address of its UI socket to the .ui_info file; the config's
        // defaults stand in until it has.
        final UIInfoUtility.UIConnectionDetailsResult details = UIInfoUtility.getUIConnectionDetails();
        final ServiceConfig config = appModel.getConfigModel().getConfig();
        String host = details.getAddress();
        if (!LangUtils.hasValue(host)) {
            host = config.serviceUI.serviceHost.getValue();
        }
        int port;
        try {
            port = details.getPort();
        } catch (NumberFormatException e) {
            port = config.serviceUI.servicePort.getValue();
        }
        services = new Services(host, port);
        services.addListener(listener, ConnectedEvent.class, ConnectFailedEvent.class, DisconnectedEvent.class,
                StatusResponseMessage.class);
    }

    private void run() {
        connect();
        while (!display.isDisposed() && !getWindowShell().isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        if (!display.isDisposed()) {
            display.dispose();
        }
        log.info("EXIT " + getAppBaseName() + "Desktop");
    }

    private Shell getWindowShell() {
        return mainWindow != null ? mainWindow.getShell() : splash.getShell();
    }

    private void connect() {
        connectAttempts++;
        log.info("Connecting to " + CPService.class.getSimpleName() + ", attempt " + connectAttempts);
        try {
            services.connect();
        } catch (IOException e) {
            log.warn("Unable to connect to " + CPService.class.getSimpleName() + ". " + e.getMessage());
            handleEvent(new ConnectFailedEvent(services));
        }
    }

    public void handleEvent(ConnectFailedEvent event) {
        final DesktopProperties properties = appModel.getDesktopProperties();
        // Retries wait the configured delay; once all attempts are used up the splash window asks
        // whether to keep trying.
        if (connectAttempts < properties.getConnectRetryAttempts()) {
            display.timerExec((int) properties.getConnectRetryDelay(), new Runnable() {
                public void run() {
                    connect();
                }
            });
        } else {
            splash.showConnectFailedMessage();
        }
    }

    public void handleEvent(DisconnectedEvent event) {
        handleEvent(new ConnectFailedEvent(services));
    }

    public void handleEvent(SplashWindow.Event.RetryEvent event) {
        connectAttempts = 0;
        splash.showConnectingMessage();
        connect();
    }

    public void handleEvent(ConnectedEvent event) {
        log.info("Connected to " + CPService.class.getSimpleName());
        services.getApplicationStatus();
    }

    public void handleEvent(StatusResponseMessage msg) {
        log.info("Application status: " + msg);
        // A reply queued before the listener was removed finds the main window already made.
        if (mainWindow != null) {
            return;
        }
        if (msg.isUpgrading()) {
            // The service exits when the upgrade is applied, and the desktop with it.
            splash.showUpgrading();
            return;
        }
        setModels(msg);

        // From here on the main window controller receives the service events.
        services.removeListener(listener);
        mainWindow = new MainWindow(display, appModel, services);
        mainWindow.getShell().addListener(SWT.Show, new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(org.eclipse.swt.widgets.Event e) {
                splash.close();
            }
        });
        new MainWindowController(mainWindow, appModel, services);
    }

    private void setModels(StatusResponseMessage msg) {
        appModel.setOrgType(msg.getOrgType());
        appModel.setDTRServiceType(msg.getDTRServiceType());
        appModel.setReauthorizeError(msg.getReauthorizeError());

        final SystemModel system = appModel.getSystem();
        system.setServiceOs(msg.getOs());
        system.setDefaultRestorePath(msg.getDefaultRestoreFolder());
        system.setMacRootVolumeName(msg.getMacRootVolumeName());

        final ServiceConfig config = appModel.getConfigModel().getConfig();
        config.servicePeer.authority.setValue(msg.getAuthority());
        config.servicePeer.centralConfig.websiteHost.setValue(msg.getWebsiteHost());
        config.serviceUI.locale.setValue(msg.getLocale());
        // The service's own password hash lets a user who stays logged in skip the login panel.
        config.serviceUI.autoLoginPasswordHash.setValue(msg.getPassword());

        if (msg.getUser() != null) {
            appModel.getUsers().setMyUser(msg.getUser());
        }
        final UpdateLicenseMessage license = msg.getLicenseMessage();
        if (license != null) {
            system.setSecurityKey(license.getSecurityKeyType(), license.isDataKeyExists(), license.isSecureDataKeyExists(),
                    license.getSecureDataKeyQA(), license.getCustomKey());
            appModel.getLicenseModel().setLicense(license.getLicense(), license.isAuthenticated(), license.getUsername(),
                    license.getPassword(), license.getAuthorizeRules(), license.isBlocked());
        }
    }

    public static String getAppBaseName() {
        return CPService.getAppBaseName();
    }

    /**
     * Ends the desktop, as when the connection to the service is lost.
     */
    public static void close() {
        if (self != null && !self.display.isDisposed()) {
            self.display.close();
        }
    }

    /**
     * Sets up the texts, models and fonts that a component's own test harness needs.
     */
    public static void setupTestApp() {
        Text.setInstance(CPText.getTextInstance());
        new AppModel();
        CPFont.loadFonts(Display.getDefault(), new Properties());
    }
}
