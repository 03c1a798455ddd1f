/*
 * Shows one restore job as a row: a status icon, the trimmed target and source names, the file
 * list, a progress bar, play/pause and remove buttons, a status line, and a fold-out detail grid.
 * The constructor builds the widgets and wires the hover and click listeners. It then calls each
 * handleModelUpdate once and only after that registers as observer on the job, the stats model and
 * the target computer, so the row starts in a consistent state; the dispose listener undoes those
 * registrations and frees the GC. Model callbacks lead into refreshIcon, refreshStatusLineText and
 * refreshDetail, which compare against cached state to skip needless widget updates. Button clicks
 * send control messages through Services with the job id, and the row changes only when the model
 * later reports the new state.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.actions.ShowHistoryAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupNotReadyRules;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Observes three models (the job, the backup stats and the job's target computer) and re-renders
 * only the parts each update affects; the handleModelUpdate overloads are chosen by the type of
 * model that changed.
 */
public class RestoreJobComponent extends AppComposite implements IModelObserver {

    /**
     * Initial state of the detail fold-out; with false every row starts collapsed until the user
     * expands it or the job reports its first problem.
     */
    private static final boolean SHOWALL = false;

    private final RestoreJobModel job;
    private final BackupStatsModel backupStats;
    /**
     * Also decides whether the status line link is clickable and whether the completed text keeps
     * its <a> tags.
     */
    private final String cmd; // restore path when the service is local; null means unavailable

    // ui state
    private String iconName; // Cache for efficient refresh
    private Boolean wasRestoring = null; // Cache for efficient refresh. Must set to null so it triggers the first time.
    /**
     * Compared with the job's problem count so the detail opens automatically only when the count
     * rises from zero.
     */
    private int problemCount = 0; // Cache for efficient refresh

    /*
     * Main widgets
     */
    private final CPFormBuilder form;
    private final Label icon;
    private final Label name;
    private final Label files;
    private final ProgressBar progress;
    private final ImageButton controlButton; // play/pause
    private final Link statusLine; // status line
    private final ImageButton expandButton;

    /*
     * Detail fold-out
     */
    private final GridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedValue;
    private final CustomText detailDestinationValue;
    private final Label detailRestoreFileName;
    private final CustomText detailRestoreFile;
    private final Label detailErrorName;
    private final Link detailErrorValue;

    /**
     * Set by the hover listeners of the two buttons and cleared on mouse exit; while it has a
     * value, refreshStatusLineText shows it and hides the expand button instead of computing the
     * job status.
     */
    private String overridingStatusText; // Displayed anywhere the statusLine component is

    /**
     * Used only to measure text widths in getTrimmedName; it lives as long as the widget and is
     * disposed in the dispose listener below.
     */
    private final GC gc;

    public RestoreJobComponent(AppComposite parent, RestoreJobModel job, BackupStatsModel backupStats) {
        super(parent, parent.getId(), SWT.NONE);
        final RestoreJobComponent self = this;

        gc = new GC(this);
        // dispose of GC
        self.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                gc.dispose();
                // Removes the observers added at the end of the constructor, so the disposed
                // widget stops receiving model callbacks and the models no longer hold on to it.
                self.job.removeObserver(self);
                self.backupStats.removeObserver(self);
                self.job.getTarget().removeObserver(self);
            }
        });

        /* Main widgets */
        form = new CPFormBuilder(self);
        form.layout().compact().margin(0, 2, 0, 0);
        // Gives the row's form children a spacing of 5 horizontally and 0 vertically.
        form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0)); // left-right

        this.job = job;
        this.backupStats = backupStats;
        String restorePath = job.getRestorePath();
        // When the service runs elsewhere the restore path is not reachable from this machine, so
        // cmd stays null and nothing can open the destination folder.
        this.cmd = SystemModel.getInstance().isServiceLocal() ? restorePath : null;

        icon = form.createLabel();

        name = form.createLabel("", 0);
        // name text is set in refresh

        files = form.createLabel();
        files.setFont(CPFont.SMALL);
        files.setForeground(CPColor.FADED_TEXT);
        String fileList = job.getFileListString();
        // The file list is trimmed on the right to the same 137-pixel budget used for the name
        // column; the tooltip carries the full list only when trimming actually removed text.
        String trimmedFileList = SWTUtil.trim(this, fileList, 137, SWTUtil.TextTrim.RIGHT);
        files.setText(trimmedFileList);
        if (!fileList.equals(trimmedFileList)) {
            files.setToolTipText(fileList);
        } else {
            files.setToolTipText(null);
        }

        progress = form.createProgress();

        /* stop/start button */
        controlButton = form.createImageButton("button_play");
        controlButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent event) {
                // Reads the state at hover time, so a restoring job shows the pause hint and any
                // other job shows the start hint.
                String actionString = job.isRestoring() ? "pause" : "start";
                overridingStatusText = form.getString("status." + actionString);
                SWTUtil.setText(statusLine, overridingStatusText);
                // The status line and expand button share one composite; hiding the button while a
                // hint shows lets the hint take the full width, and refreshStatusLineText makes
                // the button visible again on exit.
                expandButton.setVisible(false);
                form.getComposite().layout(true, true);
            }

            @Override
            public void mouseExit(MouseEvent event) {
                overridingStatusText = null;
                refreshStatusLineText();
                form.getComposite().layout(true, true);
            }
        });
        controlButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Sends the opposite of the current state; the button skin is not changed here but
                // in handleModelUpdate once the job model reports the new restoring flag.
                ControlRestoreMessage.Action action = job.isRestoring() ? ControlRestoreMessage.Action.STOP
                        : ControlRestoreMessage.Action.START;
                Services.getInstance().controlRestore(getRestoreId(), action);
            }
        });

        /* remove button */
        final ImageButton removeButton = form.createImageButton("button_stop");
        removeButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(MouseEvent event) {
                overridingStatusText = form.getString("status.stop");
                SWTUtil.setText(statusLine, overridingStatusText);
                expandButton.setVisible(false);
                // force a repaint so statusLine is updated immediately
                form.getComposite().layout(true, true);
            }

            @Override
            public void mouseExit(MouseEvent event) {
                overridingStatusText = null;
                refreshStatusLineText();
                // force a repaint so statusLine is updated immediately
                form.getComposite().layout(true, true);
            }
        });
        removeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Removal is requested from the service; this row does not dispose itself here.
                Services.getInstance().controlRestore(getRestoreId(), ControlRestoreMessage.Action.REMOVE);
            }
        });

        /* status line */
        AppComposite status = form.createChild();
        // RestoreJobStatusLayout treats the composite's first child as the label and the second as
        // the button, so statusLine must be created before expandButton.
        status.setLayout(new RestoreJobStatusLayout());

        // SWT.WRAP lets long status text wrap; the layout measures the link at its allotted width
        // to get the wrapped height.
        statusLine = new Link(status, SWT.WRAP);
        statusLine.setForeground(CPColor.FADED_TEXT);
        statusLine.setFont(CPFont.SMALL);

        // only have the statusLine open destination if available
        if (LangUtils.hasValue(cmd)) {
            statusLine.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    ActionManager.run(new LaunchFileBrowserAction(cmd));
                }
            });
        }
        // statusLine text is set in refresh

        /* expand/contract button */
        expandButton = new ImageButton(status, CPImage.getButtonSkin("button_detailsLess"));
        expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleDetail();
            }
        });

        /* detail container */
        AppComposite c = form.createChild("detail");
        // Two columns, each row pairing a caption on the left with its value on the right.
        detailForm = new CPGridFormBuilder(c);
        detailForm.layout().compact().spacing(5, 5).columns(2);
        detailForm.setFont(CPFont.SMALL);
        detailForm.setColor(CPColor.FADED_TEXT);
        detailTodoName = detailForm.createLabel();
        detailTodoValue = detailForm.createLabel();
        detailForm.createLabel("completed");
        detailCompletedValue = detailForm.createLabel();
        detailForm.createLabel("destination");
        detailDestinationValue = detailForm.createCustomText();
        detailDestinationValue.setTrim(SWTUtil.TextTrim.MIDDLE);
        // When a restore path is set it is shown, with the Mac root transformed when restoring
        // onto this computer; otherwise the localized text for the original location is shown.
        if (LangUtils.hasValue(this.job.getRestorePath())) {
            String path = this.job.getRestorePath();
            if (this.job.isRestoringSelf()) {
                path = SystemModel.transformMacRoot(path);
            }
            detailDestinationValue.setText(path);
        } else {
            String originalLocation = CPText.getString(RestorePanel.class.getSimpleName() + ".locationSelection.original");
            detailDestinationValue.setText(originalLocation);
        }
        detailDestinationValue.setFont(CPFont.SMALL);
        detailDestinationValue.setForeground(CPColor.FADED_TEXT);

        detailRestoreFileName = detailForm.createLabel();
        detailRestoreFile = detailForm.createCustomText();
        detailRestoreFile.setTrim(SWTUtil.TextTrim.MIDDLE);

        detailErrorName = detailForm.createLabel();

        detailErrorValue = detailForm.createLink();
        detailErrorValue.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ShowHistoryAction());
            }
        });

        detailErrorName.setForeground(CPColor.ERROR_TEXT);
        detailErrorValue.setForeground(CPColor.ERROR_TEXT);

        // Only the value cells stretch horizontally, so long paths take the spare width and are
        // trimmed in the middle instead of pushing the grid wider.
        detailForm.layout(detailDestinationValue).fill(true, false);
        detailForm.layout(detailRestoreFile).fill(true, false);
        detailForm.layout(detailErrorValue).fill(true, false);

        // Shifts the name's top attachment by 6 pixels relative to the icon centre on Macintosh
        // only.
        int nameTopAdjustment = !SystemProperties.isOs(Os.Macintosh) ? 0 : 6; // Yes, magic number
        // The name column is fixed at 137 pixels, matching the width budget used when trimming
        // names and the file list.
        form.layout(name).after(icon).top(new FormAttachment(icon, nameTopAdjustment, SWT.CENTER)).size(137, -1);
        // The progress bar stretches from the name to 5 pixels left of the control button, which
        // in turn sits left of the remove button, so the bar absorbs any width change.
        form.layout(progress).after(name).right(new FormAttachment(controlButton, -5, SWT.LEFT));
        form.layout(removeButton).spacing(2, 0).rightEdge(progress);
        form.layout(controlButton).spacing(2, 0).right(new FormAttachment(removeButton, -5, SWT.LEFT)).top(
                new FormAttachment(removeButton, 0, SWT.CENTER));
        form.layout(status).spacing(0, 2).below(progress).rightEdge();
        form.layout(files).spacing(0, 2).below(name);
        // The detail grid hangs below the status line and is stretched to the right and bottom
        // edges; showDetail includes or excludes it from this form.
        form.layout(detailForm.getComposite()).spacing(0, 5).below(status).rightEdge().bottomEdge();
        // data for detailForm
        new CPGridLayoutDataBuilder(detailTodoName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailTodoValue).fill(true, false);
        new CPGridLayoutDataBuilder(detailRestoreFileName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(detailRestoreFile).fill(true, false);

        // Sets the initial expand skin too; no detail text is filled until the fold-out is shown.
        showDetail(SHOWALL);

        /* initialize component */
        handleModelUpdate(this.job.getTarget());
        // Updates run target first, then job, then stats, so the icon and name exist before status
        // text is computed; observers are added only afterwards, so these calls are the first
        // render.
        handleModelUpdate(this.job);
        handleModelUpdate(this.backupStats);
        this.job.addObserver(this);
        this.backupStats.addObserver(this);
        this.job.getTarget().addObserver(this);
    }

    /* * * * * * * * * * * * * * * * * * * * *
     * expanding and contracting
     * * * * * * * * * * * * * * * * * * * */
    private void toggleDetail() {
        // The current visibility of the detail composite is the toggle state, so no separate flag
        // is kept.
        showDetail(!detailForm.getComposite().isVisible());
        expandButton.redraw();
        // The parent must re-layout because expanding or collapsing changes this row's height.
        form.getComposite().layoutParent();
    }

    private void showDetail(boolean show) {
        // Excluding the composite from the form hides it and gives back its space.
        form.layout(detailForm.getComposite()).include(show);
        if (show) {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
            // force is needed because the detail is refreshed only while visible, and the fields
            // must be filled the moment it opens.
            refreshDetail(true);
        } else {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }
    }

    /* * * * * * * * * * * * * * * * * *
     * model updates
     * * * * * * * * * * * * * * * * * * */

    private boolean hasValue(String value) {
        return LangUtils.hasValue(value) && !"null".equalsIgnoreCase(value);
    }

    private boolean isTargetConnected() {
        return ComputerListModel.getInstance().isConnected(job.getTarget());
    }

    /**
     * Controls the icon. Green indicates connected, the complete icon indicates completed, gray indicates not connected.
     */
    private void refreshIcon() {
        String lIconName = null;
        // Completion takes priority over connection, so a finished job keeps the complete icon
        // even when the target goes offline.
        if (job.isCompleted()) {
            lIconName = "computer_dot_green_complete";
        } else if (isTargetConnected()) {
            lIconName = "computer_dot_green";
        } else {
            lIconName = "computer_dot_gray";
        }
        // only change state if there's a different icon
        if (!lIconName.equals(iconName)) {
            icon.setImage(CPImage.getImage(lIconName));
            iconName = lIconName;
        }
    }

    /**
     * Called for changes of the target computer, whose display name or connection state may have
     * changed.
     */
    public void handleModelUpdate(ComputerModel model) {
        refreshIcon(); // because online/offline may have changed

        // Always trim the name to ensure it fits.
        String fullName = getFullName();
        String nameTrimmed = getTrimmedName();
        // Comparing the trimmed text against the label avoids a relayout-causing setText when
        // nothing changed.
        if (!nameTrimmed.equals(name.getText())) { // only update if necessary
            name.setText(nameTrimmed);
            // never show a tooltip unless text has been trimmed
            if (!fullName.equals(nameTrimmed)) {
                name.setToolTipText(fullName);
            } else {
                name.setToolTipText(null);
            }
        }
    }

    private String getFullName() {
        String targetFullName = job.getTarget().getDisplayName();
        // A restore from this computer uses a single-name message; otherwise the message takes
        // target then source.
        if (job.getSource().isSelf()) {
            return getString("name.thisComputer", targetFullName);
        }
        String sourceFullName = job.getSource().getDisplayName();
        return getString("name", targetFullName, sourceFullName);
    }

    private String getTrimmedName() {
        // Trim both names to ensure they fit.
        String targetFullName = job.getTarget().getDisplayName();
        String labelName = job.getSource().isSelf() ? "name.thisComputer" : "name";
        // Removes single-digit placeholders such as {0} so only the fixed words are measured;
        // their width is what the names cannot use.
        String from = getString(labelName).replaceAll("\\{\\d\\}", ""); // strip all tags
        int fromWidthInPixels = gc.textExtent(from).x;
        String targetTrimmed, sourceTrimmed = null;
        if (job.getSource().isSelf()) {
            // Only the target name is shown here, so it gets all 137 pixels less the fixed words.
            int nameWidthInPixels = 137 - fromWidthInPixels;
            targetTrimmed = SWTUtil.trim(this, targetFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
        } else {
            /*
             * Trim both names so they are equal length. Try and allocate all of the remaining space to each name. Then check each name's
             * width. If the smaller name is narrower than the space allocated for it, then give any excess space to the other name.
             */
            String sourceFullName = job.getSource().getDisplayName();
            // Worked example: fixed words 37 px leave 100, so each name gets 50; with a 30 px
            // target and an 80 px source the smaller one is 20 short, so the allowance rises to
            // 70, the target stays whole and the source is cut to 70, filling the 100 px.
            int nameWidthInPixels = (137 - fromWidthInPixels) / 2;
            int targetNameWidth = gc.textExtent(targetFullName).x;
            int sourceNameWidth = gc.textExtent(sourceFullName).x;
            int smallestName = Math.min(targetNameWidth, sourceNameWidth);
            if (smallestName < nameWidthInPixels) {
                // Both names are then trimmed to this one allowance; the shorter name does not
                // need it, so only the longer one benefits.
                nameWidthInPixels += (nameWidthInPixels - smallestName); // gimme the extra space if you are smaller
            }
            targetTrimmed = SWTUtil.trim(this, targetFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
            sourceTrimmed = SWTUtil.trim(this, sourceFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
        }
        return getString(labelName, targetTrimmed, sourceTrimmed);
    }

    /**
     * All three stats overloads share one refresh because any stats change can alter availability
     * and the status text.
     */
    public void handleModelUpdate(BackupClientStatsModel model) {
        refreshStats();
    }

    public void handleModelUpdate(BackupServerStatsModel model) {
        refreshStats();
    }

    public void handleModelUpdate(BackupStatsModel model) {
        refreshStats();
    }

    private void refreshStats() {
        // Availability depends on stats such as backup readiness, so the button is re-enabled or
        // disabled on every stats update.
        controlButton.setEnabled(isAvailable());
        refreshStatusLineText();
        // Status text can wrap to more lines, which changes this composite's height.
        layout(true, true);
    }

    public void handleModelUpdate(RestoreJobModel model) {
        refreshIcon(); // because online/offline may have changed

        // update progress only if different
        double ratio = job.getCompletionRatio();
        double currentRatio = progress.getCompleteRatio();
        // Skipping an equal ratio avoids a redundant repaint of the progress bar.
        if (ratio != currentRatio) {
            progress.setCompleteRatio(ratio);
        }

        // change control icon based on state
        if (!LangUtils.equals(wasRestoring, Boolean.valueOf(job.isRestoring()))) {
            String progressSking = "progress_inactive";
            String buttonSkin = "button_play";
            if (job.isRestoring()) {
                progressSking = "progress_active";
                buttonSkin = "button_pause";
            }
            progress.setSkin(CPImage.getProgressSkin(progressSking));
            controlButton.setSkin(CPImage.getButtonSkin(buttonSkin));
            // Re-checked here because isAvailable returns true while restoring regardless of
            // connection or stats.
            controlButton.setEnabled(isAvailable());
            wasRestoring = job.isRestoring();

        }
        refreshStatusLineText();

        // handle problems
        if (problemCount == 0 && model.getProblemCount() > 0) {
            showDetail(true);
        } else {
            // Without force this is a no-op while the detail is collapsed.
            refreshDetail(false);
        }
        // Stored after the comparison so the next update compares against this count.
        problemCount = model.getProblemCount();

        // repaint
        form.getComposite().layoutParent(); // recalculate the size of the "overall" form
    }

    /**
     * Checks run in order: a running restore can always be paused; a completed one can never be
     * restarted; otherwise the target must be connected, the backup ready and not validating.
     */
    private boolean isAvailable() {
        if (job.isRestoring()) {
            return true;
        }
        if (job.isCompleted()) {
            return false;
        }
        if (!isTargetConnected()) {
            return false;
        }
        if (!backupStats.isBackupReady()) {
            return false;
        }
        if (backupStats.isValidating()) {
            return false;
        }
        return true;
    }

    private void refreshStatusLineText() {
        RestoreStats stats = job.getStats();
        String statusLineText = "";
        // A hover hint wins over every computed status and keeps the expand button hidden until
        // the mouse leaves.
        if (LangUtils.hasValue(overridingStatusText)) {
            SWTUtil.setText(statusLine, overridingStatusText);
            expandButton.setVisible(false);
            return;
        }
        expandButton.setVisible(true);
        statusLine.setForeground(CPColor.FADED_TEXT);
        if (job.isCompleted()) {
            Long completedTime = job.getCompletedTimeInMillis();
            // Without a completion time the date is null and the plainer status.complete message
            // is chosen below.
            String dateTime = completedTime != null ? CPFormatter.formatDateTime(new Date(completedTime)) : null;
            String restorePath = CPText.getString(RestorePanel.class.getSimpleName() + ".locationSelection.original");
            if (LangUtils.hasValue(job.getRestorePath())) {
                // The restore path is abbreviated for the status line, unlike the detail grid,
                // which trims the full path in the middle.
                restorePath = FileUtils.getAbbreviatedPath(job.getRestorePath());
                restorePath = SystemModel.transformMacRoot(restorePath);
            }
            // complete at xxx on yyy [Show in folder]
            String txtName = completedTime != null ? "status.completeAt" : "status.complete";
            statusLineText = form.getString(txtName, restorePath, dateTime);
            // Without cmd there is no folder to open, so the link tags are stripped and the text
            // renders as plain words.
            if (!LangUtils.hasValue(cmd)) {
                statusLineText = statusLineText.replaceAll("<a>", "");
                statusLineText = statusLineText.replaceAll("</a>", "");
            }
        } else {
            BackupNotReadyCode nrc;
            // A not-ready reason relevant to this restore takes precedence over pending, stopped
            // and progress texts.
            if ((nrc = getNotReadyCodeForRestoreDestination()) != null) {
                String why = form.getString("status." + BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString());
                statusLineText = form.getString("status.notReady", why);
            } else if (job.isSelectedForRestore()) {
                statusLineText = form.getString("status.pending");
            } else if (!job.isRestoring()) {
                // A job that is neither restoring nor selected is reported as stopped only when
                // the job says so; otherwise it is still waiting.
                if (job.isStopped()) {
                    statusLineText = form.getString("status.stopped");
                } else {
                    statusLineText = form.getString("status.pending");
                }
            } else if (CPRule.isRateValid(stats.getReceiveRateInBytesPerSec())) {
                // The estimate is in seconds and is converted to milliseconds; for example 90.5
                // seconds becomes 90500.
                long remainingMillis = (long) (stats.getEstimatedTimeRemainingToReceive() * 1000);
                String remaining = CPText.getElapsedTimeString(remainingMillis);
                statusLineText = form.getString("status.remaining", remaining);
            } else { // restoring but no estimate yet
                statusLineText = form.getString("status.running");
            }
        }
        SWTUtil.setText(statusLine, statusLineText);
    }

    /**
     * Returns null when there is no not-ready code or when the rules allow restoring despite it,
     * given whether the target is a restore server and the source is this computer; otherwise it
     * returns the code.
     */
    private BackupNotReadyCode getNotReadyCodeForRestoreDestination() {
        BackupNotReadyCode notReadyCode = backupStats.getBackupNotReadyCode();
        if (notReadyCode != null) {
            boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, job.getTarget().isRestoreServer(), job.getSource().isSelf());
            if (ok) {
                return null;
            }
        }

        return notReadyCode;
    }

    private void refreshDetail(boolean force) {
        RestoreStats stats = job.getStats();
        // Skips the work while the detail is hidden unless forced by showDetail.
        if (!force && !detailForm.getComposite().isVisible()) {
            return;
        }
        boolean restoring = job.isRestoring();

        // The to-do row is dropped once the job is completed.
        detailForm.layout(detailTodoName).include(!job.isCompleted());
        detailForm.layout(detailTodoValue).include(!job.isCompleted());
        // to be restored
        String detailTodoNameString = detailForm.getString("todo");
        // Clamped at zero so a restored count above the planned count never shows negative; for
        // example 10 planned and 12 restored gives 0.
        long todoFiles = Math.max(0, job.getNumFilesToRestore() - job.getNumFilesRestored());
        String todoFilesString = CPText.getPlural("file", todoFiles).toLowerCase();
        long todoSize = Math.max(0L, job.getNumBytesToRestore() - job.getNumBytesRestored());
        String todoSizeString = Formatter.getFileSizeString(todoSize);
        String detailTodoValueString = detailForm.getString("backupSize", todoFilesString, todoSizeString);
        detailTodoName.setText(detailTodoNameString);
        detailTodoValue.setText(detailTodoValueString);
        // completed
        String detailCompletedValueString;
        long completedFiles = job.getNumFilesRestored();
        String completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
        long completedSize = job.getNumBytesRestored();
        String completedSizeString = Formatter.getFileSizeString(completedSize);
        // The transfer rate is appended only while restoring with a valid rate, switching to the
        // backupSize.active message that takes the extra argument.
        if (restoring && CPRule.isRateValid(stats.getReceiveRateInBytesPerSec())) {
            // The byte rate is truncated to a long and shown in bits with binary units.
            String rate = Formatter.getSizeStringAsBits((long) stats.getReceiveRateInBytesPerSec(),
                    com.renrilin.io.Byte.Type.Binary, false);
            detailCompletedValueString = detailForm.getString("backupSize.active", completedFilesString, completedSizeString, rate);
        } else {
            detailCompletedValueString = detailForm.getString("backupSize", completedFilesString, completedSizeString);
        }
        detailCompletedValue.setText(detailCompletedValueString);
        // restore file
        detailForm.layout(detailRestoreFileName).include(restoring);
        detailForm.layout(detailRestoreFile).include(restoring);
        if (restoring) {
            // restoring to
            String detailRestoreFileNameString = detailForm.getString("receiving");
            String detailRestoreFileValueString = "";
            // Before the first file starts there is no current file, so the value stays empty.
            if (stats.getCurrentFile() != null) {
                detailRestoreFileValueString = stats.getCurrentFile().getSafePath();
                // The percentage is appended only once the file has some progress, so 0% is never
                // shown.
                if (stats.getCurrentFileCompletionRatio() > 0) {
                    detailRestoreFileValueString += " (" + CPFormatter.getPercent(stats.getCurrentFileCompletionRatio()) + ")";
                }
            }
            detailRestoreFileName.setText(detailRestoreFileNameString);
            detailRestoreFile.setText(detailRestoreFileValueString);
        }
        // display errors
        int errorFiles = job.getProblemCount();
        // Error rows appear only when the job reports problems; their link opens the history view.
        boolean showErrors = errorFiles > 0;
        detailForm.layout(detailErrorName).include(showErrors);
        detailForm.layout(detailErrorValue).include(showErrors);
        if (showErrors) {
            String detailErrorNameString = detailForm.getString("errors");
            String errorFilesString = CPText.getPlural("file", errorFiles).toLowerCase();
            String detailErrorValueString = detailForm.getString("errors.value", errorFilesString);
            SWTUtil.setText(detailErrorName, detailErrorNameString);
            SWTUtil.setText(detailErrorValue, detailErrorValueString);
        }
        // Rows were included or excluded above, so the composite must re-layout to reflect them.
        layout(true, true);
    }

    /**
     * Identifies this job in the control messages sent by the play/pause and remove buttons.
     */
    public long getRestoreId() {
        return job.getId();
    }
}
