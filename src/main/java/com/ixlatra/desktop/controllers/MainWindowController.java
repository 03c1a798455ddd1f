/*
 * Desktop UI controller that links the main window's panels to the backup service. It registers
 * one UIListener, wrapping this object and the window's shell, on the window, its panels and the
 * Services. The handleEvent overloads turn incoming service replies into model updates, and turn
 * panel events into service requests. After login, loadModel sends a batch of requests tagged with
 * a ping, and the ComputersMessage reply sends a second ping; only when both ping replies have
 * come back are the models marked loaded and the window opened. Backup, scan and restore stats
 * pollers are created here and told when a matching stats reply arrives, and replies that carry a
 * context are matched to their requesting event with getContext().
 */
package com.ixlatra.desktop.controllers;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.events.AlertMessageEvent;
import com.ixlatra.desktop.events.service.BackupStatsEvent;
import com.ixlatra.desktop.events.service.BackupStatsSummaryEvent;
import com.ixlatra.desktop.events.service.DisconnectedEvent;
import com.ixlatra.desktop.events.service.RestoreStatsEvent;
import com.ixlatra.desktop.messageitems.FriendInviteRequestMessage;
import com.ixlatra.desktop.messageitems.FriendSpaceRequestMessage;
import com.ixlatra.desktop.messageitems.MissingDataPasswordMessage;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.poller.BackupStatsPoller;
import com.ixlatra.desktop.poller.RestoreStatsPoller;
import com.ixlatra.desktop.poller.ScanStatsPoller;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ConnectionDiscoveryStatusMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStartedMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.SsoAuthFinalizeMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UpdateLicenseMessage;
import com.ixlatra.service.ui.message.UseDataPasswordResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.UIListener;
import com.renrilin.swt.view.HideablePanel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Implements the listener interfaces of the settings, friend, main-window and login panels; the
 * service message handlers below have no interface of their own.
 */
public class MainWindowController implements SettingsPanel.Event.Listener,
                FriendPanel.Event.Listener, MainWindow.Event.Listener, LoginPanel.Event.Listener {

    private static final Logger log = LoggerFactory.getLogger(CPDesktop.class);
    /**
     * These loggers are used only to trace full BackupStats and ScanStats dumps, and only when
     * trace is enabled for them.
     */
    private static final Logger bslog = LoggerFactory.getLogger(BackupStats.class);
    private static final Logger slog = LoggerFactory.getLogger(ScanStats.class);
    
    /**
     * Tags sent with services.ping and compared against the text echoed in PingResponseMessage;
     * STEP_1 and STEP_2 together finish model loading, while REFRESH_BACKUP_TAB re-lays out the
     * backup panel.
     */
    private static final String MODEL_LOADED_STEP_1 = "ModelLoadedStep1";
    private static final String MODEL_LOADED_STEP_2 = "ModelLoadedStep2";
    private static final String REFRESH_BACKUP_TAB = "RefreshBackupTab";
    
    private final MainWindow mainWindow;
    private final AppModel appModel;
    private final Services services;
    private final IListener listener;

    /**
     * Each poller is registered with SystemWatcher in the constructor and told by the stats
     * handlers below when a reply for its kind arrives.
     */
    private final BackupStatsPoller backupPoller;
    private final ScanStatsPoller scanPoller;
    private final RestoreStatsPoller restorePoller;
    
    /**
     * Model-load state: loadingModels is set by loadModel and cleared by the ComputersMessage
     * handler or on completion; the two step flags are set by their ping replies and reset
     * together once both are true.
     */
    private boolean loadingModels = false;
    private boolean loadModelsStep1Done = false;
    private boolean loadModelsStep2Done = false;

    /**
     * The listener is attached to the window, panels and services before the pollers start and
     * before loadModel sends requests, so the replies to those requests have a receiver.
     */
    public MainWindowController( final MainWindow mainw, final AppModel am, final Services servs ) {
        mainWindow = mainw;
        appModel = am;
        services = servs;

        // One UIListener bound to the shell is shared by every registration below.
        listener = new UIListener(this, mainWindow.getShell());
        mainWindow.setListener( listener );

        // Besides the window's own listeners, the backup panel subscribes only for the listed
        // message-item, friend-reply, data-password and friend show-panel events, while the
        // settings panel and task list register with no event classes given.
        mainWindow.addListeners(listener);
        // BackupPanel
        mainWindow.getBackupPanel().addListener( listener,
            MessageItem.Event.MessageItemCloseEvent.class,
            FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent.class,
            FriendInviteRequestMessage.FriendInviteRequestReplyEvent.class,
            MessageItem.Event.MessageItemShowPanelEvent.class,
            MissingDataPasswordMessage.UseDataPasswordEvent.class,
            FriendPanel.Event.ShowPanelEvent.class );
        // SettingsPanel
        mainWindow.getPreferencesPanel().addListener( listener );
        mainWindow.getTaskList().addListener( listener );
        // The friend panel may be absent, so it is subscribed only when present.
        if( mainWindow.getFriendPanel() != null ) {
            mainWindow.getFriendPanel().addListener( listener );
        }
        // The restore panel forwards only data-password submissions from its missing-password
        // messages.
        mainWindow.getRestorePanel().addListener( listener,
            MissingDataPasswordMessage.UseDataPasswordEvent.class );

        // Services are subscribed for every IEvent so service messages reach the handlers here;
        // with null services this step is skipped.
        if( services != null ) {
            services.addListener( listener, IEvent.class );
        }

        // The backup and scan pollers start at once; the restore poller is only registered with
        // the SystemWatcher here.
        backupPoller = new BackupStatsPoller( services, appModel.getBackupStats(), appModel.getDesktopProperties() );
        SystemWatcher.addSystemCheck(backupPoller);
        backupPoller.go();

        scanPoller = new ScanStatsPoller(services, appModel.getDesktopProperties() );
        SystemWatcher.addSystemCheck(scanPoller);
        scanPoller.go();

        restorePoller = new RestoreStatsPoller(services, appModel.getRestoreJobQueueModel(), appModel.getDesktopProperties() );
        SystemWatcher.addSystemCheck(restorePoller);

        // Already logged in: load the models, the window opens once they are loaded.
        final boolean loggedIn = appModel.isLoggedInAndAuthorized();
        // When already logged in, opening the window is left to the ping handler once loading
        // ends; otherwise the window opens now and loading waits for a LoginSuccessEvent.
        if( loggedIn ) {
            appModel.getLicenseModel().setLoggedIn( true );
            loadModel();
        } else {
            mainWindow.open();
        }
    }

    public MainWindow getMainWindow() {
        return mainWindow;
    }

    /**
     * Starts the two-step model load: guards reject a repeat load and an unauthorized session,
     * then the step flags are reset, the batch of requests is sent and the STEP_1 ping is queued
     * behind it; completion is detected in handleEvent(PingResponseMessage).
     */
    private void loadModel() {
        final boolean modelsLoaded = AppModel.getInstance().isModelsLoaded();
        // Guards against a duplicate load, e.g. a LoginSuccessEvent arriving while a load begun in
        // the constructor is still in flight.
        if( modelsLoaded || loadingModels ) {
            if( log.isDebugEnabled() ) {
                log.warn( "Don't load models again after login." +
                    "   modelsLoaded=" + modelsLoaded + ", loadingModels=" + loadingModels );
            }
            return;
        }
        // Not authorized: the license model is set back to logged-out and its listeners are
        // notified, and nothing is requested.
        if( !appModel.isLoggedInAndAuthorized() ) {
            final DebugException e = new DebugException( "Unable to load model, not logged in and authorized." );
            log.warn( e.getMessage(), e );
            appModel.getLicenseModel().setLoggedIn( false );
            appModel.getLicenseModel().notifyUpdate();
            return;
        }

        // The ModelLoaded timer is ended in the ping handler once both steps finish.
        AppTimer.begin("ModelLoaded", Level.INFO);
        loadingModels = true;
        // Step flags are cleared so flags left over from an earlier load cannot complete this one.
        loadModelsStep1Done = false;
        loadModelsStep2Done = false;

        services.setAcceptSecureMessages( true );

        // The ComputersMessage reply to this request is what sends the STEP_2 ping.
        services.getComputers();
        services.getConfig();
        services.getBackupStatsSummary();

        services.getRestoreJobs();

        services.getAlerts();

        // The ping reply marks the end of the requests sent above.
        services.ping( MODEL_LOADED_STEP_1 );
    }

    public AppModel getAppModel() {
        return appModel;
    }

    /**
     * 
     * The "event" message handlers here.
     */
    public void handleEvent( final IEvent event ) {
        // Catch-all for IEvent types with no more specific overload here; they are only logged at
        // debug level.
        log.debug( "Unhandled event=" + event );
    }

    /**
     * Sets the logged-in flag and starts the model load; loadModel itself ignores the call if a
     * load is running or already done.
     */
    @Override
    public void handleEvent( final LoginPanel.Event.LoginSuccessEvent event ) {
        log.info( "Login Successfull!" );
        appModel.getLicenseModel().setLoggedIn( true );
        loadModel();
    }

    /**
     * Each ping tag sets its own step flag, and completion fires only when both are set, in either
     * order. Example: a STEP_1 reply sets step1Done and nothing more; a later STEP_2 reply sets
     * step2Done, and the block below marks the models loaded, notifies the license model, ends the
     * timer and opens the window.
     */
    public void handleEvent( final PingResponseMessage msg ) {
        log.info( "PING " + msg.getMessage() + " received" );

        if( msg.getMessage().equals( MODEL_LOADED_STEP_1 ) ) {
            loadModelsStep1Done = true;
        } else if( msg.getMessage().equals( MODEL_LOADED_STEP_2 ) ) {
            loadModelsStep2Done = true;
        } else if( msg.getMessage().equals( REFRESH_BACKUP_TAB ) ) {
            // Refresh the backup tab - after the ComputersMessage was received
            // and backupStats were request for each computer.
            final BackupPanel backupPanel = mainWindow.getBackupPanel();
            // Only a live, visible backup panel is re-laid out.
            if( !backupPanel.isDisposed() && backupPanel.isVisible() ) {
                backupPanel.layoutView();
            }
        }

        if( loadModelsStep1Done && loadModelsStep2Done ) {
            loadingModels = false;
            loadModelsStep1Done = false;
            loadModelsStep2Done = false;
            AppModel.getInstance().setModelsLoaded();
            LicenseModel.getInstance().notifyUpdate();
            AppTimer.end("ModelLoaded", Level.INFO);
            // In the not-logged-in path the window is already open, so it is not opened a second
            // time.
            if( !mainWindow.isOpen() ) {
                mainWindow.open();
            }
        }
    }

    /**
     * Applies a license update in order: the optional auto-login password, the security key state,
     * the reauthorize error, then the license with its authenticated flag, user name and blocked
     * state.
     */
    public void handleEvent( final UpdateLicenseMessage msg ) {
        // The password carried by the message is stored as the auto-login password hash only when
        // the message asks for it.
        if( msg.isUpdateConfigPassword() ) {
            // Update the auto-login password so that we can continue to login without interraction
            appModel.getConfigModel().getConfig().serviceUI.autoLoginPasswordHash.setValue( msg.getPassword() );
        }
        appModel.getSystem().setSecurityKey( msg.getSecurityKeyType(),
            msg.isDataKeyExists(),
            msg.isSecureDataKeyExists(),
            msg.getSecureDataKeyQA(),
            msg.getCustomKey() );
        appModel.setReauthorizeError( msg.getReauthorizeError() );
        appModel.getLicenseModel().setLicense( msg.getLicense(),
            msg.isAuthenticated(),
            msg.getUsername(),
            msg.getPassword(),
            msg.getAuthorizeRules(),
            msg.isBlocked() );
    }

    /**
     * Failed config replies are ignored, leaving the previous config and system settings
     * unchanged.
     */
    public void handleEvent( final GetConfigResponseMessage msg ) {
        if( msg.isSuccess() ) {
            appModel.getConfigModel().setConfig( msg.getConfigXml() );
            final SystemModel sys = SystemModel.getInstance();
            sys.setAdFeedUrl( msg.getAdFeedUrl() );
            sys.setTwitterConsumer( msg.getTwitterConsumerKey(), msg.getTwitterConsumerSecret() );
            sys.setSenderEmail( msg.getSenderEmail() );
        }
    }

    /**
     * Replaces the alert list from the event and notifies listeners once, after the update.
     */
    public void handleEvent( final AlertMessageEvent event ) {
        appModel.getAlertsListModel().updateMessages( event.getAlerts() );
        appModel.getAlertsListModel().notifyUpdate();
    }

    /**
     * Shows a blocking error box naming the app, disposes the shell once it is dismissed, then
     * closes the desktop app; the app is closed even when there is no window.
     */
    public void handleEvent( final DisconnectedEvent event ) {
        log.warn( "Disconnected from " + CPService.class.getSimpleName() );

        if( mainWindow != null ) {
            final Shell shell = mainWindow.getShell();

            final MessageBox messageBox =
                new MessageBox( shell, SWT.OK | SWT.ICON_ERROR );
            final String appName = CPText.getAppName();
            messageBox.setText( CPText.getString( "error.critical.title" ) );
            messageBox.setMessage( CPText.getString( "error.connect.failed", appName ) );
            messageBox.open();

            shell.dispose();
        }

        CPDesktop.close();
    }

    /**
     * Stores the user list together with the local user id, then has the social model notify about
     * every user's connection state.
     */
    public void handleEvent( final UsersMessage message ) {
        appModel.getUsers().setUsers( message.getMyUserId(), message.getUsers().toArray( new User[0] ) );
        appModel.getSocial().notifyAllUserConnected();
    }

    /**
     * Ignored before any load has started, i.e. when models are neither loaded nor loading.
     * Otherwise it replaces the computer list, lets the backup stats model clean up against the
     * new list, requests fresh stats and, during a load, sends the STEP_2 ping.
     */
    public void handleEvent( final ComputersMessage message ) {
        if( !AppModel.getInstance().isModelsLoaded() && !this.loadingModels ) {
            return;
        }
        final ComputerListModel computerListModel = appModel.getSocial().getComputers();
        computerListModel.setComputers( message.getComputers().toArray( new Computer[0] ) );
        appModel.getSocial().notifyAllUserConnected();

        appModel.getBackupStats().cleanup( computerListModel, appModel.getModelNotifyPoller() );

        final BackupSetsConfigMap sets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
        
        // get backupstats for all destinations, available targets and sources
        for( final Computer c : message.getComputers() ) {
            // A computer can match both tests and then gets both requests. Example: a destination
            // that is also a source gets getBackupStats and getSourceBackupStats for the same
            // guid.
            if( sets.isDestination( c.getGuid() ) || c.isAvailableTarget() ) {
                services.getBackupStats( c.getGuid() );
            }
            if( c.isSource() ) {
                services.getSourceBackupStats( c.getGuid() );
            }
        }
        
        // Once loadingModels is cleared, a second ComputersMessage during the same load is dropped
        // by the guard at the top until the models are marked loaded.
        if( this.loadingModels ) {
            this.loadingModels = false;
            services.ping( MODEL_LOADED_STEP_2 );
        }
        
        // Sent for every accepted computer list, not only during loading.
        services.ping( REFRESH_BACKUP_TAB );
    }

    public void handleEvent( final TargetComputerUsagesMessage message ) {
        // nuke the usages we know about so that we're up to date
        appModel.getSocial().getComputers().clearUsages();
        final Collection<TargetComputerUsage> usages = message.getTargetComputerUsages();
        // Usages whose source computer is unknown are dropped.
        for( final TargetComputerUsage usage : usages ) {
            final ComputerModel cm = appModel.getComputer( usage.getSourceGuid() );
            if( cm != null ) {
                cm.addUsage( usage );
            }
        }
    }

    /**
     * The closed item's message id removes the alert on the service; the event source must be a
     * MessageItem or the cast throws.
     */
    public void handleEvent( final MessageItem.Event.MessageItemCloseEvent event ) {
        final MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert( messageItem.getMessageId() );
    }

    public void handleEvent( final MessageItem.Event.MessageItemShowPanelEvent event ) {
        // Only the settings panel can be opened this way, and the name match ignores case, so
        // settingspanel matches. The tab name must spell a SettingsPanel.Tabs constant exactly, or
        // Enum.valueOf throws IllegalArgumentException.
        if( SettingsPanel.class.getSimpleName().equalsIgnoreCase( event.getPanelName() ) ) {
            final SettingsPanel panel = mainWindow.getPreferencesPanel();
            mainWindow.showTask( panel, event );
            final SettingsPanel.Tabs tab = Enum.valueOf( SettingsPanel.Tabs.class, event.getTabName() );
            panel.selectTab( tab );
        }
    }

    /**
     * Delegates to ShowDestinationsAction instead of showing a panel directly.
     */
    public void handleEvent( final DestinationsPanel.Event.ShowPanelEvent event ) {
        ActionManager.run( new ShowDestinationsAction() );
    }

    public void handleEvent( final HistoryPanel.Event.ShowPanelEvent event ) {
        mainWindow.showTask( mainWindow.getHistoryPanel(), event );
    }

    /**
     * The backup, settings and restore handlers force focus to the shell before switching task;
     * the history and friend handlers switch without it.
     */
    public void handleEvent( final BackupPanel.Event.ShowPanelEvent event ) {
        mainWindow.getShell().forceFocus();
        mainWindow.showTask( mainWindow.getBackupPanel(), event );
    }

    public void handleEvent( final SettingsPanel.Event.ShowPanelEvent event ) {
        mainWindow.getShell().forceFocus();
        mainWindow.showTask( mainWindow.getPreferencesPanel(), event );
    }

    public void handleEvent( final RestorePanel.Event.ShowPanelEvent event ) {
        mainWindow.getShell().forceFocus();
        mainWindow.showTask( mainWindow.getRestorePanel(), event );
    }

    @Override
    public void handleEvent( final FriendPanel.Event.ShowPanelEvent event ) {
        mainWindow.showTask( mainWindow.getFriendPanel(), event );
    }

    /**
     * Only a known, non-empty computer that is not already connected is updated, so a repeated
     * connect message does not reset its connected time.
     */
    public void handleEvent( final ComputerConnectedMessage event ) {
        log.info( "Computer connected " + event.getGuid() );

        final ComputerListModel computers = appModel.getSocial().getComputers();
        final ComputerModel c = computers.getComputer( event.getGuid() );
        if( c != null && !c.isEmpty() && !computers.isConnected( c ) ) {
            c.setConnectedTimeInMillis( Time.getNowInMillis() );
            c.setBlacklisted( event.isBlacklisted() );
            c.notifyUpdate();
            appModel.getSocial().notifyUserConnected( c.getUserId() );
        }
    }

    /**
     * Stores a zero connected time along with the disconnect code and next retry time; unknown
     * guids are ignored.
     */
    public void handleEvent( final ComputerDisconnectedMessage event ) {
        log.info( "Computer disconnected " + event.getGuid() );
        final ComputerModel c =
            appModel.getSocial().getComputers().getComputer( event.getGuid() );
        if( c != null ) {
            c.setConnectedTimeInMillis( 0L );
            c.setDisconnectedCode( event.getDisconnectedCode() );
            c.setReconnectTime( event.getNextRetryTime() );
            c.notifyUpdate();
            appModel.getSocial().notifyUserConnected( c.getUserId() );
        }
    }

    /**
     * Splits the history bytes, read as UTF-8, into lines. Example: the text a, newline, b,
     * newline gives the two lines a and b; an empty array gives an empty list, which still
     * replaces the old history.
     */
    public void handleEvent( final GetHistoryLogResponseMessage event ) {
        final LinkedList<String> messages = new LinkedList<String>();
        ByteArrayInputStream is = new ByteArrayInputStream( event.getHistoryBytes() );
        Scanner input = null;
        try {
            input = new Scanner( is, "UTF8" );
            while( input.hasNextLine() ) {
                final String line = input.nextLine();
                messages.add( line );
            }
        } finally {
            // The scanner and the stream are both closed even if reading throws, and a close
            // failure is only logged.
            if( input != null ) {
                input.close();
            }
            try {
                is.close();
            } catch( final IOException e ) {
                log.warn( e.toString(), e );
            }
        }
        log.info( "History received with {0} lines.", messages.size() );

        appModel.getHistoryModel().setMessages( messages );
        appModel.getHistoryModel().notifyUpdate();
    }

    public void handleEvent( final ScanStartedMessage event ) {
        setScanStats( event.getScanStats() );
    }

    public void handleEvent( final ScanStoppedMessage event ) {
        setScanStats( event.getScanStats() );
    }

    /**
     * Null stats are ignored; otherwise they go to the ScanStatsModel instance fetched for their
     * backup set id.
     */
    private void setScanStats( final ScanStats stats ) {
        if( stats != null ) {
            final ScanStatsModel ss = ScanStatsModel.getInstance( stats.getBackupSetId() );
            ss.setScanStats( stats );
        }
    }

    public void handleEvent( final ScanStatsMessage event ) {
        if( slog.isTraceEnabled() ) {
            slog.trace( event.getScanStats().toString() );
        }
        // The poller is told a reply arrived before the stats are stored.
        scanPoller.received();
        setScanStats( event.getScanStats() );
    }

    /**
     * A started backup adds its id to the target or source set, chosen by isTarget;
     * BackupCompletedMessage removes it again.
     */
    public void handleEvent( final BackupStartedMessage event ) {
        if( event.isTarget() ) {
            appModel.getBackupStats().addTarget( event.getTargetId() );
        } else {
            appModel.getBackupStats().addSource( event.getSourceId() );
        }
    }

    /**
     * After removal, a fresh stats request is sent for the same target or source id.
     */
    public void handleEvent( final BackupCompletedMessage event ) {
        if( event.isTarget() ) {
            appModel.getBackupStats().removeTarget( event.getTargetId() );
            services.getBackupStats( event.getTargetId() );
        } else {
            appModel.getBackupStats().removeSource( event.getSourceId() );
            services.getSourceBackupStats( event.getSourceId() );
        }
    }

    /**
     * Stats are stored against the known computers, then the poller is told which target or source
     * id replied, chosen by stats.isBackupTarget rather than by the event.
     */
    public void handleEvent( final BackupStatsEvent event ) {
        final BackupStats stats = event.getBackupStats();
        if( bslog.isTraceEnabled() ) {
            bslog.trace( stats.toString() );
        }

        appModel.getBackupStats().setBackupStats( stats, appModel.getComputers() );
        if( stats.isBackupTarget() ) {
            backupPoller.receiveTarget( event.getTargetId() );
        } else {
            backupPoller.receiveSource( event.getSourceId() );
        }
    }

    public void handleEvent( final BackupStatsSummaryEvent event ) {
        final BackupStatsSummary statsSummary = event.getBackupStatsSummary();
        appModel.getSystem().setBackupStatsSummary( statsSummary );
    }

    /**
     * Only target-side restore starts request restore stats; source-side starts are ignored.
     */
    public void handleEvent( final RestoreStartedMessage event ) {
        if( event.isTarget() ) {
            final long targetId = event.getTargetId();
            final long sourceId = event.getSourceId();
            services.getRestoreStats( sourceId, targetId );
        }
    }

    /**
     * Stopped and stats replies take the same steps: the poller records the restore id, then the
     * queue model takes the stats; null stats are ignored.
     */
    public void handleEvent( final RestoreStoppedMessage event ) {
        if( event.getRestoreStats() != null ) {
            restorePoller.receive( event.getRestoreStats().getRestoreId() );
            appModel.getRestoreJobQueueModel().setRestoreStats( event.getRestoreStats() );
        }
    }

    public void handleEvent( final RestoreStatsEvent event ) {
        if( event.getRestoreStats() != null ) {
            restorePoller.receive( event.getRestoreStats().getRestoreId() );
            appModel.getRestoreJobQueueModel().setRestoreStats( event.getRestoreStats() );
        }
    }

    /**
     * Password change errors are shown with no reply object, while account responses pass the
     * message along.
     */
    public void handleEvent( final ChangePasswordResultMessage msg ) {
        mainWindow.getPreferencesPanel().showErrors( msg.getErrors(), null );
    }

    public void handleEvent( final AccountResponseMessage msg ) {
        mainWindow.getPreferencesPanel().showErrors( msg.getErrors(), msg );
    }

    public void handleEvent( final RemoveFriendResponseMessage msg ) {
        mainWindow.getFriendPanel().showErrors( msg.getErrors() );
    }

    /**
     * The service's User is cloned so the reply edits a copy. Accepting sets offered, denying sets
     * the request space code to D, and both send saveFriend with this event as context, whose
     * SaveFriendResponseMessage is then ignored.
     */
    public void handleEvent( final FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent event ) {
        // because a user is coming from the service, make our copy - we only
        // want to tell the service what the user is - ie, edit the copy that
        // came back;
        final UserModel userModel = appModel.getSocial().getUsers().getUser( event.getFriendUserId() );
        if( userModel != null ) {
            final User friend = (User) userModel.getUserObject().clone();
            if( event.isAccept() ) {
                // accept the space
                friend.setOffered( true );
                services.saveFriend( friend.getUserId(), friend, null, false, event );
            } else {
                // deny the space
                friend.setRequestSpaceCode( "D" );
                services.saveFriend( friend.getUserId(), friend, null, false, event );
            }
        } else {
            DebugException e =
                new DebugException(
                    "Unable to handle FriendSpaceRequestReplyEvent, unknown friend, friendUserId="
                        + event.getFriendUserId() );
            log.warn( e.toString(), e );
        }

        // The alert is removed even when the friend is unknown.
        final MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert( messageItem.getMessageId() );
    }

    /**
     * Same flow as the space reply, except that the copy's friendship status becomes A on accept
     * or D on deny.
     */
    public void handleEvent( final FriendInviteRequestMessage.FriendInviteRequestReplyEvent event ) {
        // because a user is coming from the service, make our copy - we only
        // want to tell the service what the user is - ie, edit the copy that
        // came back;
        final UserModel userModel = appModel.getSocial().getUsers().getUser( event.getFriendUserId() );
        if( userModel != null ) {
            final User friend = (User) userModel.getUserObject().clone();
            if( event.isAccept() ) {
                // accept the invite
                friend.setFriendshipStatus( "A" );
                services.saveFriend( friend.getUserId(), friend, null, false, event );
            } else {
                // deny the invite
                friend.setFriendshipStatus( "D" );
                services.saveFriend( friend.getUserId(), friend, null, false, event );
            }
        } else {
            DebugException e =
                new DebugException(
                    "Unable to handle FriendInviteRequestReplyEvent, unknown friend, friendUserId="
                        + event.getFriendUserId() );
            log.warn( e.toString(), e );
        }

        final MessageItem messageItem = (MessageItem) event.getSource();
        services.removeAlert( messageItem.getMessageId() );
    }

    /**
     * The reply's context is the event passed to saveFriend: only FriendSubmitEvent replies show
     * errors in the friend panel, and replies to space or invite answers are dropped.
     */
    public void handleEvent( final SaveFriendResponseMessage msg ) {
        final Object requestor = msg.getContext();
        if( requestor instanceof FriendPanel.Event.FriendSubmitEvent ) {
            mainWindow.getFriendPanel().showErrors( msg.getErrors() );
        } else if( (requestor instanceof FriendSpaceRequestMessage.FriendSpaceRequestReplyEvent)
            || (requestor instanceof FriendInviteRequestMessage.FriendInviteRequestReplyEvent) ) {
            // Friend space request reply
            // ignore
        }
    }

    /**
     * Each filled-in part of the form sends its own request and raises the settings panel's
     * response counter once. Example: a submit carrying a config and a current password hash, and
     * nothing else, sends updateConfig and changePassword and increments the counter twice.
     */
    @Override
    public void handleEvent( final SettingsPanel.Event.SettingsSubmitEvent event ) {
        if( event.getConfig() != null ) {
            services.updateConfig( event.getConfig(), event );
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        // Account information is sent when either a user or a non-empty license key is given.
        if( event.getUser() != null  ||  LangUtils.hasValue( event.getLicenseKey() ) ) {
            services.updateAccountInformation( event.getUser(), event.getLicenseKey(), event.isLicenseConfirmed() );
            mainWindow.getPreferencesPanel().incrementResponses();
        }
        if( LangUtils.hasValue( event.getCurrentPasswordHash() ) ) {
            services.changePassword( event.getCurrentPasswordHash(), event.getNewPassword() );
            mainWindow.getPreferencesPanel().incrementResponses();
        }

        final SecurityKeyType keyType = event.getSecurityKeyType();
        if( keyType != null ) {
            services.updateDataPassword( keyType, event.getDataPassword(), event.getDataQuestion(), event.getDataAnswer(),
                event.getPrivateKey(),
                event );

            mainWindow.getPreferencesPanel().incrementResponses();
        }

        if( event.getComputer() != null ) {
            services.saveDestination( event.getComputer().getGuid(), event.getComputer(), null, event );
            mainWindow.getPreferencesPanel().incrementResponses();
        }
    }

    /**
     * The config is applied whenever the update succeeds, but errors are shown only when the
     * request came from a settings submit.
     */
    public void handleEvent( final UpdateConfigResponseMessage msg ) {
        if( msg.isSuccess() ) {
            appModel.getConfigModel().setConfig( msg.getConfigXml() );
        }
        final Object requestor = msg.getContext();
        if( requestor instanceof SettingsPanel.Event.SettingsSubmitEvent ) {
            mainWindow.getPreferencesPanel().showErrors( msg.getErrors(), null );
        }
    }

    @Override
    public void handleEvent( final FriendPanel.Event.FriendSubmitEvent e ) {
        services.saveFriend( e.getUserId(), e.getUser(), e.getUserProps(), e.isConfirmChangeLocation(), e );
    }

    /**
     * Destination errors reach the settings panel only for requests it started.
     */
    public void handleEvent( final SaveDestinationResponseMessage msg ) {
        final Object requestor = msg.getContext();
        if( requestor instanceof SettingsPanel.Event.SettingsSubmitEvent ) {
            mainWindow.getPreferencesPanel().showErrors( msg.getErrors(), null );
        }
    }

    /**
     * Free-space replies are received but not used.
     */
    public void handleEvent( final GetFreeSpaceResponseMessage msg ) {
    }

    @Override
    public void handleEvent( final MainWindow.Event.AppShowEvent event ) {
    }

    @Override
    public void handleEvent( final MainWindow.Event.AppCloseEvent event ) {
    }

    @Override
    public void handleEvent( final MainWindow.Event.AppActivatedEvent event ) {
        // Activating the window runs force.idle, and deactivating it runs auto.idle.
        ActionManager.run( new CommandAction( "force.idle" ) );
    }

    @Override
    public void handleEvent( final MainWindow.Event.AppDeactivatedEvent event ) {
        ActionManager.run( new CommandAction( "auto.idle" ) );
    }

    @Override
    public void handleEvent( final FriendPanel.Event.RemoveFriendEvent event ) {
        services.removeFriend( event.getUserId() );
    }

    /**
     * Stores the jobs against the known computers, then requests restore stats for each job by its
     * source and target ids.
     */
    public void handleEvent( final RestoreJobsResponseMessage msg ) {
        appModel.getRestoreJobQueueModel().setJobs( msg.getJobs(), appModel.getComputers() );
        final Set<Long> sentTargets = new HashSet<Long>();
        for( final RestoreJob job : msg.getJobs() ) {
            if( !sentTargets.contains( job.getTargetId() ) ) {
                services.getRestoreStats( job.getSourceId(), job.getTargetId() );
            }
        }
    }

    public void handleEvent( final ConnectionDiscoveryStatusMessage event ) {
        // Updates the local computer's discovery status and notifies its listeners; getMyComputer
        // must return a model here.
        final ComputerModel myComputer = appModel.getSocial().getMyComputer();
        myComputer.setConnectionDiscoveryStatus( event.getStatus() );
        myComputer.notifyUpdate();
    }

    /**
     * Security key replies show their errors in the settings panel.
     */
    public void handleEvent( final SecurityKeyTypeResponseMessage msg ) {
        final SettingsPanel panel = mainWindow.getPreferencesPanel();
        panel.showErrors( msg.getErrors(), null );
    }

    public void handleEvent( final MissingDataPasswordMessage.UseDataPasswordEvent event ) {
        // The event source travels as the context, so the reply below can reach the same
        // MissingDataPasswordMessage form.
        services.sendUseDataPassword( event.getPassword(), event.getSource() );
    }
    
    public void handleEvent( final UseDataPasswordResponseMessage msg ) {
        final Object source = msg.getContext();
        // Errors go back to the form only when the context is a MissingDataPasswordMessage; other
        // contexts are ignored.
        if( source instanceof MissingDataPasswordMessage ) {
            final MissingDataPasswordMessage form = (MissingDataPasswordMessage) source;
            form.showErrors( msg.getErrors() );
        }
    }
    
    public void handleEvent( final SsoAuthFinalizeMessage msg ) {
        // Expects the login panel to be showing. The assert checks this only when assertions are
        // enabled; otherwise a different panel fails at the cast with ClassCastException.
        final HideablePanel panel = mainWindow.getCurrentPanel();
        assert panel instanceof LoginPanel;
        final LoginPanel loginPanel = (LoginPanel) panel;
        loginPanel.finalizeSsoAuth( msg.getAuthToken(), msg.getUsername(), msg.getFirstName(), msg.getLastName() );
    }
}
