/*
 * Builds the application's main SWT window: a logo, a left column holding the task list (plus ad
 * boxes in consumer mode), and a detail area whose StackLayout shows one panel at a time. The
 * constructor creates and wires every control, then calls handleModelUpdate with the license model
 * and registers as its observer. From then on, license changes add or drop the destinations task
 * and switch between the login panel and the task panels. Every panel switch goes through the
 * private showPanel, which asks the current panel to hide unless forced, disposes the dynamic
 * panels it replaces, and sends a TaskSelectedEvent before making the new panel the top control.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.actions.ShowHistoryAction;
import com.ixlatra.desktop.actions.ShowRestoreAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.ads.AdBoxes;
import com.ixlatra.desktop.components.DetailAreaComposite;
import com.ixlatra.desktop.components.TaskList;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.swt.view.HideablePanel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.lang.reflect.Constructor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Receives license changes through handleModelUpdate; the static self field exposes the most
 * recently constructed window through getInstance.
 */
public class MainWindow extends AppWindow implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(MainWindow.class);

    private final AppModel appModel;
    private final ImageWidget logo;
    private final AppComposite leftColumnComposite;
    private final TaskList taskList;
    private final DetailAreaComposite detailPanel;
    private final Composite detailArea;
    private final StackLayout detailPanelLayout;
    private final BackupPanel backupPanel;
    private final SettingsPanel preferencesPanel;
    private final RestorePanel restorePanel;
    private final FriendPanel friendPanel;
    private final HistoryPanel historyPanel;
    /**
     * Not final because handleModelUpdate creates it while the license is a source, and disposes
     * it and resets it to null when the license is not.
     */
    private DestinationsPanel destinationPanel;
    /**
     * Null unless the app model is in consumer mode, so it is checked before layout and before
     * start() in open().
     */
    private final AdBoxes feeds;
    /**
     * Set by setListener; it is added to the panel shown at that time and to every panel later
     * built by reflection in showPanel.
     */
    private IListener listener;
    /**
     * Returned by getMinSize; the constructor lowers its height to 550 on monitors whose client
     * area is under 700 pixels tall.
     */
    private Point minSize = CPLayout.WINDOW_SIZE;

    /**
     * Assigned at the start of the constructor so the anonymous shell listeners can reach this
     * window; null until a MainWindow has been constructed.
     */
    private static MainWindow self = null;

    public static MainWindow getInstance() {
        return self;
    }

    public MainWindow(final Display display, final AppModel appModel, final Services services) {
        super(display, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        AppTimer.begin("CreateMainWindow");
        this.appModel = appModel;
        MainWindow.self = this;

        // Test to see if the system has a browser.
        if (!appModel.isBrowserAvailable() && !SystemProperties.isOs(Os.Solaris)) {
            // Creating a Browser on a throwaway Shell is the probe: success marks the browser
            // available, while an SWTError leaves the flag unchanged and logs the system
            // properties. The probe is skipped when the model already reports a browser, and on
            // Solaris.
            try {
                final Shell browserShell = new Shell();
                new Browser(browserShell, 0);
                // we got this far so the browser must be present
                appModel.setBrowserAvailable(true);
            } catch (final SWTError e) {
                log.warn("Unable to show browser. Not available on platform. " + e.getMessage());
                SystemProperties.dumpProperties();
            }
        }

        this.appModel.log();

        // Shrink the minimum height on small monitors.
        final Rectangle displayResolution = shell.getMonitor().getClientArea();
        // For example, a monitor client area 1280 wide and 680 tall gives a minimum height of 550,
        // while the minimum width stays as in CPLayout.WINDOW_SIZE.
        if (displayResolution.height < 700) {
            minSize.y = 550;
        }

        final String applicationName = CPText.getAppName();
        if (LangUtils.hasValue(applicationName)) {
            shell.setText(applicationName);
        }
        final Image bgImage = CPImage.getImage("window_bg");
        // Skipped only on Macintosh.
        if (!SystemProperties.isOs(Os.Macintosh)) {
            shell.setImages(CPImage.getApplicationImages());
        }
        shell.setBackgroundImage(bgImage);
        shell.setBackgroundMode(SWT.INHERIT_FORCE);
        shell.setBackground(CPColor.BACKGROUND);
        // A move and a resize both record the full location and size, so the stored rectangle is
        // always complete; open() restores the window from it.
        shell.addControlListener(new ControlListener() {
            @Override
            public void controlMoved(final ControlEvent e) {
                final Point location = self.shell.getLocation();
                final Point size = self.shell.getSize();
                self.appModel.getDesktopProperties().setWindowRectangle(location, size);
            }

            @Override
            public void controlResized(final ControlEvent e) {
                final Point location = self.shell.getLocation();
                final Point size = self.shell.getSize();
                self.appModel.getDesktopProperties().setWindowRectangle(location, size);
            }
        });
        // Activation, deactivation and close become the nested Event types, sent to listeners
        // registered through addListeners; on close the event follows the default ShellAdapter
        // handling.
        shell.addShellListener(new ShellAdapter() {
            @Override
            public void shellActivated(final ShellEvent e) {
                self.sendEvent(new Event.AppActivatedEvent(self));
            }

            @Override
            public void shellDeactivated(final ShellEvent e) {
                self.sendEvent(new Event.AppDeactivatedEvent(self));
            }

            @Override
            public void shellClosed(final ShellEvent e) {
                super.shellClosed(e);
                self.sendEvent(new Event.AppCloseEvent(self));
            }
        });
        // A display filter sees every KeyDown on this display before the focused widget does, so
        // these shortcuts work whichever control has focus. Alt+Shift+Q is tested before Alt+Q
        // because the Alt+Q test alone would also match it; both act only in the dev environment,
        // while Ctrl+1 opens the command UI in any state.
        shell.getDisplay().addFilter(SWT.KeyDown, new org.eclipse.swt.widgets.Listener() {
            @Override
            public void handleEvent(final org.eclipse.swt.widgets.Event e) {
                final LicenseModel lic = LicenseModel.getInstance();
                // Read on each key press, so the shortcuts follow the current login and
                // authorization state.
                final boolean auth = lic.isLoggedIn() && lic.isAuthorized();
                final int mask = e.stateMask;
                final boolean shift = (mask & SWT.SHIFT) == SWT.SHIFT;
                final boolean alt = (mask & SWT.ALT) == SWT.ALT;
                final boolean ctrl = (mask & SWT.CTRL) == SWT.CTRL;
                final boolean q = e.keyCode == 'q';
                final boolean dev = SystemProperties.isDevEnv();
                if (alt && shift && q && dev) {
                    ActionManager.run(new CommandAction("clean all", false));
                } else if (alt && q && dev) {
                    ActionManager.run(new CommandAction("shutdown", false));
                } else if (ctrl && e.keyCode == '1') { // Go to command UI
                    ActionManager.run(new CommandAction());
                }
                // Separate from the chain above: Ctrl with b, r, s, h, f or d switches panels only
                // when the user is logged in and authorized.
                if (auth) {
                    if (ctrl && e.keyCode == 'b') {
                        ActionManager.run(new ShowBackupAction());
                    } else if (ctrl && e.keyCode == 'r') {
                        ActionManager.run(new ShowRestoreAction());
                    } else if (ctrl && e.keyCode == 's') {
                        ActionManager.run(new ShowSettingsAction());
                    } else if (ctrl && e.keyCode == 'h') {
                        ActionManager.run(new ShowHistoryAction());
                    } else if (ctrl && e.keyCode == 'f') {
                        ActionManager.run(new ShowFriendsAction());
                    } else if (ctrl && e.keyCode == 'd') {
                        ActionManager.run(new ShowDestinationsAction());
                    }
                }
            }
        });

        // Creation order fixes the shell's child indices that MainWindowLayout relies on: logo 0,
        // left column 1, detail area 2, detail panel 3.
        logo = new ImageWidget(shell, CPImage.getImage("logo_main"), SWT.DOUBLE_BUFFERED);

        leftColumnComposite = new AppComposite(shell);

        taskList = new TaskList(leftColumnComposite);
        // Consumer mode alone decides whether the ad boxes and the friends task exist; otherwise
        // both fields stay null.
        final boolean consumer = this.appModel.isConsumer();
        if (consumer) {
            feeds = new AdBoxes(leftColumnComposite);
        } else {
            feeds = null;
        }
        detailArea = new Composite(shell, SWT.NULL);
        detailArea.setBackgroundMode(SWT.INHERIT_FORCE);
        detailArea.setBackground(CPColor.BACKGROUND);
        // A sibling of detailArea in the shell; MainWindowLayout places detailArea inside this
        // control's bounds.
        detailPanel = new DetailAreaComposite(shell, SWT.NULL);
        detailPanelLayout = new StackLayout();
        backupPanel = new BackupPanel(detailArea);
        restorePanel = new RestorePanel(detailArea);
        preferencesPanel = new SettingsPanel(detailArea);
        historyPanel = new HistoryPanel(detailArea);
        // Panels are registered with the task list in this order; the destinations task is added
        // later by handleModelUpdate.
        taskList.addTaskPanel(backupPanel);
        taskList.addTaskPanel(restorePanel);
        taskList.addTaskPanel(preferencesPanel);
        taskList.addTaskPanel(historyPanel);
        if (consumer) {
            friendPanel = new FriendPanel(detailArea);
            taskList.addTaskPanel(friendPanel);
        } else {
            friendPanel = null;
        }

        // The task list and the detail panel both receive every TaskSelectedEvent that showPanel
        // sends, so their selection follows the shown panel.
        addListener(taskList.getListener(), Event.TaskSelectedEvent.class);
        addListener(detailPanel.getListener(), Event.TaskSelectedEvent.class);

        // Double-clicking the logo opens the command UI in any login state.
        logo.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(final MouseEvent e) {
                ActionManager.run(new CommandAction());
            }
        });

        // Developer shortcuts, only active in the dev environment.
        shell.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(final KeyEvent e) {
            }

            @Override
            public void keyPressed(final KeyEvent e) {
                // Unlike the display filter, this listener only gets keys delivered to the shell
                // itself, which holds focus after showPanel calls forceFocus. It matches plain
                // characters without testing modifiers.
                if (SystemProperties.isDevEnv()) {
                    if (e.character == 'x') {
                        ActionManager.run(new CommandAction("shutdown", false));
                    } else if (e.character == 'c') {
                        ActionManager.run(new CommandAction("clean all", false));
                    } else if (e.character == 't') {
                        ActionManager.run(new CommandAction(">td", false));
                    }
                }
            }
        });

        // Must run before handleModelUpdate below, because showing the first panel relies on
        // detailArea already using the StackLayout.
        layoutControls();

        // Called while no panel is shown, so the null top control forces the login-or-application
        // branch and a first panel is always shown; the observer is registered afterwards for
        // later changes.
        handleModelUpdate(this.appModel.getLicenseModel());
        this.appModel.getLicenseModel().addObserver(this);

        shell.layout(true, true);
        AppTimer.end("CreateMainWindow");
    }

    /**
     * Attaches the listener to the panel shown now and keeps it for panels later built by
     * reflection in showPanel; with no panel shown it is only stored.
     */
    public void setListener(final IListener l) {
        listener = l;
        if (getCurrentPanel() != null) {
            getCurrentPanel().addListener(listener);
        }
    }

    /**
     * MainWindowLayout reads the left column's layout data as an Integer pixel width. 55 is the
     * collapsed width used with the login panel, and handleModelUpdate widens it to 200 after
     * login.
     */
    private void layoutControls() {
        shell.setLayout(new MainWindowLayout());
        final GridFormBuilder leftForm = new GridFormBuilder(leftColumnComposite);
        leftForm.layout().compact();
        if (feeds != null && !feeds.isDisposed()) {
            // Ad boxes are pinned to the bottom of the left column and stretch vertically.
            leftForm.layout(feeds).align(SWT.DEFAULT, SWT.BOTTOM).fill(false, true);
        }
        leftColumnComposite.setLayoutData(55);
        // Stays hidden until handleModelUpdate shows the application.
        leftColumnComposite.setVisible(false);

        taskList.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        detailArea.setLayout(detailPanelLayout);
    }

    @Override
    public void show() {
        // AppShowEvent is sent only after the superclass has shown the window.
        super.show();
        sendEvent(new Event.AppShowEvent(this));
    }

    public DetailAreaComposite getDetailPanel() {
        return detailPanel;
    }

    @Override
    protected Point getSize() {
        // Fixed default size, while getMinSize may be smaller on short monitors.
        return CPLayout.WINDOW_SIZE;
    }

    @Override
    protected Point getMinSize() {
        return minSize;
    }

    public void setMinSize(final Point size) {
        minSize = size;
    }

    @Override
    public void open() {
        // Opens at the rectangle saved by the control listener, then lays out and focuses the
        // current panel and starts the ad boxes; it ends the timer keyed by CPDesktop's simple
        // name.
        final DesktopProperties properties = appModel.getDesktopProperties();
        open(properties.getWindowRectangle());
        if (getCurrentPanel() != null) {
            getCurrentPanel().layout(true, true);
            getCurrentPanel().setFocus();
        }
        if (feeds != null) {
            feeds.start();
        }
        log.info("MainWindow Opened");
        AppTimer.end(CPDesktop.class.getSimpleName());
        log.info("*************************************************************************************");
    }

    @Override
    protected void createContents() {
        // special case, contents are created in the constructor
    }

    public BackupPanel getBackupPanel() {
        return backupPanel;
    }

    public RestorePanel getRestorePanel() {
        return restorePanel;
    }

    public FriendPanel getFriendPanel() {
        // Null when not in consumer mode.
        return friendPanel;
    }

    public HistoryPanel getHistoryPanel() {
        return historyPanel;
    }

    public TaskList getTaskList() {
        return taskList;
    }

    public SettingsPanel getPreferencesPanel() {
        return preferencesPanel;
    }

    /**
     * @return true iff we showed the panel
     */
    public boolean showTask(final TaskPanel panel, final IEvent event) {
        // The panel's task list index travels in the TaskSelectedEvent. If the current panel
        // refuses to hide, false is returned and nothing changes.
        final int taskListIndex = getTaskList().getTaskIndex(panel);
        return showPanel(panel, taskListIndex, event, false);
    }

    /**
     * @return true iff we showed the panel
     */
    public boolean showPanel(final HideablePanel panel, final IEvent event, final boolean forceHide) {
        // Index -1 marks a panel that is not part of the task list.
        return showPanel(panel, -1, event, forceHide);
    }

    /**
     * @return true if we showed the panel
     */
    private boolean showPanel(final HideablePanel panel, final int taskListIndex, final IEvent event, final boolean forceHide) {
        AppTimer.begin(this.getClass().getSimpleName() + " showPanel");
        log.info("Show " + panel.getClass().getSimpleName() + ";  taskListIndex=" + taskListIndex + ", event=" + event);

        // True when forced, when no panel is shown, or when the current panel's hide() returns
        // true. Because of short-circuit evaluation, hide() is called only in that last case.
        final boolean toggleSuccess = forceHide || getCurrentPanel() == null || getCurrentPanel().hide();

        final HideablePanel current = getCurrentPanel();

        // A dynamic panel, one built by reflection in the class-based showPanel, is disposed once
        // replaced, so each such panel lives only while shown.
        if (toggleSuccess && current != null && current.isDynamic() && !current.isDisposed()) {
            getCurrentPanel().dispose();
        }

        if (toggleSuccess) {
            // Moves focus to the shell before the switch so no control in the outgoing panel keeps
            // it.
            getShell().forceFocus();

            // The event goes out before onShow and the layout, so listeners such as the task list
            // update their selection first.
            sendEvent(new Event.TaskSelectedEvent(panel, taskListIndex, event));
            panel.onShow(event);

            // A new topControl only takes effect on the next layout of detailArea, hence the
            // layout calls that follow.
            detailPanelLayout.topControl = panel;
            detailArea.layout(true, true);
            panel.layout(true, true); // always recalc layout on panel show
            getShell().layout(true, true);
        }
        AppTimer.end(this.getClass().getSimpleName() + " showPanel");
        return toggleSuccess;
    }

    public boolean showPanel(final Class<? extends HideablePanel> panelClass, final boolean forceHide) {
        return showPanel(panelClass, null, forceHide);
    }

    public boolean showPanel(final Class<? extends HideablePanel> panelClass, final IEvent event, final boolean forceHide) {
        // If a panel of the requested class is already shown, it is refocused and its onShow gets
        // the new event, with no hide and no re-layout.
        if (getCurrentPanel() != null && panelClass.isInstance(getCurrentPanel())) {
            getShell().forceFocus();
            getCurrentPanel().onShow(event);
            return true;
        }

        if (panelClass.isInstance(backupPanel)) {
            return showTask(backupPanel, event);
        }
        if (panelClass.isInstance(restorePanel)) {
            return showTask(restorePanel, event);
        }
        // friendPanel may be null, and isInstance(null) is false, so non-consumer setups fall
        // through here.
        if (panelClass.isInstance(friendPanel)) {
            return showTask(friendPanel, event);
        }
        if (panelClass.isInstance(preferencesPanel)) {
            return showTask(preferencesPanel, event);
        }
        if (panelClass.isInstance(historyPanel)) {
            return showTask(historyPanel, event);
        }
        // Any other class needs a public constructor taking a Composite. The panel is built inside
        // detailArea and marked dynamic so it is disposed when replaced; for example, the login
        // panel shown at logout is created fresh here each time. Reflection failures are logged
        // and return false.
        try {
            final Constructor<? extends HideablePanel> constructor = panelClass.getConstructor(Composite.class);
            final HideablePanel panel = constructor.newInstance(detailArea);
            panel.setDynamic(true);
            if (listener != null) {
                panel.addListener(listener);
            }
            return showPanel(panel, -1, event, forceHide);
        } catch (final Exception e) {
            log.warn("Unable to show panel, " + panelClass.getSimpleName() + ". " + e.getMessage(), e);
            return false;
        }
    }

    public HideablePanel getCurrentPanel() {
        // Null until the first panel is shown.
        return (HideablePanel) detailPanelLayout.topControl;
    }

    @Override
    public void close() {
        log.trace("Closing MainWindow");
        super.close();
    }

    /**
     * Events sent by this window; the source of each is the window, except TaskSelectedEvent,
     * whose source is the shown panel.
     */
    public static interface Event {

        static class AppShowEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 1683699354146539618L;

            public AppShowEvent(final Object source) {
                super(source);
            }

        }

        static class AppCloseEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -6664348904208833798L;

            public AppCloseEvent(final Object source) {
                super(source);
            }

        }

        static class AppDeactivatedEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -6382018933299680612L;

            public AppDeactivatedEvent(final Object source) {
                super(source);
            }

        }

        static class AppActivatedEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 4944339411253531078L;

            public AppActivatedEvent(final Object source) {
                super(source);
            }

        }

        /**
         * Carries the shown panel, its task list index (-1 for panels outside the task list) and
         * the event that triggered the switch, which may be null.
         */
        static class TaskSelectedEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 4820081861466211466L;

            private final int taskListIndex;
            private final IEvent event;

            public TaskSelectedEvent(final HideablePanel panel, final int taskListIndex, final IEvent event) {
                super(panel);
                this.taskListIndex = taskListIndex;
                this.event = event;
            }

            public HideablePanel getPanel() {
                return (HideablePanel) getSource();
            }

            public int getTaskListIndex() {
                return taskListIndex;
            }

            public IEvent getEvent() {
                return event;
            }

        }

        /**
         * Callbacks for the four window lifecycle events; TaskSelectedEvent has no method here.
         */
        static interface Listener {
            void handleEvent(AppShowEvent event);

            void handleEvent(AppCloseEvent event);

            void handleEvent(AppActivatedEvent event);

            void handleEvent(AppDeactivatedEvent event);
        }

    }

    /**
     * Registers each listener for the four window lifecycle events and for the restore
     * ShowPanelEvent that showLocalRestore sends.
     */
    public void addListeners(final IListener... listeners) {
        for (final IListener l : listeners) {
            addListener(l, Event.AppShowEvent.class);
            addListener(l, Event.AppCloseEvent.class);
            addListener(l, Event.AppActivatedEvent.class);
            addListener(l, Event.AppDeactivatedEvent.class);

            addListener(l, RestorePanel.Event.ShowPanelEvent.class);
        }
    }

    public void handleModelUpdate(final LicenseModel model) {
        // The destinations task exists only while the license is a source. When it is removed
        // while shown, the backup task is shown first so the current panel is never the disposed
        // one.
        final boolean canBackup = model.isSource();
        if (canBackup) {
            if (destinationPanel == null) {
                destinationPanel = new DestinationsPanel(detailArea);
                taskList.addTaskPanel(destinationPanel);
                taskList.redraw();
            }
        } else {
            if (destinationPanel != null) {
                final boolean selectBackup = getCurrentPanel() == destinationPanel;
                if (selectBackup) {
                    showTask(backupPanel, null);
                }
                taskList.disposeTask(destinationPanel);
                taskList.redraw();
                destinationPanel = null;
            }
        }

        final String cls = MainWindow.class.getSimpleName();

        final boolean loggedInFinal = LicenseModel.getInstance().isLoggedIn();
        final boolean loggedInAndAuthorized = appModel.isLoggedInAndAuthorized();
        final boolean haveConfigFromCps = appModel.getConfigModel().isLoaded();
        final boolean modelsLoaded = appModel.isModelsLoaded();
        // The application counts as logged in only when all four checks pass; wasLoggedIn is
        // inferred from whether the login panel is on top.
        final boolean loggedIn = loggedInFinal && loggedInAndAuthorized && haveConfigFromCps && modelsLoaded;
        final boolean wasLoggedIn = !(detailPanelLayout.topControl instanceof LoginPanel);
        // Runs only on a change of state or when no panel is shown. Example: at construction
        // topControl is null, so wasLoggedIn is true. With loggedIn true the states match, but the
        // null check still shows the backup task; with loggedIn false the mismatch shows the login
        // panel.
        if (loggedIn != wasLoggedIn || detailPanelLayout.topControl == null) {
            if (loggedIn) {
                log.info(cls + ": SHOW APPLICATION");
                Services.getInstance().setAcceptSecureMessages(true);
                showTask(getBackupPanel(), null);
                leftColumnComposite.setLayoutData(200);
                leftColumnComposite.setVisible(true);
            } else {
                // Logging out forces the hide so the current panel cannot veto it. It also clears
                // the app model and the backup panel and collapses the left column back to 55
                // pixels.
                log.info(cls + ": SHOW LOGIN");
                Services.getInstance().setAcceptSecureMessages(false);
                AppModel.getInstance().clear();
                backupPanel.clear();
                showPanel(LoginPanel.class, null, true);
                leftColumnComposite.setLayoutData(55);
                leftColumnComposite.setVisible(false);
                detailPanel.reset();
                if (getPreferencesPanel() != null) {
                    getPreferencesPanel().reset();
                }
            }
            // Needed because the left column's width and visibility changed.
            getShell().layout(true, true);
        } else {
            if (log.isDebugEnabled()) {
                log.debug(cls + " No toggle between login and main app. loggedIn=" + loggedIn);
            }
        }
    }

    public DestinationsPanel getDestinationPanel() {
        return destinationPanel;
    }

    /**
     * @param userId
     * @param sourceGuid
     *            a sourceID guid
     */
    public void showLocalRestore(Integer userId, final Long sourceGuid) {
        // At least one of the two ids is needed. With only sourceGuid, the user id comes from the
        // computer that guid names. The event is sent only when that user is self and sourceGuid
        // is given, so a call with only userId does nothing.
        if (userId == null && sourceGuid == null) {
            return;
        }
        if (userId == null) {
            final ComputerModel computer = ComputerListModel.getInstance().getComputer(sourceGuid);
            userId = computer.getUserId();
        }
        final UserModel user = UserListModel.getInstance().getUser(userId);
        final long myGuid = ComputerListModel.getInstance().getMyComputer().getGuid();
        if (user.isSelf() && sourceGuid != null) {
            // Holds this computer's guid and the source guid.
            final RestorePanel.Event.ShowPanelEvent event = new RestorePanel.Event.ShowPanelEvent(this, myGuid,
                    sourceGuid.longValue());
            send(event);
        }
    }

    public boolean isLoggedIn() {
        // Checks only login and authorization, not the config and model loading that
        // handleModelUpdate also requires before showing the application.
        return appModel.isLoggedInAndAuthorized();
    }
}
