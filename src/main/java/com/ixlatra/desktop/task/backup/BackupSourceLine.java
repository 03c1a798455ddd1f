/*
 * Renders one backup source as an SWT row: an optional status icon and name link, a progress bar,
 * a one-line status text and an expand button that shows or hides a two-column detail grid (to do,
 * completed, used). The row observes five models (computer, user, system, config and the source's
 * backup stats). Each overloaded handleModelUpdate re-derives only the widgets that depend on that
 * model, collects whether any text, image or skin really changed, and relays out only then. The
 * constructor must build all widgets before its closing refresh, showDetail and layoutControls
 * calls, and disposal unregisters from the same five models.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.ShowBackupSourceAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.ixlatra.service.text.ArchiveMaintenanceStatus;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Time;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Acts as the observer for several model types through overloads of handleModelUpdate, one per
 * model class.
 */
public class BackupSourceLine extends AppComposite implements IModelObserver {
    private static final Logger log = LoggerFactory.getLogger(BackupSourceLine.class);

    private final ComputerModel computer;
    private final UserModel user;
    private final ConfigModel config;
    private final SystemModel system;
    private final BackupServerStatsModel backupStats;
    /**
     * Tracks whether the detail grid is included in the layout; the stats handler skips all detail
     * text while it is false.
     */
    private boolean showingDetail;
    /**
     * Null until the first stats update, so that first update always sets the progress skin;
     * afterwards the skin is replaced only when the backing-up flag flips.
     */
    private Boolean backingUp;
    /**
     * Name of the image last set on the icon, compared with the newly chosen name so the image is
     * only replaced when it differs.
     */
    private String iconName;
    /**
     * Receives the name link and supplies the width used for the name, and is told whenever the
     * name text changes.
     */
    private final DestinationParent parentPanel;

    private final CPFormBuilder form;

    private final Label icon;
    private final Link name;
    private final ProgressBar progress;

    private final Label statusLine;
    private final ImageButton expandButton;

    private final CPGridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedName;
    private final Label detailCompletedValue;
    private final Label detailUsedName;
    private final Label detailUsedValue;

    /**
     * When includeName is false, icon and name stay null and every method that touches them checks
     * for null first.
     */
    public BackupSourceLine(AppComposite parent, DestinationParent panel, final ComputerModel computer, boolean includeName) {
        super(parent, BackupSourcesPortlet.ID, parent.getStyle());
        // Lets the anonymous listeners below reach this instance explicitly.
        final BackupSourceLine self = this;

        AppModel app = AppModel.getInstance();
        this.computer = computer;
        this.computer.addObserver(this);
        this.user = SocialNetworkModel.getInstance().getMyUser();
        this.user.addObserver(this);
        this.system = app.getSystem();
        this.system.addObserver(this);
        this.config = app.getConfigModel();
        this.config.addObserver(this);
        // Stats are per source, looked up by the computer's GUID.
        this.backupStats = app.getBackupStats().getSourceBackupStats(this.computer.getGuid());
        this.backupStats.addObserver(this);
        this.parentPanel = panel;

        form = new CPFormBuilder(this);

        if (includeName) {
            icon = form.createLabel();
            // A double-click on the icon re-applies the layout data.
            icon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseDoubleClick(MouseEvent e) {
                    self.layoutControls();
                }
            });
            name = form.createLink();
            name.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new ShowBackupSourceAction(computer.getGuid()));
                }

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }

            });
            // The link is registered with the parent panel so it can take part in the panel's name
            // width.
            parentPanel.add(name);
        } else {
            icon = null;
            name = null;
        }

        progress = form.createProgress();

        statusLine = form.createLabel();
        statusLine.setForeground(CPColor.FADED_TEXT);
        statusLine.setFont(CPFont.SMALL);

        // Starts with the collapsed skin, matching showDetail(false, ...) at the end of the
        // constructor.
        expandButton = form.createImageButton("button_detailsLess");
        expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleDetail();
            }
        });

        // Child composite holding the detail grid, whose labels share a small faded font.
        AppComposite c = form.createChild("detail");
        detailForm = new CPGridFormBuilder(c);
        detailForm.setFont(CPFont.SMALL);
        detailForm.setColor(CPColor.FADED_TEXT);

        detailTodoName = detailForm.createLabel("todo");
        detailTodoValue = detailForm.createLabel();

        detailCompletedName = detailForm.createLabel("completed");
        detailCompletedValue = detailForm.createLabel();

        detailUsedName = detailForm.createLabel("used");
        detailUsedValue = detailForm.createLabel();

        // Pairs with the five addObserver calls above, so each model drops this row when the
        // widget is disposed.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                self.backupStats.removeObserver(self);
                self.computer.removeObserver(self);
                self.user.removeObserver(self);
                self.config.removeObserver(self);
                self.system.removeObserver(self);
            }
        });

        // refresh fills name, icon, progress and status; showDetail(false, false) then excludes
        // the grid without a full relayout, and because showingDetail starts false it runs one
        // more stats pass.
        refresh();
        showDetail(false, false);
        layoutControls();
    }

    /**
     * Builds the attachment layout; it is rerun after name changes because the name width feeds
     * into it.
     */
    @Override
    public void layoutControls() {
        form.layout().compact().margin(0, 0, 0, 0);
        form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));

        detailForm.layout().compact().spacing(5, 5).columns(2);

        if (name != null) {
            // The name follows the icon and its top is attached to the icon with an offset of -16,
            // while the progress bar follows the name.
            form.layout(name).after(icon).top(new FormAttachment(icon, -16));
            form.layout(progress).after(name).rightEdge(-19);
        } else {
            // Without a name the progress bar starts at the top-left corner, with the same right
            // inset of 19 as the named case.
            form.layout(progress).topEdge().leftEdge().rightEdge(-19);
        }
        form.layout(statusLine).spacing(0, 2).below(progress);
        form.layout(expandButton).spacing(2, 0).after(statusLine);
        // The detail grid sits under the status line and stretches to the right and bottom edges.
        form.layout(detailForm.getComposite()).spacing(0, 5).below(statusLine).rightEdge().bottomEdge();
        // Name cells are top-aligned and value cells fill horizontally, so long values wrap beside
        // their names.
        new CPGridLayoutDataBuilder(detailTodoName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailTodoValue).fill(true, false).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailCompletedName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailCompletedValue).fill(true, true).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailUsedName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailUsedValue).fill(true, true).align(SWT.DEFAULT, SWT.TOP);
        // Applied last so the width supplied by the parent panel overrides any earlier size on the
        // name.
        if (name != null) {
            form.layout(name).size(parentPanel.getNameWidth(), -1);
        }
    }

    /**
     * layout(true, true) relayouts this composite and all its descendants; passing true also
     * relayouts the parent panel when one exists.
     */
    public void layoutView(boolean panel) {
        super.layout(true, true);
        if (panel && parentPanel != null) {
            parentPanel.layout();
        }
    }

    /**
     * Requires something scanned as well as nothing remaining, so a never-scanned source (0
     * scanned, 0 remaining) does not count as complete.
     */
    private boolean isComplete() {
        long numBytesScanned = backupStats.getNumBytesScanned();
        long numRemainingBytes = backupStats.getNumRemainingSourceBytesAdjustedWithTodo();
        return numBytesScanned > 0 && numRemainingBytes == 0;
    }

    public UserModel getUser() {
        return user;
    }

    /**
     * Uses the grid composite's visibility rather than showingDetail to decide the new state.
     */
    protected void toggleDetail() {
        showDetail(!detailForm.getComposite().isVisible(), true);
    }

    /**
     * include(show) adds the grid to or removes it from the form layout; the skin named
     * "button_detailsMore" is used while shown.
     */
    private void showDetail(boolean show, boolean layoutView) {
        boolean prevShow = showingDetail;
        showingDetail = show;

        form.layout(detailForm.getComposite()).include(show);

        if (show) {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
        } else {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }

        // Stats updates skip detail text while the grid is hidden, so leaving the hidden state
        // forces one update to fill stale values.
        if (!prevShow) {
            // force refresh
            handleModelUpdate(backupStats);
        }

        if (layoutView) {
            layoutView(true);
        }
    }

    /**
     * A user change can alter the display name, so the name is refreshed and the parent panel
     * relaid out.
     */
    public void handleModelUpdate(UserModel model) {
        refreshName();
        layoutView(true);
    }

    /**
     * A computer change may alter the name and its connection state, which the icon and tooltip
     * depend on.
     */
    public void handleModelUpdate(ComputerModel cm) {
        refreshName();
        refreshIcon();
        layoutView(true);
    }

    /**
     * Does nothing in the nameless variant.
     */
    private void refreshName() {
        if (name == null) {
            return;
        }

        String longName = computer.getDisplayName();
        // The display name is trimmed at 140 from the right, then wrapped as link text.
        String trimmedName = SWTUtil.trim(this, longName, 140, SWTUtil.TextTrim.RIGHT);
        trimmedName = SWTUtil.link(trimmedName);
        // setText reports whether the text differed; only a real change makes the parent panel
        // update its name width.
        boolean nameChanged = SWTUtil.setText(name, trimmedName);
        if (nameChanged) {
            parentPanel.updateNameWidth(name);
        }
        layoutControls();// both the label and the name need to be laid out
    }

    /**
     * Each refresh below ORs into changed, so an update that alters nothing causes no relayout.
     */
    public void handleModelUpdate(BackupServerStatsModel model) {
        boolean changed = false;

        // Completed bytes are scanned minus remaining, clamped at zero: 1000 scanned with 1200
        // remaining gives -200, shown as 0.
        long size = model.getNumBytesScanned() - model.getNumRemainingSourceBytesAdjustedWithTodo();
        long completedSize = Math.max(size, 0);

        changed |= refreshStatusLineText();
        changed |= refreshIcon();

        // Compares against the cached flag so the skin is set on the first update and on each flip
        // of the backing-up state.
        if (backingUp == null || model.isBackingUp() != backingUp.booleanValue()) {
            backingUp = model.isBackingUp();
            String progressStyle = "progress_inactive";
            if (model.isBackingUp()) {
                progressStyle = "progress_active";
            }
            progress.setSkin(CPImage.getProgressSkin(progressStyle));
            changed = true;
        }

        // While scanning the bar is indeterminate and no ratio is set.
        changed |= progress.setIndeterminate(model.isScanning());
        if (!model.isScanning()) {
            long numBytesScanned = model.getNumBytesScanned();
            // Ratio of completed to scanned bytes, capped at 1.0: 400 of 1000 gives 0.4; with
            // nothing scanned it is 0.
            double r = numBytesScanned > 0L ? Math.min(MathUtils.getRatio(completedSize, numBytesScanned), 1.00)
                    : 0.0;
            changed |= progress.setCompleteRatio(r);
        }

        // With the grid hidden only the main row changed, so only this composite is relaid out.
        if (!showingDetail) {
            if (changed) {
                layoutView(false);
            }
            return;
        }

        // The to-do and completed lines are both excluded while scanning, since the counts are
        // still moving.
        boolean showLineOne = !model.isScanning();
        detailForm.layout(detailTodoName).include(showLineOne);
        detailForm.layout(detailTodoValue).include(showLineOne);
        if (showLineOne) {
            // Remaining files and remaining bytes (adjusted with to-do) fill the "backupSize"
            // template.
            String todoFilesString = CPText.getPlural("file", model.getNumRemainingFilesToBackup()).toLowerCase();
            String todoSizeString = CPFormatter.getFileSizeString(model.getNumRemainingSourceBytesAdjustedWithTodo());
            String line1Value = detailForm.getString("backupSize", todoFilesString, todoSizeString);
            changed |= SWTUtil.setText(detailTodoValue, line1Value);
        }

        boolean showLineTwo = !model.isScanning();
        detailForm.layout(detailCompletedName).include(showLineTwo);
        detailForm.layout(detailCompletedValue).include(showLineTwo);
        if (showLineTwo) {
            // Completed files are scanned minus remaining, clamped at zero like completedSize.
            long files = model.getNumFilesScanned() - model.getNumRemainingFilesToBackup();
            long completedFiles = Math.max(files, 0);
            String completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
            String completedSizeString = CPFormatter.getFileSizeString(completedSize);
            String line2Value = "";
            // While backing up, the completed line also shows the current rate, formatted in bits
            // from the bytes-per-second value.
            if (model.isBackingUp()) {
                double completedRateInBytesPerSec = model.isBackingUp() ? model.getCompletedRateInBytesPerSec() : 0.0;
                String rateString = Formatter.getFileSizeStringAsBits((long) completedRateInBytesPerSec);
                line2Value = detailForm.getString("backupSize.active", completedFilesString, completedSizeString, rateString);
            } else {
                line2Value = detailForm.getString("backupSize", completedFilesString, completedSizeString);
            }
            changed |= SWTUtil.setText(detailCompletedValue, line2Value);
        }

        // Manifest size is shown whenever the grid is visible, also during scanning.
        long used = model.getManifestSize();
        String usedText = CPFormatter.getFileSizeString(used);
        changed |= SWTUtil.setText(detailUsedValue, usedText);

        // Detail text can change the row height, so the parent panel is relaid out too.
        if (changed) {
            layoutView(true);
        }
    }

    /**
     * Config feeds only the not-ready disabled-time text; the returned change flag is not used and
     * no relayout follows.
     */
    public void handleModelUpdate(ConfigModel model) {
        refreshStatusLineText();
    }

    /**
     * System state feeds only the paused countdown in the status line.
     */
    public void handleModelUpdate(SystemModel sys) {
        refreshStatusLineText();
    }

    /**
     * Config and system have no call here, but the stats handler already refreshes the status
     * line.
     */
    private void refresh() {

        handleModelUpdate(user);
        handleModelUpdate(computer);
        handleModelUpdate(backupStats);
    }

    /**
     * Connection state comes from the shared computer list model, not from the computer model
     * itself.
     */
    private boolean isConencted() {
        return ComputerListModel.getInstance().isConnected(computer);
    }

    /**
     * Returns false without work in the nameless variant.
     */
    private boolean refreshIcon() {
        if (icon == null) {
            return false;
        }

        boolean changed = false;

        BackupServerStatsModel bs = this.backupStats;
        String ico;
        // Gray when disconnected; when connected, complete beats out of space, which beats the
        // plain green dot.
        if (isConencted()) {
            if (isComplete()) {
                ico = "computer_dot_green_complete";
            } else if (bs.isOutOfSpace()) {
                ico = "computer_dot_red";
            } else {
                ico = "computer_dot_green";
            }
        } else {
            ico = "computer_dot_gray";
        }

        if (!LangUtils.equals(iconName, ico)) {
            icon.setImage(CPImage.getImage(ico));
            iconName = ico;
            changed |= true;
        }

        String iconTooltip = null;
        // The connected tooltip holds the time since the connect time, so it is recomputed and set
        // again on each call while connected.
        if (isConencted()) {
            String duration = CPText.getElapsedTimeString(Time.getNowInMillis() - computer.getConnectedTimeInMillis(), true);
            iconTooltip = getString("icon.connected", duration);
        } else {
            iconTooltip = getString("icon.disconnected");
        }
        if (LangUtils.hasValue(iconTooltip) && !LangUtils.equals(icon.getToolTipText(), iconTooltip)) {
            icon.setToolTipText(iconTooltip);
            changed |= true;
        }

        return changed;
    }

    /**
     * Picks one status in priority order (backing up, out of space, maintaining, system paused,
     * connected, offline) and returns whether the label text changed.
     */
    private boolean refreshStatusLineText() {
        BackupServerStatsModel bs = this.backupStats;
        long systemResumeTimeDiff = system.getRemainingSystemResumeInMillis();
        // Zero when no backup timestamp exists, which suppresses the last-backup suffix below.
        long lastBackupTimeDiff = bs.getLastBackupTimestamp() > 0L ? Time.getNowInMillis() - bs.getLastBackupTimestamp() : 0L;
        boolean showLastBackup = false;
        String statusLineText = "";

        if (bs.isBackingUp()) {
            statusLine.setForeground(CPColor.FADED_TEXT);
            double completedRateInBytesPerSec = bs.isBackingUp() ? bs.getCompletedRateInBytesPerSec() : 0.0;
            // A remaining-time estimate needs a valid rate and a finished scan; otherwise only
            // "running" is shown.
            if (CPRule.isRateValid(completedRateInBytesPerSec) && !bs.isScanning()) {
                double seconds = MathUtils.getDuration(bs.getNumRemainingSourceBytesAdjustedWithTodo(), completedRateInBytesPerSec);
                // getDuration gives seconds, scaled to milliseconds: 2.5 s becomes 2500 ms.
                long millis = (long) (seconds * 1000.0);
                String remaining = CPText.getElapsedTimeString(millis);
                statusLineText = getString("status.remaining", remaining);
            } else {
                statusLineText = getString("status.running");
            }
        } else if (bs.isOutOfSpace()) {
            // Out of space is the one status drawn in red; its reason text comes from the stats'
            // out-of-space value.
            statusLine.setForeground(CPColor.SEVERE_RED);
            String reasonText = OutOfSpaceReason.getReasonText(backupStats.getOutOfSpace());
            statusLineText = form.getString("status.outofspace", reasonText);
        } else if (bs.isMaintaining()) {
            statusLineText = form.getString("status.maintaining");
            ArchiveMaintenanceStats maintStats = backupStats.getArchiveMaintenanceStats();
            String maintStatus = ArchiveMaintenanceStatus.getStatusLine(maintStats);
            // A maintenance status line from the archive maintenance stats replaces the generic
            // text when it has a value.
            if (LangUtils.hasValue(maintStatus)) {
                statusLineText = maintStatus;
            }

        } else if (systemResumeTimeDiff > 0) {
            statusLine.setForeground(CPColor.FADED_TEXT);
            // The remaining system pause duration is shown as a countdown.
            String duration = CPText.getElapsedTimeString(systemResumeTimeDiff);
            statusLineText = form.getString("status.systemPaused", duration);
        } else if (isConencted()) {
            if (bs.getBackupNotReadyCode() != null) {
                String timeValue = null;
                // Only the DISABLED code gets a time value: the start time of the inbound run
                // window.
                if (bs.getBackupNotReadyCode() == BackupNotReadyCode.DISABLED) {
                    // get DISABLED time value
                    RunWindow window = this.config.getConfig().serviceBackup.inboundRunWindow.getValue();
                    timeValue = window.getStartTimeOfDay();
                    try {
                        // The "HH:mm" string is reformatted in the locale's short time style; on a
                        // parse failure it is logged and the raw string is kept.
                        Date d = Time.parseDateFromString("HH:mm", timeValue);
                        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                        timeValue = df.format(d);
                    } catch (ParseException e) {
                        log.warn(e.getMessage(), e);
                    }
                }
                // The key is built from the enum's simple name and the code, e.g.
                // "status.BackupNotReadyCode.DISABLED", and the reason is then wrapped by
                // "status.notReady".
                String why = form.getString("status." + BackupNotReadyCode.class.getSimpleName() + "." + bs.getBackupNotReadyCode().toString(), timeValue);
                statusLineText = form.getString("status.notReady", why);
            } else if (isComplete()) {
                statusLineText = form.getString("status.complete");
            } else if (backupStats.getNumBytesScanned() == 0L) {
                statusLineText = form.getString("Backup.Set.Destinations.status.noFiles");
            } else {
                showLastBackup = true;
                statusLineText = form.getString("status.idle.connected");
            }
            statusLine.setForeground(CPColor.FADED_TEXT);
        } else {
            statusLine.setForeground(CPColor.FADED_TEXT);
            showLastBackup = true;
            statusLineText = form.getString("status.idle.offline");
        }
        // Only the idle connected and offline cases get the last-backup suffix, and only with a
        // known timestamp.
        if (showLastBackup && lastBackupTimeDiff > 0) {
            String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
            statusLineText = form.getString("status.lastBackup", statusLineText, duration);
        }
        // The boolean tells the stats handler whether a relayout is needed.
        return SWTUtil.setText(statusLine, statusLineText);
    }

    public ComputerModel getComputer() {
        return computer;
    }
}
