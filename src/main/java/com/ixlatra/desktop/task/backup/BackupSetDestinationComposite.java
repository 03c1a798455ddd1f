/*
 * Shows one row of a backup destination panel for a single backup set paired with one destination
 * computer. The row holds a name link, an optional connection icon, an optional fee label, a
 * progress bar, a start button or sign-up link, a pause/resume button, a status line and an
 * expandable detail grid. The constructor registers this row as an observer on several models,
 * builds the widgets and runs a first refresh. Model callbacks then go through handleModelUpdate
 * to refresh, refreshStatusLineText or refreshDetail, which recompute visibility and text and then
 * re-lay out the row and, when needed, the parent panel. The start button sends an edited copy of
 * the service config, and receiveMessage finishes that exchange when the reply arrives. Hover text
 * from the pause button, a cache of the last shown name and the previous detail-row visibility
 * flags are kept between calls.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.IComputer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPClientRule;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupSetAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Acts as an IModelObserver, so each registered model calls back into the matching
 * handleModelUpdate overload; every overload ends in some mix of refresh, status-line and layout
 * work.
 */
public class BackupSetDestinationComposite extends AppComposite implements IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(BackupSetDestinationComposite.class);
    /**
     * Pixel width given to each of the five name labels in the first column of the detail grid by
     * layoutControls.
     */
    private static final int DETAIL_NAME_WIDTH = 75;
    /**
     * Added to the current time in clickPause to form the resume timestamp; 86,400,000 ms is 24
     * hours.
     */
    private static long BACKUP_PAUSE_MINUTES = 86400000L;

    /**
     * Passed to updateConfig in clickStartUsing so that the service reply is routed back to
     * receiveMessage for this row.
     */
    private final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, getDisplay());

    /**
     * The backup set this row reports on; its id keys most lookups in backupStats, scanStats and
     * the desktop expand preference.
     */
    private final BackupSetConfigModel config;
    private final ComputerModel computer;
    /**
     * Stats for this destination only, fetched from allBackupStats by the computer's guid in the
     * constructor.
     */
    private final BackupClientStatsModel backupStats;
    /**
     * Stats across all targets; refreshStatusLineText uses it to check whether any backup is
     * selected before showing the next-backup time.
     */
    private final BackupStatsCollection allBackupStats;
    private final ScanStatsModel scanStats;
    private final RestoreJobQueueModel restoreQueue;
    private final LicenseModel license;
    private final SystemModel system;
    /**
     * Panel that hosts this row; it shares the name column width across rows and can delay or
     * perform layout of all rows.
     */
    private final DestinationParent parentPanel;

    /**
     * Form builder for the main row; layoutControls rebuilds its attachments on every call.
     */
    private final CPFormBuilder form;
    private final ImageWidget icon;
    private final Link name;
    /**
     * Created only for consumer apps whose destination is a CPC computer, and null otherwise, so
     * every use is null-guarded.
     */
    private final Label fees;
    private final ProgressBar progress;
    /**
     * Start button; shown only while this computer is not yet a destination of the set and the CPC
     * license check does not block it.
     */
    private final Button use;
    private final Link cpcSignUpLink;
    /**
     * Shown only for destinations; its skin switches between pause and play, and a click either
     * pauses, resumes or asks for reauthorization.
     */
    private final ImageButton pauseButton;
    private final Link statusLine;
    private final ImageButton expandButton;

    /**
     * Three-column grid under the status line; each label pair below is one row whose inclusion is
     * switched on and off in refreshDetail and showDetail.
     */
    private final GridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedName;
    private final Label detailCompletedValue;
    private final Label detailLastBackupName;
    private final Label detailLastBackupValue;
    private final Label detailSendingLabel;
    /**
     * Shows the path of the file being sent or analyzed; the middle trim set in the constructor
     * keeps both ends of long paths.
     */
    private final CustomText detailSendingFile;
    /**
     * The name and value of the trace-only diagnostics block built in refreshDetailStats.
     */
    private final Label detailStatName;
    private final Label detailStatValue;
    private final Label detailSendingFileComplete;
    private final Label detailQuotaName;
    private final Label detailQuotaValue;

    /**
     * Set while the mouse is over the pause button; when non-empty, refreshStatusLineText shows it
     * instead of the computed status.
     */
    private String overridingStatusText;
    /**
     * Cache of the untrimmed name and the destination flag it was computed for; refresh re-trims
     * and resets the name only when either one changes.
     */
    private String currentComputerName;
    private boolean currentComputerNameTarget;
    /**
     * Last scanning flag seen from ScanStatsModel, used to filter repeated scan updates in
     * handleModelUpdate.
     */
    private boolean scanning = false;

    /**
     * When true, the user's expand and collapse choices are saved per set and computer and read
     * back in refreshStatusLineText.
     */
    private final boolean rememberExpand;
    /**
     * Chooses the row mode: true shows the computer icon and computer name, false names the set or
     * a generic progress label.
     */
    private final boolean destinationName;
    /**
     * Only used when destinationName is false: the set name is shown as a link when several sets
     * exist.
     */
    private final boolean multipleSets;
    /**
     * Visibility of each detail row at its last comparison; refreshDetail reports a needed parent
     * layout when the newly computed value differs from these.
     */
    private boolean detailShowLineOneAndTwo = true;
    private boolean detailShowQuotaLine = false;
    private boolean detailShowLineThree = true;
    private boolean detailShowLineFour = true;
    /**
     * Busy cursor owned by this row between clickStartUsing and receiveMessage; both the reply
     * handler and the dispose listener release it.
     */
    private Cursor waitCursor = null;

    /**
     * Font metrics measured once in the constructor; charWidth gives a text-length based minimum
     * width for the name in layoutControls.
     */
    private FontMetrics fFontMetrics;
    private int charWidth;

    /**
     * Builds the row: it registers observers, measures the font, creates widgets in the order the
     * form builder places them, and ends with a full refresh. The config observer is added first,
     * and the computer field must be set before backupStats because that lookup uses its guid.
     */
    public BackupSetDestinationComposite(final AppComposite parent, final DestinationParent panel, final BackupSetConfigModel conf,
            final ComputerModel destinationComputer, final boolean destinationName, final boolean rememberExpand, final boolean multipleSets) {
        super(parent, "Backup.Set.Destinations", SWT.DOUBLE_BUFFERED);
        this.config = conf;
        this.config.addObserver(this);
        // Anonymous listeners below reach the row through self.
        final BackupSetDestinationComposite self = this;
        this.form = new CPFormBuilder(this);
        this.form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        setBackground(CPColor._CommonColor.WHITE);

        final AppModel app = AppModel.getInstance();
        ConfigModel.getInstance().addObserver(this);
        this.scanStats = ScanStatsModel.getInstance(this.config.getId());
        this.scanStats.addObserver(this);
        this.allBackupStats = app.getBackupStats();
        this.computer = destinationComputer;
        this.computer.addObserver(this);
        this.backupStats = this.allBackupStats.getTargetBackupStats(this.computer.getGuid());
        this.backupStats.addObserver(this);
        this.restoreQueue = app.getRestoreJobQueueModel();
        restoreQueue.addObserver(this);
        this.license = app.getLicenseModel();
        this.license.addObserver(this);
        this.system = app.getSystem();
        this.system.addObserver(this);
        // A temporary GC measures the current font; it is disposed at once because it holds a
        // native graphics resource.
        GC gc = new GC(this);
        gc.setFont(getFont());
        this.fFontMetrics = gc.getFontMetrics();
        this.charWidth = this.fFontMetrics.getAverageCharWidth();
        gc.dispose();

        // Removes this row from every model it was added to above, so that models stop calling
        // into a disposed widget; any new addObserver call needs a matching removal here.
        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                if (self.config != null) {
                    self.config.removeObserver(self);
                }
                ConfigModel.getInstance().removeObserver(self);
                self.scanStats.removeObserver(self);
                self.computer.removeObserver(self);
                self.backupStats.removeObserver(self);
                self.restoreQueue.removeObserver(self);
                self.license.removeObserver(self);
                self.system.removeObserver(self);
            }
        });
        this.parentPanel = panel;
        this.destinationName = destinationName;
        this.rememberExpand = rememberExpand;
        this.multipleSets = multipleSets;
        // In computer-name mode the name link opens the destinations view for this computer;
        // otherwise it opens the settings of this backup set.
        if (this.destinationName) {
            this.icon = this.form.createImage(CPImage.getImage("computer_dot_gray"), SWT.DOUBLE_BUFFERED);
            // A double click on the icon just re-runs layoutControls.
            this.icon.addMouseListener(new MouseAdapter() {
                public void mouseDoubleClick(final MouseEvent e) {
                    self.layoutControls();
                }
            });
            this.name = this.form.createLink();
            this.name.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(final SelectionEvent e) {
                }

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    ActionManager.run(new ShowDestinationsAction(self.computer.getGuid()));
                }
            });
        } else {
            this.icon = null;
            this.name = this.form.createLink();
            this.name.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(final SelectionEvent e) {
                }

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    ActionManager.run(new ShowSettingsBackupSetAction(conf.getId()));
                }
            });
        }
        // Registers the name with the panel so it can line up name widths across sibling rows
        // through updateNameWidth and getNameWidth.
        this.parentPanel.add(this.name);

        // Fee text only makes sense for consumer installs backing up to a CPC computer, so the
        // label exists only then.
        if (app.isConsumer() && this.computer.isCpc()) {
            this.fees = this.form.createLabel();
            this.fees.setFont(CPFont.SMALL);
            this.fees.setForeground(CPColor.FADED_TEXT);
        } else {
            this.fees = null;
        }

        this.progress = this.form.createProgress(CPImage.getProgressSkin("progress_inactive"));
        // Hidden until refresh finds that this computer is a destination.
        this.progress.setVisible(false);

        // Button
        this.use = this.form.createButton("button.startBackup");
        // Clicking the start button adds this computer as a destination of the set; see
        // clickStartUsing.
        this.use.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(final SelectionEvent e) {
            }

            @Override
            public void widgetSelected(final SelectionEvent e) {
                self.clickStartUsing();
            }
        });

        this.cpcSignUpLink = this.form.createLink("cpc.signupLink");
        // For an SWT Link, the event text is the anchor target, which is handed to the browser
        // action.
        this.cpcSignUpLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final boolean secure = true;
                ActionManager.run(new LaunchBrowserAction(e.text, secure, true));
            }
        });

        // Pause Image
        this.pauseButton = this.form.createImageButton("button_pause");
        this.pauseButton.setVisible(false);
        // Hovering previews the click: "resume" when the set is not selected for backup, "pause"
        // otherwise; leaving clears the preview and re-lays out, since the text width may change.
        this.pauseButton.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseEnter(final MouseEvent event) {
                if (!self.backupStats.isSelectedForBackup(BackupSetDestinationComposite.this.config.getId())) {
                    self.overridingStatusText = self.form.getString("status.resume");
                } else {
                    self.overridingStatusText = self.form.getString("status.pause");
                }
                self.refreshStatusLineText();
            }

            public void mouseExit(final MouseEvent event) {
                self.overridingStatusText = null;
                self.refreshStatusLineText();
                self.layout(true, true);
            }
        });
        // Without the BACKUP permission a click runs the reauthorize command instead of pausing.
        this.pauseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final boolean noBackup = !self.license.isAuthorized(C42PermissionBackup.Backup.BACKUP);
                if (noBackup) {
                    self.clickSpecialReauthorize();
                } else {
                    self.clickPause();
                }
            }
        });

        //LINE 2: status
        this.statusLine = this.form.createLink();
        // Status messages can contain anchors; a click opens their target in the browser like the
        // sign-up link does.
        this.statusLine.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent event) {
                final boolean secure = true;
                ActionManager.run(new LaunchBrowserAction(event.text, secure, true));
            }
        });
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        this.statusLine.setFont(CPFont.SMALL);
        // Detail Image
        this.expandButton = this.form.createImageButton("button_detailsLess");
        // The expand button starts with the "less" skin; toggleDetail flips the detail grid and
        // the skin.
        this.expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                self.toggleDetail();
            }
        });
        // The detail grid sits in its own child composite, so the main form can include or exclude
        // it as one block.
        final AppComposite c = this.form.createChild("detail");
        this.detailForm = new CPGridFormBuilder(c);
        this.detailForm.setFont(CPFont.SMALL);
        this.detailForm.setColor(CPColor.FADED_TEXT);
        c.setBackground(CPColor._CommonColor.WHITE);
        this.detailTodoName = this.detailForm.createLabel();
        this.detailTodoValue = this.detailForm.createLabel();
        this.detailCompletedName = this.detailForm.createLabel();
        this.detailCompletedValue = this.detailForm.createLabel();
        this.detailQuotaName = this.detailForm.createLabel("Destinations.BackupPortlet.spaceGiven");
        this.detailQuotaValue = this.detailForm.createLabel();
        this.detailLastBackupName = this.detailForm.createLabel();
        this.detailLastBackupValue = this.detailForm.createLabel();
        this.detailSendingLabel = this.detailForm.createLabel();
        this.detailSendingFile = this.detailForm.createCustomText();
        this.detailSendingFile.setTrim(SWTUtil.TextTrim.MIDDLE);
        this.detailSendingFileComplete = this.detailForm.createLabel();

        this.detailStatName = this.detailForm.createLabel();
        this.detailStatValue = this.detailForm.createLabel();

        // Releases the busy cursor and resets the shell cursor if the row is disposed before the
        // config reply arrives.
        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                if (self.waitCursor != null) {
                    self.waitCursor.dispose();
                    self.waitCursor = null;
                    self.getShell().setCursor(null);
                }
            }
        });
        // Passes Time.MINUTE to scheduleRefresh, then fills every widget once; a null model makes
        // refresh set the name whatever model triggered it.
        scheduleRefresh(Time.MINUTE);
        refresh(null, false);
    }

    public BackupSetConfigModel getBackupSet() {
        return this.config;
    }

    /**
     * True when the set's config lists this computer's guid as a destination; most visibility
     * choices in the row hang on it.
     */
    private boolean isDestination() {
        return this.config.isDestination(this.computer.getGuid());
    }

    /**
     * Adds this computer to the set's destinations in a clone of the service config and sends that
     * clone to the service. The live config model is only replaced when the reply succeeds in
     * receiveMessage. Nothing is sent when the set is missing from the clone or when add reports
     * no change.
     */
    protected void clickStartUsing() {
        final BackupSetConfigModel set = getBackupSet();
        if (set == null) {
            return;
        }
        final ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        final BackupSetConfig updatedSet = sc.serviceBackup.backup.backupSets.get(set.getId());
        if (updatedSet == null) {
            //the set has been deleted or not yet loaded from the service.
            return;
        }

        final boolean added = updatedSet.destinations.add(new DestinationConfig(this.computer.getGuid()));
        if (added) {
            log.info("User clicked 'Start Backup' for computer=" + this.computer.getGuid() + ", backupSet=" + set.getId());
            // Disables the button and shows a busy cursor until the reply; setDelayLayout asks the
            // panel to hold layout while the change is pending.
            this.use.setEnabled(false);
            this.waitCursor = new Cursor(getShell().getDisplay(), SWT.CURSOR_WAIT);
            getShell().setCursor(this.waitCursor);
            Services.getInstance().updateConfig(sc, this.responseProxy);
            this.parentPanel.setDelayLayout(true);
        }
    }

    /**
     * Finishes the start-button exchange: re-enables the button, drops the busy cursor and, on
     * success only, loads the returned config XML into ConfigModel. A failure leaves the config
     * unchanged, so the row stays a non-destination. The panel's delayed layout is always released
     * and its parent is laid out again.
     */
    public void receiveMessage(final UpdateConfigResponseMessage msg) {
        // A reply can arrive after the row was disposed; widget calls would then fail.
        if (isDisposed()) {
            return;
        }
        this.use.setEnabled(true);
        if (this.waitCursor != null) {
            this.waitCursor.dispose();
            this.waitCursor = null;
            getShell().setCursor(null);
        }
        if (msg.isSuccess()) {
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
        }
        this.parentPanel.setDelayLayout(false);
        this.parentPanel.getParent().layout(true, true);
    }

    /**
     * Pauses or resumes the set on this computer through the service. While the set is selected
     * for backup, the resume time is now plus 24 hours, for example 1,000,000 + 86,400,000 =
     * 87,400,000 ms; otherwise 0 is sent.
     */
    protected void clickPause() {
        final ComputerModel cm = this.computer;
        if (cm != null) {
            final long resumeAt = this.backupStats.isSelectedForBackup(this.config.getId()) ? Time.getNowInMillis() + BACKUP_PAUSE_MINUTES : 0;
            // Uses the set id held by ScanStatsModel, which is the model fetched for this set's id
            // in the constructor.
            Services.getInstance().pauseBackup(cm.getGuid(), this.scanStats.getBackupSetId(), resumeAt);
        }
    }

    protected void clickSpecialReauthorize() {
        ActionManager.run(new CommandAction("reauthorize"));
    }

    /**
     * Rebuilds all layout data for the main row and the detail grid on each call, so it must run
     * again after any visibility or text change that moves widgets. refresh and showDetail both
     * end with it.
     */
    @Override
    public void layoutControls() {
        this.form.layout()
                .compact();
        this.detailForm.layout()
                .compact()
                .margin(0, 0, 0, 4)
                .spacing(5, 3)
                .columns(3);

        this.detailForm.layout(this.detailTodoName)
                .size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailCompletedName)
                .size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailQuotaName)
                .size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailLastBackupName)
                .size(DETAIL_NAME_WIDTH, -1);
        this.detailForm.layout(this.detailSendingLabel)
                .size(DETAIL_NAME_WIDTH, -1);

        // Vertical offset of the name against the top of the start button, by OS: 8 px on macOS, 3
        // px on Linux and Windows, 0 elsewhere.
        int nameTopAdjustment = 0;
        if (SystemProperties.isOs(Os.Macintosh)) {
            nameTopAdjustment = 8;
        } else if (SystemProperties.isOs(Os.Linux)) {
            nameTopAdjustment = 3;
        } else if (SystemProperties.isOs(Os.Windows)) {
            nameTopAdjustment = 3;
        }
        // With an icon the name follows it; without one the name starts at the left edge.
        if (this.icon != null) {
            this.form.layout(this.icon)
                    .leftEdge(this.name);
            this.form.layout(this.name)
                    .after(this.icon);
        } else {
            this.form.layout(this.name)
                    .leftEdge();
        }
        // While the start button shows, the name is aligned to the button's top plus the OS
        // offset; otherwise it hugs the top edge.
        if (this.use.isVisible()) {
            this.form.layout(this.name)
                    .top(new FormAttachment(this.use, nameTopAdjustment, SWT.TOP));
        } else {
            this.form.layout(this.name)
                    .topEdge();
        }

        // The progress bar fills the gap between the name and the pause button, ending 5 px left
        // of the button and centered on the name vertically.
        this.form.layout(this.progress)
                .after(this.name, this.name, SWT.CENTER)
                .right(new FormAttachment(this.pauseButton, -5, SWT.LEFT));
        if (this.fees != null) {
            this.form.layout(this.fees)
                    .after(this.name);
        }
        // The start button takes the top-right corner.
        this.form.layout(this.use)
                .rightEdge()
                .topEdge();
        this.form.layout(this.pauseButton)
                .spacing(2, 0)
                .rightEdge(this.progress);

        // statusLine sits below the progress bar
        this.form.layout(this.statusLine)
                .spacing(0, 2)
                .below(this.progress);
        // The expand button sits right after the status line, 4 px away.
        this.form.layout(this.expandButton)
                .spacing(4, 0)
                .after(this.statusLine);

        // The detail grid takes the rest of the row below the status line, out to the right and
        // bottom edges.
        this.form.layout(this.detailForm.getComposite())
                .spacing(0, 5)
                .below(this.statusLine)
                .rightEdge()
                .bottomEdge();

        // The sign-up link starts at the horizontal center of the start button and is top-aligned
        // with the name; it shows in the same situations where the start button is hidden for lack
        // of CPC permission.
        this.form.layout(this.cpcSignUpLink)
                .left(new FormAttachment(this.use, 0, SWT.CENTER))
                .top(new FormAttachment(this.name, 0, SWT.TOP));

        // In the three-column grid, a name label plus a value spanning two columns fills one row;
        // the sending row instead uses label, file and percent cells.
        this.detailForm.layout(this.detailTodoValue)
                .fill(true, false)
                .span(2);
        this.detailForm.layout(this.detailCompletedValue)
                .fill(true, false)
                .span(2);
        this.detailForm.layout(this.detailQuotaValue)
                .fill(true, false)
                .span(2);
        this.detailForm.layout(this.detailSendingFile)
                .fill(true, false);
        this.detailForm.layout(this.detailStatName)
                .align(SWT.DEFAULT, SWT.TOP);
        this.detailForm.layout(this.detailStatValue)
                .fill(true, false)
                .span(2)
                .align(SWT.DEFAULT, SWT.TOP);
        this.detailForm.layout(this.detailLastBackupValue)
                .fill(true, false)
                .span(2);

        // Destination rows use the width shared by the panel so their columns line up. Other rows
        // use the larger of the measured width and text length times the average character width;
        // for example 20 chars at 7 px gives 140 px against a measured 120 px, so 140 is used.
        if (isDestination()) {
            this.form.layout(this.name)
                    .size(this.parentPanel.getNameWidth(), -1);
        } else {
            int width = this.name.computeSize(-1, -1).x;
            width = Math.max(width, this.name.getText().length() * this.charWidth);
            this.form.layout(this.name)
                    .size(width, -1);
        }
    }

    /**
     * Lays out this row, then either the whole panel when all is true or only the panel's
     * children.
     */
    public void layoutView(boolean all) {
        super.layout(true, true);
        if (all) {
            this.parentPanel.layout();
        } else {
            this.parentPanel.layoutChildren();
        }
    }

    public ComputerModel getComputer() {
        return this.computer;
    }

    private static String getTodoFilename(final FileTodo todo) {
        String filename = null;
        if (todo != null) {
            final BackupFile bfile = todo.getBackupFile();
            if (bfile != null) {
                File file = bfile.getSourceFile();
                if (file instanceof ResourceFile) {
                    file = ((ResourceFile) file).getActualFile();
                }
                filename = CPFormatter.getPath(file);
            }
        }
        return filename;
    }

    /**
     * Flips the detail grid based on its current visibility, stores the choice, and lays out the
     * whole panel because the row height changes.
     */
    private void toggleDetail() {
        showDetail(!this.detailForm.getComposite().isVisible(), true);
        layoutView(true);
    }

    /**
     * Includes or excludes the detail grid and swaps the expand skin. Only the user's toggle
     * passes remember as true, so collapsing or expanding from refreshStatusLineText never
     * overwrites the stored preference.
     */
    private void showDetail(final boolean show, final boolean remember) {
        this.form.layout(this.detailForm.getComposite())
                .include(show);
        if (show) {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
            // Detail text is refreshed only when shown; with BackupStats trace logging on, the raw
            // stats are also logged.
            refreshDetail();
            final Logger backupStatsLogger = LoggerFactory.getLogger(BackupStats.class);
            if (backupStatsLogger.isTraceEnabled() && !this.backupStats.isEmpty()) {
                backupStatsLogger.trace(this.backupStats.getStats()
                        .toString());
            }
        } else {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
            // Hiding also excludes the sending row, so it stays hidden until refreshDetail decides
            // to show it again.
            this.detailForm.layout(this.detailSendingLabel)
                    .include(false);
            this.detailForm.layout(this.detailSendingFile)
                    .include(false);
            this.detailForm.layout(this.detailSendingFileComplete)
                    .include(false);
        }
        // The preference is saved only when this row was built with rememberExpand.
        if (this.rememberExpand && remember) {
            DesktopProperties.getInstance()
                    .setExpandedDestinations(this.config.getId(), this.computer.getGuid(), show);
        }
        layoutControls();
    }

    /**
     * A config change can affect permissions and paths, but only the status line is recomputed
     * here.
     */
    public void handleModelUpdate(final ConfigModel model) {
        refreshStatusLineText();
    }

    public void handleModelUpdate(final BackupSetConfigModel model) {
        refresh(model, false);
    }

    /**
     * Ignored for non-destinations. While a scan continues, repeated updates are skipped; a
     * refresh runs when scanning starts or stops and on every update while idle. For example true
     * then true skips, true then false refreshes, and false then false refreshes.
     */
    public void handleModelUpdate(final ScanStatsModel model) {
        final boolean showProgress = isDestination();
        if (showProgress) {
            final boolean update = model.isScanning() != this.scanning || !model.isScanning();
            this.scanning = model.isScanning();
            if (update) {
                refresh(model, false);
            }
        }
    }

    /**
     * Computer, restore-queue and license changes all take the full refresh that also lays out the
     * parent panel.
     */
    public void handleModelUpdate(final ComputerModel model) {
        modelUpdate(model);
    }

    public void handleModelUpdate(final BackupClientStatsModel model) {
        refresh(model, false);
    }

    public void handleModelUpdate(final RestoreJobQueueModel model) {
        modelUpdate(model);
    }

    public void handleModelUpdate(final LicenseModel model) {
        modelUpdate(model);
    }

    /**
     * System pause, busy and battery state only touch the status line, so a children-only layout
     * is enough.
     */
    public void handleModelUpdate(final SystemModel model) {
        refreshStatusLineText();
        layoutView(false);
    }

    /**
     * Recomputes the time-dependent parts (icon tooltip durations, status and detail texts)
     * without touching the name or buttons; refreshDetail's result is not used, and only the
     * children are laid out.
     */
    public void handleEvent(final UIRefreshEvent event) {
        refreshIcon();
        refreshStatusLineText();
        refreshDetail();
        layoutView(false);
    }

    /**
     * Full refresh that always asks for a parent layout.
     */
    public void modelUpdate(final Model model) {
        refresh(model, true);
    }

    /**
     * Central update: icon, progress skin and state, name, fees, progress visibility, start
     * button, sign-up link, pause button, status line, detail grid, then layout. layoutParent
     * starts as the caller's value and is raised by a changed name width or changed detail rows.
     * Any Throwable is caught and logged, so widgets updated before the failure keep their new
     * state.
     */
    private void refresh(final Model model, boolean layoutParent) {
        Stopwatch sw = new Stopwatch();
        try {
            if (log.isTraceEnabled()) {
                if (model != null) {
                    log.trace(MessageFormat.format("modelUpdate BEGIN  (guid={0,number,####}, set={1,number,####}, {2})",
                            this.computer.getGuid(), this.config.getId(), model.getClass()
                                    .getSimpleName()));
                } else {
                    log.trace(MessageFormat.format("modelUpdate BEGIN  (guid={0,number,####}, set={1,number,####})",
                            this.computer.getGuid(), this.config.getId()));
                }
            }

            final FileTodoStats fts = this.backupStats.getFileTodoStats(this.config.getId());
            final boolean dest = isDestination();
            final double ratio = this.scanStats.getCompletedRatio(this.backupStats);

            // ICON
            refreshIcon();
            // The active progress skin marks a set that is selected for backup.
            String progressStyle = "progress_inactive";
            if (fts != null && fts.isSelectedForBackup()) {
                progressStyle = "progress_active";
            }
            this.progress.setSkin(CPImage.getProgressSkin(progressStyle));
            // While scanning the bar is indeterminate, because the total is still growing.
            this.progress.setIndeterminate(this.scanStats.isScanning());

            // Name
            if (model == null || !LangUtils.hasValue(this.name.getText())
                    || (this.destinationName && model == this.computer) || (!this.destinationName && model == this.config)) {
                // Runs only on the first refresh, when the name is empty, or when the model is the
                // source of the name (the computer in computer-name mode, the set otherwise). The
                // cache then skips re-trimming when neither the text nor the destination flag
                // changed.
                final String longName = getLineName();
                if (!LangUtils.hasValue(this.currentComputerName) || !this.currentComputerName.equals(longName)
                        || this.currentComputerNameTarget != dest) {
                    this.currentComputerName = longName;
                    this.currentComputerNameTarget = dest;

                    // Destination rows trim the name to 140 px, other rows to 180 px; a changed
                    // text may widen the shared name column, which then needs a parent layout.
                    final int max = dest ? 140 : 180;
                    String name = SWTUtil.trim(this, longName, max, SWTUtil.TextTrim.RIGHT);
                    if (isLineNameLink()) {
                        name = SWTUtil.link(name);
                    }
                    final boolean nameChanged = SWTUtil.setText(this.name, name);
                    if (nameChanged) {
                        layoutParent |= this.parentPanel.updateNameWidth(this.name);
                    }
                }
            }

            // Subscription
            if (this.fees != null) {
                // The fee text stays empty without an authorized license. Otherwise the CPC
                // license state picks the message; for an active free trial, the remaining time is
                // expiry minus now, for example 3 days is 259,200,000 ms. The label is only
                // visible before the computer becomes a destination.
                String feeText = "";
                if (this.license.isAuthorized()) {
                    final ILicense lic = this.license.getLicense();
                    final CPRule.CPCLicenseState state = CPRule.getCPCLicenseState(lic);
                    if (state.equals(CPRule.CPCLicenseState.ACTIVE_SUBSCRIPTION)) {
                        feeText = getString("cpcFee.activeSubscription");
                    } else if (state.equals(CPRule.CPCLicenseState.ACTIVE_FREE_TRIAL)) {
                        final long remaining = this.license.getExpireDate() - Time.getNowInMillis();
                        final String duration = CPText.getElapsedTimeString(remaining, true);
                        feeText = getString("cpcFee.activeFreeTrial", duration);
                    } else if (state.equals(CPRule.CPCLicenseState.EXPIRED_SUBSCRIPTION)) {
                        feeText = getString("cpcFee.expiredSubscription");
                    } else {
                        feeText = getString("cpcFee.expiredFreeTrial");
                    }
                }
                SWTUtil.setText(this.fees, feeText);
                this.fees.setVisible(!dest);
            }

            // Backup Progress
            this.progress.setVisible(dest);
            // The ratio from ScanStatsModel is set even when the bar is hidden.
            this.progress.setCompleteRatio(ratio);

            // Use Button
            // Show-Hide Button depends on computer selected for backup
            final boolean useWasVisible = this.use.isVisible();
            // Between them, the start button, the sign-up link and the pause button cover the
            // cases: not a destination and allowed gives the start button; not a destination on a
            // CPC computer without HOSTED permission in a consumer app gives the sign-up link; a
            // destination that is allowed gives the pause button; a blocked destination shows none
            // of the three.
            final boolean cpcNoBackup = this.computer.isCpc() && !this.license.isAuthorized(C42PermissionBackup.Backup.HOSTED)
                    && AppModel.getInstance().isConsumer();
            final boolean visible = !dest && !cpcNoBackup;
            this.use.setVisible(visible);
            // clickStartUsing disables the button, so it is re-enabled whenever it comes back into
            // view.
            if (!useWasVisible && visible) {
                this.use.setEnabled(true); // re-enable when the button reappears
            }

            // CPC sign up link
            this.cpcSignUpLink.setVisible(!dest && cpcNoBackup);

            // Pause Button
            final boolean showPauseButton = dest && !cpcNoBackup;
            this.pauseButton.setVisible(showPauseButton);
            if (showPauseButton) {
                // Running means selected for backup and not paused, shown with the pause skin; any
                // other state shows the play skin.
                boolean running = false;
                if (!this.backupStats.isPaused(this.config.getId()) && this.backupStats.isSelectedForBackup(this.config.getId())) {
                    this.pauseButton.setSkin(CPImage.getButtonSkin("button_pause"));
                    running = true;
                } else {
                    this.pauseButton.setSkin(CPImage.getButtonSkin("button_play"));
                }
                // A reason is only looked for while not running; the first matching case wins and
                // disables the button with the reason as tooltip. An already paused set gets no
                // reason, so it stays clickable for resume.
                String reasonDisabled = null;
                if (!running) {
                    boolean withinSchedule = true;
                    final RunWindow window = this.config.getSet().backupRunWindow.getValue();
                    // Outside an always-run window, a parse failure in the schedule is logged and
                    // treated as within schedule.
                    if (!window.isAlwaysRun()) {
                        try {
                            withinSchedule = window.within();
                        } catch (final ParseException e) {
                            log.warn(e.getMessage(), e);
                        }
                    }
                    if (this.backupStats.isPaused(this.config.getId())) {
                        reasonDisabled = null; // it's already paused, so why add additional noise
                    } else if (!isConnected()) {
                        reasonDisabled = this.form.getString("status.waitingOnConnection");
                    } else if (this.backupStats.isOutOfSpace()) {
                        final String reasonText = OutOfSpaceReason.getReasonText(this.backupStats.getOutOfSpace());
                        reasonDisabled = this.form.getString("status.outofspace", reasonText);
                    } else if (!this.backupStats.isBackupReady()) {
                        BackupNotReadyCode nrc = this.backupStats.getBackupNotReadyCode();
                        if (nrc == null) {
                            // A missing not-ready code falls back to NOT_AVAILABLE, so the lookup
                            // key becomes "status.BackupNotReadyCode.NOT_AVAILABLE".
                            nrc = BackupNotReadyCode.NOT_AVAILABLE; // default
                        }
                        final String enumKey = BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString();
                        final String why = this.form.getString("status." + enumKey);
                        reasonDisabled = this.form.getString("status.notReady", why);
                    } else if (this.restoreQueue.isRestoring(false)) {
                        reasonDisabled = this.form.getString("status.restoring");
                    } else if (this.backupStats.isValidating()) {
                        reasonDisabled = this.form.getString("status.validating");
                    } else if (!withinSchedule) {
                        // The HH:mm start time is re-formatted in the locale's short time style;
                        // if parsing fails, the raw string is shown.
                        String timeValue = window.getStartTimeOfDay();
                        try {
                            final Date d = Time.parseDateFromString("HH:mm", window.getStartTimeOfDay());
                            final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                            timeValue = df.format(d);
                        } catch (final ParseException e) {
                            log.warn(e.getMessage(), e);
                        }
                        reasonDisabled = this.form.getString("status.scheduled", timeValue);
                    } else {
                        // Passing true selects the completeness check that refreshStatusLineText
                        // also uses for its "complete" message.
                        final boolean complete = CPClientRule.isBackupComplete(fts, this.scanStats.getScanStats(), true);
                        if (complete) {
                            reasonDisabled = this.form.getString("status.complete");
                        }
                    }
                }
                // The tooltip is only reset when its text differs; redraw makes a skin change
                // appear at once.
                if (LangUtils.hasValue(reasonDisabled)) {
                    this.pauseButton.setEnabled(false);
                    if (!reasonDisabled.equals(this.pauseButton.getToolTipText())) {
                        this.pauseButton.setToolTipText(reasonDisabled);
                    }
                } else {
                    this.pauseButton.setEnabled(true);
                    this.pauseButton.setToolTipText(null);
                }
                this.pauseButton.redraw();
            }

            refreshStatusLineText();
            // Detail text is only rebuilt while the grid is visible; a changed row set raises
            // layoutParent.
            if (this.detailForm.isVisible()) {
                layoutParent |= refreshDetail();
            }

            // The row is always laid out again; the panel is laid out only when something outside
            // the row's own size changed.
            layoutControls();
            if (layoutParent) {
                layoutView(true);
            }
        } catch (final Throwable e) {
            log.warn("Unable to initially update destination line. " + e.getMessage(), e);
        } finally {
            if (log.isTraceEnabled()) {
                if (model != null) {
                    log.trace(MessageFormat.format("  modelUpdate END  (guid={0,number,####}, set={1,number,####}, {2}) - {3}",
                            this.computer.getGuid(), this.config.getId(), model.getClass()
                                    .getSimpleName(), sw));
                } else {
                    log.trace(MessageFormat.format("modelUpdate END  (guid={0,number,####}, set={1,number,####}) - {2}",
                            this.computer.getGuid(), this.config.getId(), sw));
                }
            }
        }
    }

    /**
     * Connection state comes from the global computer list model, not from the computer model
     * itself.
     */
    private boolean isConnected() {
        final boolean connected = ComputerListModel.getInstance()
                .isConnected(this.computer);
        return connected;
    }

    /**
     * Computer-name mode shows the computer's display name; set mode shows the set name when
     * several sets exist, or a generic progress label when there is only one.
     */
    private String getLineName() {
        if (this.destinationName) {
            return this.computer.getDisplayName();
        } else if (this.multipleSets) {
            return this.config.getName();
        } else {
            return CPText.getString("Destinations.BackupPortlet.progress");
        }
    }

    /**
     * The name is a link in every mode except the single-set case, whose generic label has nowhere
     * to point.
     */
    private boolean isLineNameLink() {
        if (this.destinationName) {
            return true;
        } else if (this.multipleSets) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the status dot and tooltip; rows without an icon return at once. A connected
     * destination shows green-complete when complete, yellow for a warning status, red for severe
     * or out of space, and green otherwise. A connected non-destination is green; a disconnected
     * computer is gray.
     */
    private void refreshIcon() {
        if (this.icon == null) {
            return;
        }

        final FileTodoStats fts = this.backupStats.getFileTodoStats(this.config.getId());
        // Calls isBackupComplete with false, the variant the diagnostics block labels "ignores
        // scheduled".
        final boolean completeAndNoScheduled = CPClientRule.isBackupComplete(fts, this.scanStats.getScanStats(), false);

        String iconName = "computer_dot_gray";
        if (isConnected() && isDestination()) {
            CPRule.BackupStatus bs = AppModel.getInstance()
                    .getTargetStatus(this.config.getId(), this.computer.getGuid());
            if (completeAndNoScheduled) {
                iconName = "computer_dot_green_complete";
            } else if (bs == CPRule.BackupStatus.WARNING) {
                iconName = "computer_dot_yellow";
            } else if (bs == CPRule.BackupStatus.SEVERE) {
                iconName = "computer_dot_red";
            } else if (this.backupStats.isOutOfSpace()) {
                iconName = "computer_dot_red";
            } else {
                iconName = "computer_dot_green";
            }
        } else if (isConnected()) {
            iconName = "computer_dot_green";
        } else {
            iconName = "computer_dot_gray";
        }
        this.icon.setImage(CPImage.getImage(iconName));
        // Child computers get no tooltip; for others a connected tooltip shows the time since the
        // computer connected.
        if (!this.computer.isChild()) {
            String iconTooltip = null;
            if (isConnected()) {
                final String duration = CPText.getElapsedTimeString(Time.getNowInMillis() - this.computer.getConnectedTimeInMillis(), true);
                iconTooltip = getString("icon.connected", duration);
            } else {
                iconTooltip = getString("icon.disconnected");
            }
            if (LangUtils.hasValue(iconTooltip)) {
                this.icon.setToolTipText(iconTooltip);
            }
        }
    }

    /**
     * Builds the status line from a fixed priority of conditions, sets its color, and decides
     * whether the expand button and detail grid show. For non-destinations it clears the line,
     * hides the expand button, collapses the detail without saving that choice, and takes the line
     * out of the layout.
     */
    private void refreshStatusLineText() {
        String statusLineText = "";
        if (!isDestination()) {
            SWTUtil.setText(this.statusLine, statusLineText);
            this.expandButton.setVisible(false);
            showDetail(false, false); //clear detail when not a destination
            this.form.layout(this.statusLine)
                    .include(false);
            return;
        }
        this.form.layout(this.statusLine)
                .include(true);
        // With empty stats or no set the line is blanked and the expand button is left as it was.
        if (!this.backupStats.isEmpty() && this.config.hasSet()) {
            // The hover preview returns early, so the expand button and detail state are not
            // recomputed while it shows.
            if (LangUtils.hasValue(this.overridingStatusText)) {
                SWTUtil.setText(this.statusLine, this.overridingStatusText);
                return;
            }
            final BackupSetConfig set = this.config.getSet();
            final FileTodoStats fts = this.backupStats.getFileTodoStats(this.config.getId());
            final boolean complete = CPClientRule.isBackupComplete(fts, this.scanStats.getScanStats(), true);
            final CPRule.BackupStatus bs = AppModel.getInstance()
                    .getTargetStatus(this.config.getId(), this.computer.getGuid());
            final String done = CPFormatter.getFileSizeString(this.scanStats.getCompletedSize(this.backupStats));
            final long nextBackup = CPClientRule.getNextBackup(fts, this.license.getLicense());
            // Time differences fall back to 0 when no timestamp exists. For example, a next backup
            // 5 minutes away gives 300,000 ms, while a missing last backup gives 0, which later
            // suppresses the "last backup" suffix.
            final long nextBackupTimeDiff = nextBackup > 0 ? nextBackup - Time.getNowInMillis() : 0;
            final long lastBackupTimeDiff = this.backupStats.getLastBackupTimestamp(this.config.getId()) > 0
                    ? Time.getNowInMillis() - this.backupStats.getLastBackupTimestamp(this.config.getId())
                    : 0;
            final long nextBackupResumeTimeDiff = fts != null ? fts.getRemainingResumeInMillis() : 0;
            final long systemResumeTimeDiff = this.system.getRemainingSystemResumeInMillis();
            final boolean systemBusy = this.system.isSystemBusy();
            final boolean batteryBlocked = this.system.isBatteryBlocked();
            final boolean blacklisted = this.computer.isBlacklisted();

            // Color is reset to faded first, so only the cases that need red set it again.
            this.statusLine.setForeground(CPColor.FADED_TEXT);
            boolean showLastBackup = false;
            boolean showDetailsButton = true;

            // Earlier checks hide later ones: missing data key, error disconnect, no paths, system
            // pause, busy system, battery, missing permission, lapsed CPC license, set paused with
            // a resume time, out of space, archive or cache maintenance, then the connected
            // states, and last the disconnected ones.
            if (!SystemModel.getInstance()
                    .isDataKeyExists()) {
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                statusLineText = this.form.getString("status.missingPrivateKey");
            } else if (!isConnected() && CPRule.isErrorDisconnectCode(this.computer.getDisconnectedCode())) {
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                // The reason key is built as "status.DisconnectedCode." plus the enum constant and
                // wrapped in the not-ready message.
                final IComputer.DisconnectedCode dcode = this.computer.getDisconnectedCode();
                final String why = this.form.getString(
                        "status." + IComputer.DisconnectedCode.class.getSimpleName() + "." + dcode.toString());
                statusLineText = this.form.getString("status.notReady", why);
            } else if (set.backupPaths.pathSet.isEmpty()) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.noFiles");
                // With no files selected there is nothing to detail, so the expand button is
                // suppressed.
                showDetailsButton = false;
            } else if (systemResumeTimeDiff > 0) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.systemPaused", CPText.getElapsedTimeString(systemResumeTimeDiff));
            } else if (systemBusy) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.systemBusy");
            } else if (batteryBlocked) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.batteryBlocked");
            } else if (!this.license.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.noPermission");
            } else if (this.computer.isCpc() && !this.license.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                String why;
                if (this.license.isTrial()) {
                    why = this.form.getString("status.cpcExpired.freeTrial");
                } else {
                    why = this.form.getString("status.cpcExpired.subscription");
                }
                statusLineText = this.form.getString("status.notReady", why);
            } else if (nextBackupResumeTimeDiff > 0) {
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.backupPaused", CPText.getElapsedTimeString(nextBackupResumeTimeDiff));
            } else if (this.backupStats.isOutOfSpace()) {
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                final String reasonText = OutOfSpaceReason.getReasonText(this.backupStats.getOutOfSpace());
                statusLineText = this.form.getString("status.outofspace", reasonText);
            } else if (isConnected() && this.backupStats.isMaintaining()) {
                statusLineText = this.form.getString("status.maintaining");
                final ArchiveMaintenanceStats maintStats = this.backupStats.getArchiveMaintenanceStats();
                final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
                if (LangUtils.hasValue(maintStatus)) {
                    statusLineText = maintStatus;
                }
            } else if (this.backupStats.isMaintainingCache()) {
                statusLineText = this.form.getString("status.maintaining");
                final ArchiveMaintenanceStats maintStats = this.backupStats.getCacheMaintenanceStats();
                final String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
                if (LangUtils.hasValue(maintStatus)) {
                    statusLineText = maintStatus;
                }
            } else if (isConnected()) {
                // Same schedule check as in refresh: the default is within schedule, and a parse
                // failure is logged and ignored.
                boolean withinSchedule = true;
                final RunWindow window = this.config.getSet().backupRunWindow.getValue();
                if (!window.isAlwaysRun()) {
                    try {
                        withinSchedule = window.within();
                    } catch (final ParseException e) {
                        log.warn(e.getMessage(), e);
                    }
                }
                // While connected, the order is: network blocked, restoring, validating, then this
                // set's running state, then its idle states.
                if (blacklisted) {
                    statusLineText = this.form.getString("status.networkBlocked");
                } else if (this.restoreQueue.isRestoring(false)) {
                    statusLineText = this.form.getString("status.restoring");
                } else if (this.backupStats.isValidating()) {
                    final String validatingKey = "status.validating";
                    // When sync progress is known, a percent text keyed by ".files" or ".blocks"
                    // is appended to the validating message.
                    statusLineText = this.form.getString("status.validating");
                    final BackupClientStats.SyncProgressStats syncProgressStats = this.backupStats.getSyncProgressStats();
                    if (syncProgressStats != null) {
                        final String detailsKey = "status.validating" + (syncProgressStats.isFiles() ? ".files" : ".blocks");
                        final String details = this.form.getString(detailsKey, syncProgressStats.getPercent());
                        statusLineText += details;
                    }
                } else if (this.backupStats.isSelectedForBackup(this.config.getId())) {
                    //a backup is running for this set
                    if (this.backupStats.isPaused(this.config.getId())) {
                        // A paused running set shows "wait"; after scanning, with a valid
                        // completion rate, the remaining send time replaces the plain running
                        // text.
                        statusLineText = this.form.getString("status.wait");
                    } else if (!this.scanStats.isScanning() && CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
                        final long millis = getRemainingMillis(); //show remaining time to send based on completed rate.
                        statusLineText = this.form.getString("status.remaining", CPText.getElapsedTimeString(millis));
                    } else {
                        statusLineText = this.form.getString("status.running");
                    }
                } else {
                    // Idle set: scanning, not ready, complete, outside schedule, next backup due,
                    // and otherwise waiting; the scanning and waiting states add the last backup
                    // time.
                    if (this.scanStats.isScanning()) {
                        final boolean checkingForDeletes = this.scanStats.isCheckingForDeletes();
                        showLastBackup = true;
                        if (checkingForDeletes) {
                            statusLineText = this.form.getString("status.scanningCheckForDeleted");
                        } else {
                            statusLineText = this.form.getString("status.scanning");
                        }
                    } else if (!this.backupStats.isBackupReady()) {
                        final BackupNotReadyCode nrc = this.backupStats.getBackupNotReadyCode();
                        // A missing or NOT_AVAILABLE code means the target is still being reached;
                        // other codes map to "status.BackupNotReadyCode." plus the constant.
                        if (nrc == null || nrc == BackupNotReadyCode.NOT_AVAILABLE) {
                            // backup target not yet available
                            statusLineText = this.form.getString("status.connectingToBackup");
                        } else {
                            final String why = this.form
                                    .getString("status." + BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString());
                            statusLineText = this.form.getString("status.notReady", why);
                        }
                    } else if (complete) {
                        statusLineText = this.form.getString("status.complete", done);
                    } else if (!withinSchedule) {
                        String timeValue = window.getStartTimeOfDay();
                        try {
                            final Date d = Time.parseDateFromString("HH:mm", window.getStartTimeOfDay());
                            final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                            timeValue = df.format(d);
                        } catch (final ParseException e) {
                            log.warn(e.getMessage(), e);
                        }
                        statusLineText = this.form.getString("status.scheduled", timeValue);
                    } else if (nextBackupTimeDiff > 0 && !this.allBackupStats.isSelectedForBackup()) {
                        // next backup is scheduled and no other backup is running
                        statusLineText = this.form.getString("status.nextBackup", CPText.getElapsedTimeString(nextBackupTimeDiff));
                    } else {
                        showLastBackup = true;
                        statusLineText = this.form.getString("status.waitingForBackup");
                    }
                }
            } else if (bs == CPRule.BackupStatus.WARNING) {
                // Disconnected with a warning or severe status shows the time since the last
                // backup, in faded or red text.
                this.statusLine.setForeground(CPColor.FADED_TEXT);
                statusLineText = this.form.getString("status.backupStatus", CPText.getElapsedTimeString(lastBackupTimeDiff));
            } else if (bs == CPRule.BackupStatus.SEVERE) {
                this.statusLine.setForeground(CPColor.SEVERE_RED);
                statusLineText = this.form.getString("status.backupStatus", CPText.getElapsedTimeString(lastBackupTimeDiff));
            } else if (complete) {
                statusLineText = this.form.getString("status.complete", done);
            } else {
                showLastBackup = true;
                statusLineText = this.form.getString("status.waitingOnConnection");
            }

            // Wraps the chosen text in the last-backup template, only when a last backup exists
            // (diff above 0).
            if (showLastBackup && lastBackupTimeDiff > 0) {
                statusLineText = this.form.getString("status.lastBackup", statusLineText, CPText.getElapsedTimeString(lastBackupTimeDiff));
            }

            // The && operators bind tighter than ||. The button shows when details are allowed,
            // the set is not scanning (or is scanning while backing up) and no validation runs;
            // trace diagnostics show it in every case.
            final boolean scanningAndBackup = this.backupStats.isScanning(this.config.getId()) && this.backupStats.isBackingUp();
            final boolean showExpandButton = showDetailsButton && (!this.backupStats.isScanning(this.config.getId()) || scanningAndBackup)
                    && !this.backupStats.isValidating() || isShowDetailStats();
            final boolean alreadyExpanded = this.detailForm.isVisible();
            this.expandButton.setVisible(showExpandButton);
            if (showExpandButton) {
                // Already open grids stay open; otherwise the saved preference decides. showDetail
                // gets remember false so this does not rewrite the preference.
                boolean expanded = (alreadyExpanded
                        || (this.rememberExpand && DesktopProperties.getInstance()
                                .isExpandedDestination(this.config.getId(), this.computer.getGuid())));
                showDetail(expanded, false);
            } else {
                showDetail(false, false);
            }
            // The parent is only laid out again when the text really changed.
            final boolean changed = SWTUtil.setText(this.statusLine, statusLineText);
            if (changed) {
                this.statusLine.getParent().layout(true, true);
            }
        } else {
            SWTUtil.setText(this.statusLine, "");
        }
    }

    /**
     * Updates each detail row's inclusion and text and returns true when any row's visibility
     * differs from its stored flag, telling the caller that the panel needs layout. The set id
     * comes from ScanStatsModel.
     */
    private boolean refreshDetail() {
        boolean layoutParent = false;
        final Long setId = this.scanStats.getBackupSetId();

        // detail line 1 and 2
        boolean showLineOneAndTwo = !this.scanStats.isScanning() && !this.backupStats.isEmpty();
        // Rows one and two are hidden while scanning or when no stats exist, since the counts are
        // still moving.
        layoutParent |= showLineOneAndTwo != this.detailShowLineOneAndTwo;
        this.detailForm.layout(this.detailTodoName)
                .include(showLineOneAndTwo);
        this.detailForm.layout(this.detailTodoValue)
                .include(showLineOneAndTwo);
        if (showLineOneAndTwo) {
            final long todoFiles = this.scanStats.getRemainingFilesToBackup(this.backupStats, true);
            final String todoFilesString = CPText.getPlural("file", todoFiles)
                    .toLowerCase();
            final long todoSize = this.backupStats.getNumRemainingSourceBytesAdjustedWithTodo(setId)
                    + this.backupStats.getNumScheduledBytes(setId);
            final String todoSizeString = CPFormatter.getFileSizeString(todoSize);
            final String line1LabelName = this.backupStats.isSelectedForBackup(setId) ? "remaining" : "todo";
            final String line1Label = this.detailForm.getString(line1LabelName);
            final String line1Value = this.detailForm.getString("backupSize", todoFilesString, todoSizeString);
            SWTUtil.setText(this.detailTodoName, line1Label);
            SWTUtil.setText(this.detailTodoValue, line1Value);
        }
        this.detailForm.layout(this.detailCompletedName)
                .include(showLineOneAndTwo);
        this.detailForm.layout(this.detailCompletedValue)
                .include(showLineOneAndTwo);
        if (showLineOneAndTwo) {
            final long completedFiles = this.scanStats.getCompletedFiles(this.backupStats);
            final String completedFilesString = CPText.getPlural("file", completedFiles)
                    .toLowerCase();
            final long completedSize = this.scanStats.getCompletedSize(this.backupStats);
            final String completedSizeString = CPFormatter.getFileSizeString(completedSize);
            final String line2Label = this.detailForm.getString("completed");
            String line2Value = "";
            // The transfer rate is appended only while the set is selected and the completion rate
            // passes isRateValid.
            if (this.backupStats.isSelectedForBackup(setId) && CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
                final String rate = Formatter.getFileSizeStringAsBits((long) this.backupStats.getCompletedRateInBytesPerSec());
                line2Value = this.detailForm.getString("backupSize.active", completedFilesString, completedSizeString, rate);
            } else {
                line2Value = this.detailForm.getString("backupSize", completedFilesString, completedSizeString);
            }
            SWTUtil.setText(this.detailCompletedName, line2Label);
            SWTUtil.setText(this.detailCompletedValue, line2Value);
        }

        // detail quota line
        boolean showQuotaLine = this.computer.isCpc() && this.computer.getOfferedBytesOnTarget() >= 0;
        // The quota row appears for CPC computers with a non-negative offered size; the used text
        // compares remote manifest size with offered bytes, for example 50 GB of 200 GB as a ratio
        // of 0.25.
        layoutParent |= showQuotaLine != this.detailShowQuotaLine;
        if (showQuotaLine) {
            final long offeredBytes = this.computer.getOfferedBytesOnTarget();
            final String offeredSizeString = CPFormatter.getFileSizeString(offeredBytes);
            final long manifestSize = this.backupStats.getRemoteManifestSize();
            final String usedSizeString = CPFormatter.getFileSizeString(manifestSize);
            final String percentUsed = CPFormatter.getPercent(MathUtils.getRatio(manifestSize, offeredBytes));
            final String quotaLine = CPText.getString("Backup.Set.Destinations.detail.quotaValue", usedSizeString, percentUsed,
                    offeredSizeString);
            SWTUtil.setText(this.detailQuotaValue, quotaLine);
        }
        this.detailForm.layout(this.detailQuotaName)
                .include(showQuotaLine);
        this.detailForm.layout(this.detailQuotaValue)
                .include(showQuotaLine);

        // detail line 3
        final boolean showLineThree = !this.backupStats.isEmpty() && isDestination() && this.backupStats.isSelectedForBackup(setId)
                && !this.backupStats.isValidating();
        // Row three (sending or analyzing file) needs stats, destination status, a selected set
        // and no validation running.
        layoutParent |= showLineThree != this.detailShowLineThree;
        this.detailForm.layout(this.detailSendingLabel)
                .include(showLineThree);
        this.detailForm.layout(this.detailSendingFile)
                .include(showLineThree);
        this.detailForm.layout(this.detailSendingFileComplete)
                .include(showLineThree);
        if (showLineThree) {
            final boolean sending = this.backupStats.getSendingFileTodo(setId) != null
                    && !this.backupStats.getSendingFileTodo(setId).isDoneSending();
            final boolean analyzing = this.backupStats.getAnalyzingFileTodo(setId) != null
                    && !this.backupStats.getAnalyzingFileTodo(setId).isDoneAnalyzing();
            double completionRatio = 0;
            String label = null;
            FileTodo todo = null;

            if (sending) {
                label = this.detailForm.getString("sending");
                todo = this.backupStats.getSendingFileTodo(setId);
                if (todo != null) {
                    if (todo.getFileTodoIndex()
                            .isStateDeleted()) {
                        label = this.detailForm.getString("deleting");
                    } else if (todo.getFileTodoIndex()
                            .isStateRemoved()) {
                        label = this.detailForm.getString("removing");
                    }
                    completionRatio = todo.getCompletionRatio();
                }
            } else if (analyzing) {
                label = this.detailForm.getString("analyzing");
                todo = this.backupStats.getAnalyzingFileTodo(setId);
                if (todo != null) {
                    completionRatio = todo.getAnalysisCompletionRatio();
                }
            }
            if (todo != null && LangUtils.hasValue(label)) {
                final String file = getTodoFilename(todo);
                String completeText = "";
                // A percent is shown only strictly between 0 and 1; 0.42 gets a bracketed percent,
                // while 0 or 1 leaves the cell empty.
                if (completionRatio < 1.0 && completionRatio > 0.0) {
                    final String percent = CPFormatter.getPercent(completionRatio);
                    completeText = "(" + percent + ")";
                }
                SWTUtil.setText(this.detailSendingLabel, label);
                this.detailSendingFile.setText(file);
                SWTUtil.setText(this.detailSendingFileComplete, completeText);
            }
        }

        // detail line 4
        final boolean showLineFour = !this.backupStats.isEmpty() && isDestination() && !showLineThree;
        // Row four is the complement of row three for destinations with stats: last backup time,
        // or a pending text when no timestamp exists.
        layoutParent |= showLineFour != this.detailShowLineFour;
        this.detailForm.layout(this.detailLastBackupName)
                .include(showLineFour);
        this.detailForm.layout(this.detailLastBackupValue)
                .include(showLineFour);
        if (showLineFour) {
            final boolean exists = this.backupStats.getLastBackupTimestamp(setId) > 0;
            String backupStatusText = this.form.getString("status.lastBackup.pending");
            if (exists) {
                final long lastBackupTimeDiff = Time.getNowInMillis() - this.backupStats.getLastBackupTimestamp(setId);
                final String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
                backupStatusText = this.form.getString("ago", duration);
            }

            final String lbl = this.detailForm.getString("lastBackupLabel");

            SWTUtil.setText(this.detailLastBackupName, lbl);
            SWTUtil.setText(this.detailLastBackupValue, backupStatusText);
        }
        // Diagnostics are refreshed on every detail refresh; they only show when trace logging is
        // on.
        refreshDetailStats();
        return layoutParent;
    }

    /**
     * Builds a trace-only block of two text columns. Names and values must gain the same number of
     * newlines for each entry so the rows stay aligned: a header such as "\nBACKUP\n" is matched
     * by "\n\n", and conditional entries add to both sides.
     */
    private void refreshDetailStats() {
        SWTUtil.setVisible(this.detailStatName, isShowDetailStats());
        SWTUtil.setVisible(this.detailStatValue, isShowDetailStats());

        final FileTodoStats fts = this.backupStats.getFileTodoStats(this.config.getId());
        final Long setId = this.scanStats.getBackupSetId();
        if (isShowDetailStats()) {
            final StringBuilder names = new StringBuilder();
            final StringBuilder values = new StringBuilder();
            names.append("\n")
                    .append("BACKUP\n");
            values.append("\n\n");

            names.append("backupSetId\n");
            values.append(setId)
                    .append("\n");

            boolean backupReady = this.backupStats.isBackupReady();
            names.append("backupReady\n");
            values.append(backupReady)
                    .append("\n");
            if (!backupReady) {
                names.append("backupNotReadyCode\n");
                values.append(this.backupStats.getBackupNotReadyCode())
                        .append("\n");
            }

            names.append("synchronizing\n");
            values.append(this.backupStats.isValidating())
                    .append("\n");

            names.append("selectedForBackup\n");
            values.append(this.backupStats.isSelectedForBackup(setId))
                    .append("\n");

            names.append("backingUp\n");
            values.append(this.backupStats.isBackingUp())
                    .append("\n");
            names.append("paused\n");
            values.append(this.backupStats.isPaused(setId))
                    .append("\n");

            final long remainingResumeInMillis = fts != null ? fts.getRemainingResumeInMillis() : 0;
            if (remainingResumeInMillis > 0) {
                names.append("remainingResumeInMillis\n");
                values.append(CPText.getElapsedTimeString(remainingResumeInMillis))
                        .append("\n");
            }
            names.append("isBackupComplete (ignores scheduled)\n");
            final boolean complete = CPClientRule.isBackupComplete(fts, this.scanStats.getScanStats(), false);
            values.append(complete)
                    .append("\n");
            names.append("isBackupComplete (none scheduled)\n");
            final boolean completeAndNoScheduled = CPClientRule.isBackupComplete(fts, this.scanStats.getScanStats(), true);
            values.append(completeAndNoScheduled)
                    .append("\n");

            names.append("outOfSpace\n");
            values.append((this.backupStats.isOutOfSpace() ? this.backupStats.getOutOfSpace() : false))
                    .append("\n");

            names.append("numRemainingFilesToBackup\n");
            values.append(this.backupStats.getNumRemainingFilesToBackup(setId))
                    .append("\n");

            names.append("numRemainingSourceBytes\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getNumRemainingSourceBytes(setId)))
                    .append("\n");

            names.append("estimatedTimeRemainingToSend\n");
            values.append(CPText.getElapsedTimeString(getRemainingMillis()))
                    .append("\n");

            names.append("numScheduledFiles\n");
            values.append(this.backupStats.getNumScheduledFiles(setId))
                    .append("\n");

            names.append("numScheduledBytes\n");
            values.append(this.backupStats.getNumScheduledBytes(setId))
                    .append("\n");

            names.append("nextScheduledTime\n");
            values.append(getDate(this.backupStats.getNextScheduledTime(setId)))
                    .append("\n");

            names.append("nextBackupTimestamp\n");
            values.append(getDate(this.backupStats.getNextBackupTimestamp(setId)))
                    .append("\n");

            names.append("nextBackup\n");
            values.append(getDate(CPClientRule.getNextBackup(fts, this.license.getLicense())))
                    .append("\n");
            names.append("lastBackupTimestamp\n");
            values.append(getDate(this.backupStats.getLastBackupTimestamp(setId)))
                    .append("\n");
            names.append("sendRateInBytesPerSec\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getSendRateInBytesPerSec()))
                    .append("\n");
            names.append("completedRateInBytesPerSec\n");
            values.append(CPFormatter.getFileSizeString(this.backupStats.getCompletedRateInBytesPerSec()))
                    .append("\n");

            names.append("readDuration\n");
            values.append(this.backupStats.getReadDuration())
                    .append("\n");
            names.append("deltaDuration\n");
            values.append(this.backupStats.getDeltaDuration())
                    .append("\n");
            names.append("compressDuration\n");
            values.append(this.backupStats.getCompressDuration())
                    .append("\n");
            names.append("encryptDuration\n");
            values.append(this.backupStats.getEncryptDuration())
                    .append("\n");

            names.append("\n")
                    .append("SCAN\n");
            values.append("\n\n");
            names.append("scanning\n");
            values.append(this.scanStats.isScanning())
                    .append("\n");
            names.append("totalFiles\n");
            values.append(this.scanStats.getTotalFiles())
                    .append("\n");
            names.append("totalSize\n");
            values.append(CPFormatter.getFileSizeString(this.scanStats.getScanStats()
                    .getTotalSize()))
                    .append("\n");
            names.append("lastCompletedScanDate\n");
            values.append(getDate(this.scanStats.getLastCompletedScanDate()))
                    .append("\n");

            names.append("\n");
            values.append("\n");
            names.append("ratio\n");
            // Lists total size, completed size, total size again, and the completed ratio on the
            // next line.
            values.append(CPFormatter.getFileSizeString(this.scanStats.getTotalSize()))
                    .append(" - ")
                    .append(CPFormatter.getFileSizeString(this.scanStats.getCompletedSize(this.backupStats)))
                    .append(" / ")
                    .append(CPFormatter.getFileSizeString(this.scanStats.getTotalSize()))
                    .append("=\n")
                    .append("    ")
                    .append(this.scanStats.getCompletedRatio(this.backupStats))
                    .append("\n");

            if (log.isTraceEnabled()) {
                names.append("analyzingTodo\n");
                values.append(this.backupStats.getAnalyzingFileTodo(setId))
                        .append("\n");
                names.append("sendingTodo\n");
                values.append(this.backupStats.getSendingFileTodo(setId))
                        .append("\n");
            }

            SWTUtil.setText(this.detailStatName, names.toString());
            SWTUtil.setText(this.detailStatValue, values.toString());
        }
    }

    /**
     * Formats a timestamp with Date's default text, or "NA" for 0 or negative values.
     */
    private String getDate(final long ts) {
        return ts > 0 ? "" + new Date(ts) : "NA";
    }

    /**
     * Diagnostics show when BackupStats trace logging is on and stats exist, or ScanStats trace
     * logging is on and scan stats exist.
     */
    private boolean isShowDetailStats() {
        final Logger backupStatsLogger = LoggerFactory.getLogger(BackupStats.class);
        final Logger scanStatsLogger = LoggerFactory.getLogger(ScanStats.class);
        return (backupStatsLogger.isTraceEnabled() && !this.backupStats.isEmpty())
                || (scanStatsLogger.isTraceEnabled() && this.scanStats.getScanStats() != null);
    }

    /**
     * Converts the estimated seconds left to send into milliseconds, for example 90.5 s becomes
     * 90,500 ms; it returns 0 when stats are empty or the completion rate is not valid.
     */
    private long getRemainingMillis() {
        if (!this.backupStats.isEmpty() && CPRule.isRateValid(this.backupStats.getCompletedRateInBytesPerSec())) {
            final double seconds = this.backupStats.getEstimatedTimeRemainingToSend(this.scanStats.getBackupSetId(), true);
            return (long) (seconds * 1000);
        }
        return 0;
    }

    /**
     * Stand-alone window with a button that adds a 300 by 10 progress bar at 75 percent; it does
     * not build this row.
     */
    public static void main(final String args[]) {
        AppComposite app = AppComposite.createApp();
        Image bgImage = CPImage.getImage("window_bg");
        app.setBackgroundImage(bgImage);
        Button b = new Button(app, SWT.PUSH);
        b.setText("Create Progress");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                ProgressBar bar = new ProgressBar(app);
                bar.setCompleteRatio(0.75);
                new GridLayoutDataBuilder(bar).size(300, 10);
                app.layout();
            }
        });
        app.setSize(400, 300);
        app.run();
    }
}
