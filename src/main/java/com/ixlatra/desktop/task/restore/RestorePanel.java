/*
 * Drives the desktop restore screen, where the user picks whose files to restore, picks which
 * backup destination to read them from, unlocks the archive if needed, browses or searches the
 * archived files, and submits a restore job. refreshModel fills the source combo and calls
 * handleRestorableComputerSelected, which fills the destination combo and calls
 * handleRestoreFromSelected, which ends in reload. reload first makes sure a data key is cached
 * for the source, requesting keys or showing a password or custom-key prompt when needed, and only
 * then loads the tree. Shared state is the selected source and target guids, the per-source key
 * cache, the two unavailable reasons that drive the submit warning, and the lastReload fields that
 * let reload skip repeated loads. Model observers call back into refreshModel while the panel is
 * visible, and hide() unregisters them.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.perm.C42PermissionPro;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.events.TreeModifiedEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.messageitems.MessagePortlet;
import com.ixlatra.desktop.model.AlertsListModel;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupClientStatsModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPUtil;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.IPermission;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupNotReadyRules;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.event.IEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.posix.PosixProcessCommands;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTExec;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as listener for form submits, option changes, both security prompts and scan statistics,
 * and also exposes receiveMessage and handleModelUpdate overloads as callbacks for the response
 * proxy and the observed models.
 */
public class RestorePanel extends TaskPanel implements FormEvent.Listener, RestoreOptionsSelector.Event.Listener,
        RestoreCustomKeyPrompt.Event.Listener, RestoreDataPasswordPrompt.Event.Listener,
        ScanStatsModel.IAllScanStatsModelObserver {
    private static final Logger log = LoggerFactory.getLogger(RestorePanel.class);

    /**
     * Container for the event type that opens this panel with a backup already chosen.
     */
    public static interface Event {
        /**
         * Carries the target and source guids that onShow passes to reset as the initial
         * selection.
         */
        public static class ShowPanelEvent extends TaskEvent {
            private static final long serialVersionUID = -7332584537405231441L;
            private final long targetGuid;
            private final long sourceGuid;

            /**
             * Both guids become -1, so getBackupId returns null, and refreshModel falls back to
             * this computer because the source is not positive.
             */
            public ShowPanelEvent() {
                super(null);
                this.targetGuid = -1;
                this.sourceGuid = -1;
            }

            public ShowPanelEvent(Object source, long tguid, long sguid) {
                super(source);
                this.targetGuid = tguid;
                this.sourceGuid = sguid;
            }

            public long getTargetGuid() {
                return this.targetGuid;
            }

            public long getSourceGuid() {
                return this.sourceGuid;
            }
        }
    }

    /**
     * Declares ShowPanelEvent as the event class tied to this panel, which onShow checks for with
     * instanceof.
     */
    @Override
    public Class<Event.ShowPanelEvent> getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    /**
     * Each constant name is part of a text key built in getUnavailableReasonKey, so renaming a
     * constant changes which display and warning strings are looked up.
     */
    public static enum UnavailableReason {
        AVAILABLE, OFFLINE, RESTORE_DISABLED, NO_PERMISSION, EXPIRED, VALIDATING, BUSY, UNKNOWN, NOT_INITIALIZED, CRYPTO_EXCEPTION, IO_EXCEPTION
    }

    /**
     * Computed by getViewMode: DISPOSED stops all refreshing, NO_DESTINATIONS shows only the
     * not-connected message, and RESTORE shows the configuration form and possibly the restoring
     * portlet.
     */
    public static enum ViewMode {
        DISPOSED, NO_DESTINATIONS, RESTORE
    }

    /**
     * Passed to the key request and to restoreFiles, and built from this panel and its display, so
     * the replies arrive at the receiveMessage overloads below.
     */
    protected final UIMessageReceiverProxy responseProxy;
    private final AppModel appModel;
    private final UserModel user;
    private final RestoreJobQueueModel restoreQueue;
    private final LicenseModel licenseModel;
    private final SocialNetworkModel socialNetworkModel;
    /**
     * Backup statistics looked up per target guid, used for availability checks, destination
     * labels and observer registration.
     */
    private final BackupStatsCollection allBackupStats;
    private final AlertsListModel alertsModel;

    // ***************************************************************************
    // Properties
    // ***************************************************************************

    private Map<Long, SecurityKeyInfo> customKeys = new HashMap<Long, SecurityKeyInfo>(); // source guid

    /**
     * Zero or negative means nothing is selected, and getBackupId requires both this and sourceId
     * to be positive.
     */
    private long targetId; // computer the backup is pulled from (in FROM combo box)
    private long sourceId; // computer the backup is from (in TO combo box)

    /**
     * getUnavailableReason reports the target reason first and falls back to the archive reason.
     * setUnavailableReason compares against both to decide whether the warning needs redrawing.
     */
    private UnavailableReason targetUnavailableReason = UnavailableReason.AVAILABLE;
    private UnavailableReason archiveUnavailableReason = UnavailableReason.AVAILABLE;
    /**
     * Snapshots of the checkbox states taken at the last tree load. reload compares them with the
     * live checkboxes to detect a change, and the search handlers use these snapshots rather than
     * the checkboxes.
     */
    private boolean includeDeleted = false;
    private boolean includeHidden = false;
    /**
     * Key of the last tree load: source, target and version timestamp. When everything matches,
     * reload returns early. reset zeroes them so the next reload always loads.
     */
    private long lastReloadTargetId;
    private long lastReloadSourceId;
    private long lastReloadTime;
    /**
     * True while size calculation is still running or when anything is selected. It gates the
     * submit button in setFileCountLabel and showErrors.
     */
    private boolean selected = false;

    // ***************************************************************************
    // Widgets
    // ***************************************************************************

    private final CPGridFormBuilder form;
    private CPGridFormBuilder configureForm; // archive tree
    private Label restorableComputersLabel;
    private Combo restorableComputersCombo;
    private HorizontalRule restorableComputersSeparator;
    /**
     * Kept in the same order as the items of restorableComputersCombo, so a combo index is also a
     * list index. Both are rebuilt together in refreshModel.
     */
    private final List<ComputerModel> restorableComputers = new ArrayList<ComputerModel>();
    private Label fromComputerLabel;
    private Combo fromComputerCombo;
    private Label fromComputer;
    private HorizontalRule fromComputerSeparator;
    /**
     * Maps a destination combo index to its computer. Indexes after the separator row are shifted
     * by one, so the separator index has no entry and get returns null for it.
     */
    private final Map<Integer, ComputerModel> fromComputers = new LinkedHashMap<Integer, ComputerModel>();
    /**
     * Remembers every stats model this panel observes for the destination list, so
     * cleanupRestoreFrom can unregister each one.
     */
    private final Map<BackupClientStatsModel, Integer> fromComputersBackupStats = new HashMap<BackupClientStatsModel, Integer>();

    private AppComposite configureComposite; // super of configureForm
    /**
     * Shown only in RESTORE view mode while the current user has queued restore jobs; see
     * handleModelUpdate(RestoreJobQueueModel).
     */
    private final RestoringPortlet restoringPortlet;
    private GridFormBuilder fileCountComposite;
    private ImageButton searchButton;
    private Text searchInput;
    private CPGridFormBuilder treeForm;
    private Label fileCountLabel;
    private final MessagePortlet notConnectedPortlet;
    private Button includeDeletedButton;
    private Button includeHiddenButton;
    private RestoreOptionsSelector options;

    /**
     * Holds at most one of the two prompts. Both are created lazily in reload and disposed once a
     * data key is available.
     */
    private GridFormBuilder securityPromptForm;
    private RestoreCustomKeyPrompt customKeyPrompt = null;
    private RestoreDataPasswordPrompt dataPasswordPrompt = null;

    private SubmitForm submitForm;
    private RestoreTreeViewer treeViewer;

    /**
     * Each selection row uses a label in the first column and a control spanning the other two.
     */
    private static final int NUM_COLS = 3;

    // ---[ INITIALIZATION ]--------------------------------------------------------------------//
    //

    public RestorePanel(Composite parent) {
        // Uses the application's current user as the owner whose computers and restore jobs are
        // shown.
        this(parent, AppModel.getInstance().getUser());
    }

    /**
     * Widgets must all exist before the final reset call, because reset touches the search input,
     * tree viewer and submit form. Creation order also fixes the grid row order of the configure
     * form.
     */
    public RestorePanel(Composite parent, UserModel user) {
        super(parent, "button_task_restore", false);
        AppTimer.begin(this.getClass().getSimpleName());
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
        this.appModel = AppModel.getInstance();
        this.user = user;

        this.socialNetworkModel = appModel.getSocial();
        // Registers on the shared models; the matching handleModelUpdate overloads below refresh
        // the panel only while it is visible.
        this.socialNetworkModel.addObserver(this);

        this.restoreQueue = appModel.getRestoreJobQueueModel();
        this.restoreQueue.addObserver(this);

        this.licenseModel = appModel.getLicenseModel();
        this.licenseModel.addObserver(this);

        this.allBackupStats = appModel.getBackupStats();
        ScanStatsModel.addCollectionObserver(this);

        this.alertsModel = appModel.getAlertsListModel();
        this.alertsModel.addObserver(this);

        this.form = new CPGridFormBuilder(this);
        this.form.layout().margin(15, 8, 15, 15);
        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        // Not Connected Panel
        this.notConnectedPortlet = new MessagePortlet(this, getString("notAvailable.title"), getString("notAvailable.message"));
        this.notConnectedPortlet.create();
        this.notConnectedPortlet.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Hidden until refreshModel finds that the user has no restorable computers.
        SWTUtil.setVisible(this.notConnectedPortlet, false);

        // Configure Form
        Font font = CPFont.DEFAULT;
        this.configureComposite = createChildComposite(NUM_COLS);
        this.configureForm = new CPGridFormBuilder(this.configureComposite);
        this.configureForm.layout().margin(0, 0);
        this.form.layout(this.configureComposite).fill(true, true);
        createSelectRestoreComputerRow(font);
        createSelectRestoreFromRow(font);
        // The prompt form starts excluded from the layout. reload includes either it or the tree
        // form, never both, so only one occupies the space.
        this.securityPromptForm = this.configureForm.createForm(1);
        this.securityPromptForm.layout().compact();
        this.configureForm.layout(this.securityPromptForm).span(NUM_COLS).fill(true, false).include(false);
        // Called after the two selection rows and the prompt form, so the tree rows are laid out
        // below them in the grid.
        createTree(font);

        // Restoring Portlet
        this.restoringPortlet = new RestoringPortlet(this, this.user, this.restoreQueue, this.allBackupStats);
        new CPGridLayoutDataBuilder(this.restoringPortlet).fill(true, false);
        SWTUtil.setVisible(this.restoringPortlet, false);

        // Sets the initial empty selection without loading anything, because reload is false.
        reset(0, 0, false);
        AppTimer.end(this.getClass().getSimpleName());
    }

    @Override
    public void onShow(IEvent event) {
        if (event instanceof Event.ShowPanelEvent) {
            Event.ShowPanelEvent showEvent = (Event.ShowPanelEvent) event;
            reset(showEvent.getTargetGuid(), showEvent.getSourceGuid(), true);
        } else { // from restore tab
            reset(0, 0, true);
        }
        handleModelUpdate(this.alertsModel);
        super.onShow(event);

        SWTExec.run(this, new Runnable() {
            @Override
            public void run() {
                layout(true, true);
            }
        });
    }

    @Override
    public void setVisible(boolean show) {
        if (!show) {
            this.customKeys.clear();
        }
        super.setVisible(show);
        layout(true, true);
    }

    // ***************************************************************************
    // Public
    // ***************************************************************************

    /**
     * This is the data to restore from. Valid value only from 0 to N
     */
    public long getTargetId() {
        return this.targetId;
    }

    /**
     * This is the computer that owns the file that will be restored.
     */
    public long getSourceId() {
        return this.sourceId;
    }

    /**
     * Returns null when no source is selected. Otherwise it looks the source up through the
     * SocialNetworkModel singleton, not the field.
     */
    public ComputerModel getSource() {
        if (getSourceId() <= 0) {
            return null;
        }
        return SocialNetworkModel.getInstance().getComputers().getComputer(getSourceId());
    }

    /**
     * Null until both guids are positive. reload uses null to skip the key check, while the submit
     * handler dereferences the result directly.
     */
    public BackupId getBackupId() {
        if (getSourceId() > 0 && getTargetId() > 0) {
            return new BackupId(this.sourceId, this.targetId);
        }
        return null;
    }

    public boolean isIncludeDeleted() {
        return this.includeDeleted;
    }

    public boolean isIncludeHidden() {
        return this.includeHidden;
    }

    // ***************************************************************************
    // UI creation and handlers
    // ***************************************************************************

    private void createSelectRestoreComputerRow(Font labelFont) {
        RestorePanel self = this;

        this.restorableComputersLabel = CPUtil.createLabel(this.configureComposite, null, labelFont);
        this.restorableComputersLabel.setText(getString("computerToRestore"));
        this.restorableComputersCombo = new Combo(this.configureComposite, SWT.READ_ONLY);
        GridLayoutDataBuilder.create(this.restorableComputersCombo).span(2, 1);
        this.restorableComputersCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                int selectedIndex = self.restorableComputersCombo.getSelectionIndex();
                int length = self.restorableComputersCombo.getItemCount();
                // Guards against -1 (no selection) and against an index beyond the items while the
                // combo is being refilled.
                if (selectedIndex >= 0 && selectedIndex < length) {
                    ComputerModel selectedValue = self.restorableComputers.get(selectedIndex);
                    if (selectedValue != null && self.sourceId != selectedValue.getGuid()) {
                        self.handleRestorableComputerSelected(selectedValue);
                    }
                }
            }
        });
    }

    /**
     * Unregisters from destination computers, except those that are also restorable sources,
     * because the refreshModel list still observes those and cleanupRestorable releases them. It
     * then empties both maps and the combo, so it must run before the destination list is
     * refilled.
     */
    private void cleanupRestoreFrom() {
        for (ComputerModel cm : this.fromComputers.values()) {
            if (!isRestorableComputer(cm) && cm != null) {
                cm.removeObserver(this);
            }
        }
        for (BackupClientStatsModel model : this.fromComputersBackupStats.keySet()) {
            if (model != null) {
                model.removeObserver(this);
            }
        }
        this.fromComputers.clear();
        this.fromComputersBackupStats.clear();
        this.fromComputerCombo.removeAll();
    }

    /**
     * Rebuilds the destination list for a newly chosen source. The source's restore locations are
     * sorted with RestoreComputerComparator and observed, and a separator row goes before the
     * first unavailable computer. The previous target is preselected when still listed, otherwise
     * index 0.
     */
    protected void handleRestorableComputerSelected(ComputerModel sourceComputer) {
        this.sourceId = sourceComputer.getGuid();
        this.archiveUnavailableReason = UnavailableReason.AVAILABLE;
        log.trace("From {} to {}", this.sourceId, this.targetId);
        long selectedTargetGuid = getTargetId();
        boolean seperatorAdded = false;
        boolean available = true;
        int selectedIndex = -1;

        List<ComputerModel> restoreFromComputers = new ArrayList<ComputerModel>();
        cleanupRestoreFrom();
        Collection<Long> restoreLocations = this.socialNetworkModel.getComputers().getRestoreLocations(getSourceId());
        for (Long targetGuid : restoreLocations) {
            ComputerModel cm = this.socialNetworkModel.getComputers().getComputer(targetGuid);
            if (cm != null) {
                restoreFromComputers.add(cm);
                cm.addObserver(this);
            }
        }
        // Sort order decides where the separator lands, since it is inserted only at the first
        // unavailable entry found in this order.
        Collections.sort(restoreFromComputers, new RestoreComputerComparator());

        for (int i = 0; i < restoreFromComputers.size(); i++) {
            ComputerModel restoreFromComputer = restoreFromComputers.get(i);

            // add a break between computers the user can back up to that are "active" and available
            // and those that are not
            if (!seperatorAdded && available) {
                available = getUnavailableReason(restoreFromComputer) == UnavailableReason.AVAILABLE;
                if (!available && i > 0) {
                    this.fromComputerCombo.add(getString("separator"));
                    seperatorAdded = true;
                }
            }

            String name = buildBackupDestinationName(restoreFromComputer);
            BackupClientStatsModel backupStats = this.allBackupStats.getTargetBackupStats(restoreFromComputer.getGuid());

            this.fromComputerCombo.add(name);
            // Every name overwrites the static label, which ends up holding the last name. That is
            // the only name when exactly one row exists.
            this.fromComputer.setText(name);

            int index = seperatorAdded ? i + 1 : i;
            this.fromComputers.put(index, restoreFromComputer);
            backupStats.addObserver(this);
            this.fromComputersBackupStats.put(backupStats, index);
            if (selectedTargetGuid == restoreFromComputer.getGuid()) {
                selectedIndex = index;
            }
        }
        // The count includes the separator row. One row shows the static label, and more than one
        // shows the combo instead.
        int count = this.fromComputerCombo.getItemCount();
        SWTUtil.setVisible(this.fromComputerLabel, count > 0);
        SWTUtil.setVisible(this.fromComputer, count == 1);
        SWTUtil.setVisible(this.fromComputerCombo, count > 1);
        SWTUtil.setVisible(this.fromComputerSeparator, count > 0);
        if (count > 0) {
            selectedIndex = Math.max(selectedIndex, 0);
            // Clearing targetId makes handleRestoreFromSelected see a change even when the same
            // target is chosen again, so it always calls reload. reload may still skip the load
            // through its lastReload check.
            this.targetId = 0;
            log.trace("From {} to {}", this.sourceId, this.targetId);

            this.fromComputerCombo.select(selectedIndex);
            handleRestoreFromSelected(selectedIndex);
        }
        layout(true, true);
    }

    /**
     * Matches by guid with a linear scan of the current source list.
     */
    private boolean isRestorableComputer(ComputerModel computer) {
        for (ComputerModel cm : this.restorableComputers) {
            if (cm.getGuid() == computer.getGuid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a destination label. When the source is this computer it shows name, completion
     * percent and, in parentheses, the unavailable reason and how long ago the last backup ran,
     * for example "{name}  {percent}  ({reason}, {elapsed} ago)". For another source it can swap
     * in the hosted destination's name and appends only the reason.
     */
    private String buildBackupDestinationName(ComputerModel cm) {
        long myGuid = this.socialNetworkModel.getMyComputer().getGuid();
        boolean thisComputer = (getSourceId() == myGuid);
        UnavailableReason unavailableReason = getUnavailableReason(cm);
        String name = cm.getDisplayName();
        if (cm.isSelf()) {
            name += getString("thisComputer");
        }

        if (thisComputer) {
            BackupClientStatsModel backupStats = this.allBackupStats.getTargetBackupStats(cm.getGuid());
            StringBuilder stats = new StringBuilder();
            String ratioString = null;
            // The percent is shown only outside a system scan and when the destination has a
            // recorded last backup.
            if (!ScanStatsModel.isSystemScanning() && !backupStats.isEmpty() && backupStats.getLastBackupTimestamp() > 0) {
                double ratio = ScanStatsModel.getHighestCompletedRatio(backupStats);
                ratioString = CPFormatter.getPercent(ratio);
            }
            if (unavailableReason != UnavailableReason.AVAILABLE) {
                if (stats.length() > 0) {
                    stats.append(", ");
                }
                String reason = getUnavailableReasonName(unavailableReason);
                stats.append(reason);
            }
            if (!backupStats.isEmpty() && backupStats.getLastBackupTimestamp() > 0) {
                // Add how long ago the last backup was
                if (stats.length() > 0) {
                    stats.append(", ");
                }
                String ago = CPText.getElapsedTimeString(Time.getNowInMillis() - backupStats.getLastBackupTimestamp());
                stats.append(getString("ago", ago));
            }
            // add stats
            if (LangUtils.hasValue(ratioString)) {
                // Formats differ by what is present: name, percent and stats; name and stats; or
                // the name alone.
                name = MessageFormat.format("{0}  {1}  ({2})", name, ratioString, stats.toString());
            } else if (stats.length() > 0) {
                name = MessageFormat.format("{0}  ({1})", name, stats.toString());
            } else {
                name = MessageFormat.format("{0}", name);
            }
        } else { // Not this computer
            Computer computerObj = cm.getComputerObject();
            // if hosted destination
            if (computerObj.getProviderAuthorityGuid() != null && !LangUtils.equals(Long.valueOf(computerObj.getGuid()), computerObj.getDestinationGuid())) {
                ComputerModel destinationComputer = this.socialNetworkModel.getComputers().getComputer(computerObj.getDestinationGuid());
                if (destinationComputer != null) {
                    name = destinationComputer.getName();
                }
            }
            if (unavailableReason != UnavailableReason.AVAILABLE) {
                String reason = getUnavailableReasonName(unavailableReason);
                name = name + MessageFormat.format("  ({0})", reason);
            }
        }
        return name;
    }

    /**
     * Builds the "restore from" row. The static label and the combo both span the last two
     * columns, and handleRestorableComputerSelected shows only one of them depending on the row
     * count.
     */
    private void createSelectRestoreFromRow(Font labelFont) {
        this.fromComputerLabel = CPUtil.createLabel(this.configureComposite, null, labelFont);
        this.fromComputerLabel.setText(getString("restoreFromComputer"));
        this.fromComputer = CPUtil.createLabel(this.configureComposite, null, labelFont);
        GridLayoutDataBuilder.create(this.fromComputer).span(2, 1);
        SWTUtil.setVisible(this.fromComputer, true);
        this.fromComputerCombo = new Combo(this.configureComposite, SWT.READ_ONLY);
        GridLayoutDataBuilder.create(this.fromComputerCombo).span(2, 1);
        this.fromComputerCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                // The raw index is passed on, and a separator index finds no map entry and is
                // ignored.
                int selectedIndex = RestorePanel.this.fromComputerCombo.getSelectionIndex();
                handleRestoreFromSelected(selectedIndex);
            }
        });
        SWTUtil.setVisible(this.fromComputerCombo, false);
    }

    /**
     * Ignores -1, the separator row and a reselection of the current target. Otherwise it records
     * the target, resets both unavailable reasons so they are recomputed on the next load, and
     * reloads.
     */
    private void handleRestoreFromSelected(int selectedIndex) {
        if (selectedIndex >= 0) {
            ComputerModel selectedValue = this.fromComputers.get(selectedIndex);
            if (selectedValue != null && this.targetId != selectedValue.getGuid()) {
                this.targetId = selectedValue.getGuid();
                if (log.isTraceEnabled()) {
                    log.trace("From {0,number,####} to {1,number,####}", this.sourceId, this.targetId);
                }
                this.targetUnavailableReason = UnavailableReason.AVAILABLE;
                this.archiveUnavailableReason = UnavailableReason.AVAILABLE;
                reload();
            }
        }
    }

    /**
     * Null means no key response has been received for that source since the cache was last
     * cleared.
     */
    private SecurityKeyInfo getSecurityKey(long sourceGuid) {
        return this.customKeys.get(sourceGuid);
    }

    /**
     * Stores every returned key by source guid, replacing older entries. Resetting the submit form
     * clears the loading state that reload set when it sent the request; without that, the next
     * reload would return at its isLoading guard.
     */
    public void receiveMessage(RestorePrivateKeyResponse msg) {
        List<SecurityKeyInfo> securityKeyInfoList = msg.getSecurityKeyInfoList();
        for (SecurityKeyInfo info : securityKeyInfoList) {
            this.customKeys.put(info.getSourceGuid(), info);
        }
        this.submitForm.reset();
        reload();
    }

    // reload must always be re-entrant.
    protected void reload() {
        // Replies and model callbacks can arrive after disposal, so this returns before touching
        // any widget.
        if (isDisposed()) {
            return; // never pin this component to memory
        }
        // The submit form's loading state serves as the in-flight marker for both the key request
        // and a submitted restore.
        if (this.submitForm.isLoading()) {
            return; // we're already loading something
        }

        // Check for prompt first, or present the tree
        if (getBackupId() != null) {
            // Phase one: with no cached key info for the source, request keys and stop.
            // receiveMessage(RestorePrivateKeyResponse) re-enters reload once the reply arrives.
            SecurityKeyInfo key = getSecurityKey(this.sourceId);
            if (key == null) {
                RestorePrivateKeyRequest request = new RestorePrivateKeyRequest();
                // The request lists every restorable source, so one reply can fill keys for all of
                // them.
                for (ComputerModel c : this.restorableComputers) {
                    request.addSource(c.getGuid());
                }
                Services.getInstance().sendRequest(request, this.responseProxy);
                this.submitForm.setLoading();
                return;
            } else if (key.getDataKey() == null) {
                this.configureForm.layout(this.securityPromptForm.getComposite()).include(true);
                this.configureForm.layout(this.treeForm.getComposite()).include(false);
                if (key.getSecureDataKey() != null) {
                    if (this.dataPasswordPrompt != null) {
                        this.dataPasswordPrompt.setKeys(key);
                    } else {
                        this.dataPasswordPrompt = new RestoreDataPasswordPrompt(this.securityPromptForm.getComposite());
                        this.dataPasswordPrompt.setKeys(key);
                        this.dataPasswordPrompt.create(); // creates children
                        // The prompt's events come back to handleEvent(ReloadEvent) or
                        // handleEvent(CustomPrivateKeyEvent), which call reload again.
                        this.dataPasswordPrompt.addListener(this); // listen for entered password and reload
                        this.securityPromptForm.layout(this.dataPasswordPrompt).fill(true, false).indent(0, 15);
                    }
                    this.dataPasswordPrompt.setFocus();
                } else {
                    if (this.customKeyPrompt != null) {
                        this.customKeyPrompt.setSecurityKeyInfo(key);
                    } else {
                        this.customKeyPrompt = new RestoreCustomKeyPrompt(this.securityPromptForm.getComposite());
                        this.customKeyPrompt.setSecurityKeyInfo(key);
                        this.customKeyPrompt.create(); // creates children
                        this.customKeyPrompt.addListener(this); // listen for entered key and reload
                        this.securityPromptForm.layout(this.customKeyPrompt).fill(true, false).indent(0, 15);
                    }
                }
                layout(true, true);
                return;
            }
        }

        // Clean up the security prompt if necessary, and present the tree instead.
        if (this.customKeyPrompt != null && !this.customKeyPrompt.isDisposed()) {
            this.customKeyPrompt.dispose();
            this.customKeyPrompt = null;
        }
        if (this.dataPasswordPrompt != null && !this.dataPasswordPrompt.isDisposed()) {
            this.dataPasswordPrompt.dispose();
            this.dataPasswordPrompt = null;
        }
        this.configureForm.layout(this.securityPromptForm.getComposite()).include(false);
        this.configureForm.layout(this.treeForm.getComposite()).include(true);

        // Bail if already loaded.
        if (this.lastReloadSourceId > 0 && this.lastReloadTargetId > 0 && this.lastReloadSourceId > 0
                && this.lastReloadSourceId == getSourceId() && this.lastReloadTargetId == getTargetId()
                && this.lastReloadTime == this.options.getVersionTimestamp()
                && this.includeDeleted == this.includeDeletedButton.getSelection()
                && this.includeHidden == this.includeHiddenButton.getSelection()) {
            return;
        }

        // Tracking arguments for this load.
        this.submitForm.reset();
        setUnavailableReason(null);
        this.lastReloadSourceId = getSourceId();
        this.lastReloadTargetId = getTargetId();
        this.lastReloadTime = this.options.getVersionTimestamp();
        setDateTreeFilter(this.lastReloadTime);
        this.includeDeleted = this.includeDeletedButton.getSelection();
        this.includeHidden = this.includeHiddenButton.getSelection();
        setFileCountLabel(null);
        // An active search query is rerun with the new options instead of a full listing, so the
        // filter survives option or checkbox changes.
        String search = this.searchInput.getText().trim();
        if (search.length() > 0) {
            this.treeViewer.search(search, this.includeHidden, this.includeDeleted);
        } else {
            this.treeViewer.reload(getSourceId(), getTargetId(), this.options.getVersionTimestamp(), isIncludeDeleted(),
                    this.includeHidden);
        }
    }

    // ***************************************************************************
    // Logic
    // ***************************************************************************

    public boolean isArchiveAvailable() {
        return getUnavailableReason() == UnavailableReason.AVAILABLE;
    }

    /**
     * Looks up the computer for targetId; when none is found, the result is UNKNOWN.
     */
    private UnavailableReason getUnavailableReasonForSelectedTarget() {
        ComputerModel cm = this.socialNetworkModel.getComputers().getComputer(getTargetId());
        return getUnavailableReason(cm);
    }

    /**
     * Checks run in a fixed order and the first failure wins: missing computer, offline, no
     * restore or backup permission, restore disabled, hosted permission missing, no stats,
     * validating, then a blocking not-ready code.
     */
    private UnavailableReason getUnavailableReason(ComputerModel computer) {
        long myGuid = this.socialNetworkModel.getMyComputer().getGuid();
        boolean thisComputer = (getSourceId() == myGuid);
        if (computer == null) {
            return UnavailableReason.UNKNOWN;
        }

        // must be connected
        boolean connected = ComputerListModel.getInstance().isConnected(computer);
        if (!connected) {
            return UnavailableReason.OFFLINE;
        }

        // must have restore permission
        if (!this.licenseModel.isAuthorized(C42PermissionBackup.Backup.RESTORE)
                && !this.licenseModel.isAuthorized(C42PermissionBackup.Backup.BACKUP)) {
            return UnavailableReason.NO_PERMISSION;
        }

        if (!this.licenseModel.isAuthorized(C42PermissionPro.CPD.RESTORE)) {
            return UnavailableReason.RESTORE_DISABLED;
        }

        // The hosted-permission check applies only to a cloud target while restoring this
        // computer's own files.
        if (computer.isCpc() && thisComputer && !this.licenseModel.isAuthorized(C42PermissionBackup.Backup.HOSTED)) {
            return UnavailableReason.EXPIRED;
        }

        // check the backup stats
        BackupStatsModel backupStats = this.allBackupStats.getTargetBackupStats(computer.getGuid());
        if (backupStats == null) {
            return UnavailableReason.UNKNOWN;
        }

        if (backupStats.isValidating()) {
            return UnavailableReason.VALIDATING;
        }

        BackupNotReadyCode notReadyCode = backupStats.getBackupNotReadyCode();
        if (notReadyCode != null) {
            // BackupNotReadyRules decides whether the code blocks a restore, given whether the
            // target is a restore server and whether the source is this computer. Only blocking
            // codes are mapped, and any unlisted code becomes UNKNOWN.
            boolean ok = BackupNotReadyRules.isOkForRestore(notReadyCode, computer.isRestoreServer(), thisComputer);
            if (!ok) {
                if (notReadyCode == BackupNotReadyCode.MANIFEST_NOT_INITIALIZED) {
                    return UnavailableReason.NOT_INITIALIZED;
                } else if (notReadyCode == BackupNotReadyCode.DISABLED || notReadyCode == BackupNotReadyCode.BUSY) {
                    return UnavailableReason.BUSY;
                } else if (notReadyCode == BackupNotReadyCode.LICENSE_LIMIT_REACHED) {
                    return UnavailableReason.NO_PERMISSION;
                } else {
                    return UnavailableReason.UNKNOWN;
                }
            }
        }
        return UnavailableReason.AVAILABLE;
    }

    /**
     * Display text lookup. For OFFLINE the key is "RestorePanel.UnavailableReason.OFFLINE.name".
     * The reason must not be null.
     */
    public static String getUnavailableReasonName(UnavailableReason reason) {
        String name = getUnavailableReasonKey(reason) + ".name";
        return CPText.getString(name);
    }

    /**
     * Same key scheme with a ".warning" suffix, used for the submit form warning.
     */
    public static String getUnavailableReasonWarning(UnavailableReason reason) {
        String name = getUnavailableReasonKey(reason) + ".warning";
        return CPText.getString(name);
    }

    private static String getUnavailableReasonKey(UnavailableReason reason) {
        return RestorePanel.class.getSimpleName() + "." + reason.getClass().getSimpleName() + "." + reason.toString();
    }

    /**
     * Builds the search row. Input is limited to 128 characters, the search button is enabled only
     * while text is present, and Enter or the button starts a search using the include-hidden and
     * include-deleted snapshots.
     */
    private void createSearchRow(AppComposite parent, Font labelFont) {
        RestorePanel self = this;

        AppComposite c = parent.createChildComposite(2);
        GridLayoutDataBuilder.create(c).span(NUM_COLS, 1).fill(true, false);

        Label searchLabel = new Label(c, SWT.WRAP);
        searchLabel.setText(getString("selectFiles"));
        searchLabel.setFont(labelFont);

        AppComposite searchComposite = c.createChildComposite(2);

        CPGridFormBuilder searchForm = new CPGridFormBuilder(searchComposite);
        searchForm.layout().compact();
        GridLayoutDataBuilder.create(searchForm).fill(true, false);
        this.searchInput = searchForm.createTextInput();
        new TextFilter(this.searchInput).setMaxChars(128);
        GridLayoutDataBuilder.create(this.searchInput).fill(true, false);
        this.searchInput.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                boolean hasValue = LangUtils.hasValue(self.searchInput.getText());
                self.searchButton.setEnabled(hasValue);
                self.searchButton.redraw();

                // Emptying the field after a search clears the results and returns the tree to the
                // plain listing. Outside search mode, emptying the field changes only the button
                // state.
                if (!hasValue && self.treeViewer.isSearch()) {
                    self.treeViewer.clear();
                    self.setFileCountLabel(null);
                    self.treeViewer.reload(getSourceId(), getTargetId(), self.options.getVersionTimestamp(),
                            isIncludeDeleted(), self.includeHidden);
                }
            }
        });
        this.searchInput.addKeyListener(new KeyListener() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Enter is detected on key release by its carriage-return character. Blank input
                // is ignored.
                if (e.character == '\r') // user hit ENTER
                {
                    String search = self.searchInput.getText().trim();
                    if (search.length() > 0) {
                        self.setFileCountLabel(null);
                        self.treeViewer.search(search, self.includeHidden, self.includeDeleted);
                    }
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        });

        this.searchButton = searchForm.createImageButton("button_search");
        this.searchButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                String search = self.searchInput.getText().trim();
                if (search.length() > 0) {
                    self.treeViewer.search(search, self.includeHidden, self.includeDeleted);
                }
            }
        });
    }

    /**
     * Builds the tree form rows in order: search, tree, include checkboxes, file count, options,
     * submit. Each checkbox just calls reload, which notices the changed selection against its
     * snapshot and loads again.
     */
    private void createTree(Font labelFont) {
        RestorePanel self = this;

        // treeform is inside the configureComposite
        this.treeForm = new CPGridFormBuilder(this.configureComposite.createChildComposite());
        this.treeForm.layout().compact().spacing(6);
        this.configureForm.layout(this.treeForm).span(NUM_COLS).fill(true, true);

        // SEARCH LABEL ROW
        createSearchRow(this.treeForm.getComposite(), labelFont);

        // TREE ROW
        this.treeViewer = new RestoreTreeViewer(this.treeForm.getComposite(), this);
        this.treeViewer.getTree().setFont(labelFont);
        this.treeForm.layout(this.treeViewer).fill(true, true);

        // INCLUDE HIDDEN / INCLUDE DELETED ROW
        GridFormBuilder showForm = this.treeForm.createForm(3);
        showForm.layout().compact();
        this.treeForm.layout(showForm).fill(true, false);

        this.includeHiddenButton = showForm.createCheckbox();
        this.includeHiddenButton.setText(getString("RestorePanel.includeHidden"));
        this.includeHiddenButton.setSelection(this.includeHidden);
        this.includeHiddenButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.reload();
            }
        });

        // An empty filler cell between the two checkboxes in the three-column row.
        Label lbl = showForm.skip();
        showForm.layout(lbl).fill(true, false);

        this.includeDeletedButton = showForm.createCheckbox();
        this.includeDeletedButton.setText(getString("RestorePanel.includeDeleted"));
        this.includeDeletedButton.setSelection(this.includeDeleted);
        this.includeDeletedButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.reload();
            }
        });

        // SUMMARY ROW
        this.fileCountComposite = this.treeForm.createForm(1);
        this.fileCountComposite.layout().compact();
        this.treeForm.layout(this.fileCountComposite).fill(true, false);

        this.fileCountLabel = this.fileCountComposite.createLabel();
        this.fileCountComposite.layout(this.fileCountLabel).fill(true, false).align(SWT.CENTER, -1);

        // OPTIONS ROW
        this.options = new RestoreOptionsSelector(this.treeForm.getComposite(), this);
        this.treeForm.layout(this.options).fill(true, false);
        // Version changes from the options selector come back through
        // handleEvent(VersionTimestampChangedEvent), which reloads.
        this.options.addListener(getListener()); // listen to options changes for this panel;

        // SUBMIT ROW
        this.submitForm = this.treeForm.createSubmitRow("restoreButton", SubmitForm.CancelMode.NONE);
        this.submitForm.addListeners(this);
    }

    public RestoringPortlet getRestoringPortlet() {
        return this.restoringPortlet;
    }

    public void setDateTreeFilter(long dateFilter) {
        Calendar cal = Calendar.getInstance();
        if (dateFilter > 0) {
            cal.setTimeInMillis(dateFilter);
        }
    }

    public long getVersionTimestamp() {
        return this.options.getVersionTimestamp();
    }

    // ---[ EVENT OBSERVERS ]---------------------------------------------------------------------

    public void handleEvent(TreeModifiedEvent event) {
    }

    /**
     * Like the other model callbacks below, this rebuilds only while visible, so a hidden panel
     * does not repopulate its combos.
     */
    public void handleModelUpdate(SocialNetworkModel model) {
        if (isVisible()) {
            refreshModel();
        }
    }

    /**
     * Removes jobs owned by other users from the list returned by the queue, then shows the
     * restoring portlet only in RESTORE mode when jobs remain. Unlike the other callbacks, it runs
     * whether or not the panel is visible.
     */
    public void handleModelUpdate(RestoreJobQueueModel model) {
        ViewMode view = getViewMode();
        List<RestoreJobModel> restoreList = this.restoreQueue.list();
        Iterator iter = restoreList.iterator();
        while (iter.hasNext()) {
            RestoreJobModel job = (RestoreJobModel) iter.next();
            if (job.getSource().getUserId() != this.user.getUserId()) {
                iter.remove();
            }
        }
        SWTUtil.setVisible(this.restoringPortlet, view.equals(ViewMode.RESTORE) && !restoreList.isEmpty());
        layout(true, true);
    }

    public void handleModelUpdate(LicenseModel model) {
        if (isVisible()) {
            refreshModel();
        }
    }

    public void handleModelUpdate(BackupClientStatsModel model) {
        if (isVisible()) {
            refreshModel();
        }
    }

    public void handleModelUpdate(ComputerModel model) {
        if (isVisible()) {
            refreshModel();
        }
    }

    @Override
    public void handleModelUpdate(ScanStatsModel.AllScanStatsModel model) {
        if (isVisible()) {
            refreshModel();
        }
    }

    /**
     * Counterpart to the registration in refreshModel, and it must run before the source list is
     * rebuilt so no computer stays observed twice.
     */
    private void cleanupRestorable() {
        for (ComputerModel cc : this.restorableComputers) {
            cc.removeObserver(this);
        }
        this.restorableComputers.clear();
    }

    /**
     * Disposal is checked first so no model is read after dispose.
     */
    private ViewMode getViewMode() {
        if (isDisposed()) {
            return ViewMode.DISPOSED;
        }

        boolean empty = this.socialNetworkModel.getComputers().getRestorableComputers(this.user.getUserId()).isEmpty();
        if (empty) {
            return ViewMode.NO_DESTINATIONS; // Show: There are no available destinations for restore.
        }

        return ViewMode.RESTORE; // Show: Configure and Restore; show restoring portlet if restoring.
    }

    // refreshes the UI whenever the alerts model has changed
    public void handleModelUpdate(AlertsListModel model) {
        if (isVisible()) {
            refreshModel();
        }
    }

    /**
     * Rebuilds the upper half of the panel: the view mode toggles, then the source list and combo,
     * then the selection of a source (which cascades into the destination list and reload), then
     * chooser visibility and the warning.
     */
    private void refreshModel() {
        ViewMode view = getViewMode();
        if (view.equals(ViewMode.DISPOSED)) {
            return;
        }

        // update the search button
        this.searchButton.setEnabled(!this.treeViewer.isSearching());

        // Toggle notConnectedPortlet
        SWTUtil.setVisible(this.notConnectedPortlet, view.equals(ViewMode.NO_DESTINATIONS));

        // Toggle configureForm
        SWTUtil.setVisible(this.configureComposite, view.equals(ViewMode.RESTORE));
        if (!view.equals(ViewMode.RESTORE)) {
            layout(true, true);
            return;
        }

        // Build the restore for Computer/Username combo
        ComputerListModel computers = this.socialNetworkModel.getComputers();
        cleanupRestorable();
        Collection<Long> restorable = computers.getRestorableComputers(this.user.getUserId());
        for (long sourceGuid : restorable) {
            ComputerModel cm = computers.getComputer(sourceGuid);
            if (cm != null) {
                this.restorableComputers.add(cm);
                cm.addObserver(this);
            }
        }
        // ComputerModel's natural order sets the combo order, and the index-based lookups rely on
        // the list and combo staying in step.
        Collections.sort(this.restorableComputers);

        boolean includesMyComputer = false;
        this.restorableComputersCombo.removeAll();
        for (int i = 0; i < this.restorableComputers.size(); i++) {
            ComputerModel c = this.restorableComputers.get(i);
            String name = c.getDisplayName();
            if (c.isSelf()) {
                name += getString("thisComputer");
                includesMyComputer = true;
                this.restorableComputersCombo.add(name);
            } else {
                this.restorableComputersCombo.add(name);
            }
        }

        // Select a computer/username from the combo box
        long selectedSource = getSourceId() > 0 ? getSourceId() : this.socialNetworkModel.getMyComputer().getGuid();

        if (selectedSource > 0) { // Select the given trusted computer.
            boolean lSelected = false;
            for (int i = 0; i < this.restorableComputers.size(); i++) {
                ComputerModel cm = this.restorableComputers.get(i);
                if (cm.getGuid() == selectedSource) {
                    lSelected = true;
                    this.restorableComputersCombo.select(i);
                    handleRestorableComputerSelected(cm);
                    break;
                }
            }
            // The selected source doesn't point to a known trusted computer. Select the first item in the list instead.
            if (!lSelected && !this.restorableComputers.isEmpty()) {
                ComputerModel cm = this.restorableComputers.get(0);
                this.restorableComputersCombo.select(0);
                handleRestorableComputerSelected(cm);
            }
        } // else Select none!

        // Show or hide the choose a computer label/combo
        int count = this.restorableComputersCombo.getItemCount();
        // The chooser is hidden only when the single restorable computer is this one. With one
        // other computer, or with two or more, it is shown.
        boolean show = (count > 1 || (count == 1 && !includesMyComputer));
        SWTUtil.setVisible(this.restorableComputersLabel, show);
        SWTUtil.setVisible(this.restorableComputersCombo, show);
        SWTUtil.setVisible(this.restorableComputersSeparator, show);
        // Reloads only when an unavailable reason actually changed. The selection above may
        // already have reloaded.
        if (setUnavailableReason(null)) {
            reload();
        }
        layout(true, true);
    }

    /**
     * A null argument keeps the current archive reason. Returns false while loading or when
     * nothing changed. Otherwise it stores both reasons, clears the form, and shows the warning
     * for the effective reason. Example: target goes offline, so target becomes OFFLINE and the
     * warning text for the OFFLINE key is shown.
     */
    private boolean setUnavailableReason(UnavailableReason archive) {
        if (this.submitForm.isLoading()) {
            return false;
        }
        UnavailableReason target = getUnavailableReasonForSelectedTarget();
        if (archive == null) {
            archive = this.archiveUnavailableReason;
        }
        if (target == this.targetUnavailableReason && (this.archiveUnavailableReason == archive)) {
            return false;
        }
        this.targetUnavailableReason = target;
        this.archiveUnavailableReason = archive;
        this.submitForm.reset();
        UnavailableReason reason = getUnavailableReason();
        if (reason != UnavailableReason.AVAILABLE) {
            String reasonText = getUnavailableReasonWarning(reason);
            this.submitForm.showWarning(UnavailableReason.class.getSimpleName() + ".warning", reasonText);
        }
        return true;
    }

    /**
     * Maps query errors to reasons, with any unlisted code becoming UNKNOWN, and feeds the result
     * in as the archive reason.
     */
    public void setBackupQueryErrorCode(BackupQueryErrorCode errorCode) {
        UnavailableReason reason = UnavailableReason.UNKNOWN;
        if (errorCode == BackupQueryErrorCode.NOT_INITIALIZED) {
            reason = UnavailableReason.NOT_INITIALIZED;
        } else if (errorCode == BackupQueryErrorCode.EXPIRED) {
            reason = UnavailableReason.EXPIRED;
        } else if (errorCode == BackupQueryErrorCode.CRYPTO_EXCEPTION) {
            reason = UnavailableReason.CRYPTO_EXCEPTION;
        } else if (errorCode == BackupQueryErrorCode.IO_EXCEPTION) {
            reason = UnavailableReason.IO_EXCEPTION;
        }
        setUnavailableReason(reason);
    }

    /**
     * Null totals are replaced by a fresh FileTotals. Submit is enabled only when counting is
     * done, the target is available and something is selected. The label reads files, directories
     * and size, followed by " - " and the calculating text while counting continues.
     */
    public void setFileCountLabel(RestoreTreeViewer.FileTotals totals) {
        // Counts can arrive from background loads after disposal, so this returns without touching
        // widgets.
        if (isDisposed() || this.submitForm.isDisposed()) { // We may have disposals or loads happening in the background.
            return;
        }

        if (totals == null) {
            totals = new RestoreTreeViewer.FileTotals();
        }

        boolean available = getUnavailableReasonForSelectedTarget() == UnavailableReason.AVAILABLE;
        this.selected = (!totals.done || totals.dirs > 0 || totals.files > 0 || totals.bytes > 0);
        this.submitForm.setEnabled(totals.done && available && this.selected);
        this.fileCountLabel.setVisible(this.selected);
        if (this.selected) {
            String fileText = CPText.getPlural("file", totals.files);
            String dirText = CPText.getPlural("directory", totals.dirs);
            String progress = totals.done ? "" : " - " + getString("calculating.size") + "...";
            String label = MessageFormat.format("{0}, {1}, {2}{3}", fileText, dirText,
                    CPFormatter.getFileSizeString(totals.bytes), progress);
            this.fileCountLabel.setText(label);
        }
        this.fileCountComposite.getComposite().layout(true, true);
    }

    @Override
    public boolean hide() {
        // Clean Up so we dont leak memory on our backup clients
        cleanupRestorable();
        cleanupRestoreFrom();
        this.treeViewer.hide();
        reset(0, 0, false); // no reload, the panel is being hidden
        return true;
    }

    /**
     * Clears search, counts, both reasons and the lastReload key so the next reload really loads.
     * The include-deleted checkbox is unchecked. With reload true it also updates the restoring
     * portlet, rebuilds the model and loads the tree for the given guids.
     */
    public void reset(long defaultTargetGuid, long defaultSourceGuid, boolean reload) {
        if (reload) {
            this.treeViewer.clear();
        }
        SWTUtil.setText(this.searchInput, "");
        setFileCountLabel(null);
        this.targetId = defaultTargetGuid;
        this.sourceId = defaultSourceGuid;
        this.selected = false;
        this.archiveUnavailableReason = UnavailableReason.AVAILABLE;
        this.targetUnavailableReason = UnavailableReason.AVAILABLE;
        this.lastReloadTargetId = 0;
        this.lastReloadSourceId = 0;
        this.lastReloadTime = 0;
        this.includeDeleted = false;
        this.includeDeletedButton.setSelection(false);
        this.treeViewer.clear();
        this.submitForm.reset();

        if (reload) {
            handleModelUpdate(this.restoreQueue);
            refreshModel(); // updates the connected computers list
            reload();
        }
    }

    /**
     * Unlike setFileCountLabel, this re-enables submit without checking whether counting is done.
     */
    public void showErrors(Collection<CPErrors.Error> errors) {
        this.submitForm.showErrors(errors);
        boolean available = getUnavailableReasonForSelectedTarget() == UnavailableReason.AVAILABLE;
        this.submitForm.setEnabled(available && this.selected);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        BackupId id = getBackupId();
        SecurityKeyInfo keyInfo = getSecurityKey(id.getSourceGuid());
        if (keyInfo != null && null != keyInfo.getDataKey()) {
            this.submitForm.setLoading();
            long myGuid = this.appModel.getSocial().getMyComputer().getGuid();
            ComputerModel targetModel = this.appModel.getSocial().getComputers().getComputer(id.getTargetGuid());
            Computer target = targetModel.getComputerObject();
            // A target without a node guid is sent as -1.
            long nodeGuid = (target.getNodeGuid() != null ? target.getNodeGuid() : -1);
            RestoreJob job = new RestoreJob(this.user.getUserId(), id);
            job.setRestoreType(RestoreType.CLIENT);
            job.setAcceptingGuid(myGuid);
            job.setNodeGuid(nodeGuid);
            job.setIncludeDeleted(isIncludeDeleted());
            job.setRestorePath(this.options.getRestorePath());
            job.setOverwrite(this.options.isOverwrite());
            job.setLocalRestore(id.getTargetGuid() == myGuid);
            job.setDataKey(keyInfo.getDataKey());
            // On Windows the original-permissions option is passed through as is. Elsewhere the
            // process uid and gid are attached and the flag is inverted, so choosing original
            // permissions sends useOsUids false.
            if (SystemProperties.isOs(Os.Windows)) {
                job.setUseOsUids(this.options.isUseOriginalPermissions());
            } else {
                long uid = PosixProcessCommands.getuid();
                job.setOsUid(uid);
                long gid = PosixProcessCommands.getgid();
                job.setOsGid(gid);
                boolean useOsUids = !this.options.isUseOriginalPermissions();
                job.setUseOsUids(useOsUids);
            }

            // Restore groups come from the tree selection, and the counts from the same viewer's
            // totals, so both describe the same selection.
            this.treeViewer.addRestoreGroups(job);
            RestoreTreeViewer.FileTotals totals = this.treeViewer.calculateFileContentsTotals();
            job.setNumFilesToRestore(totals.files);
            job.setNumBytesToRestore(totals.bytes);

            Services.getInstance().restoreFiles(job, this.responseProxy);
        } else {
            // The assert fires only when assertions are enabled. Otherwise the user sees a generic
            // system error.
            assert false : "Unable to restore, no PrivateKey for " + id.getSourceGuid();
            this.submitForm.showErrors(Arrays.asList(new CPErrors.Error[] { new CPErrors.Error(CPErrors.Global.SYSTEM) }));
        }
    }

    /**
     * On success the panel resets and reloads the same backup, which clears the selection. On
     * failure the errors are shown and submit is re-enabled per availability.
     */
    public void receiveMessage(AddRestoreResponseMessage msg) {
        if (msg.isSuccess()) {
            reset(getTargetId(), getSourceId(), true);
        } else {
            showErrors(msg.getErrors());
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    @Override
    public void handleEvent(RestoreOptionsSelector.Event.VersionTimestampChangedEvent event) {
        reload();
    }

    @Override
    public void handleEvent(RestoreCustomKeyPrompt.Event.CustomPrivateKeyEvent event) {
        SecurityKeyInfo key = this.customKeys.get(event.getSourceGuid());
        if (key != null) {
            key.setDataKey(event.getPrivateKey());
            reload();
        }
    }

    @Override
    public void handleEvent(RestoreDataPasswordPrompt.Event.ReloadEvent event) {
        if (event.isClearKeys()) {
            this.customKeys.clear();
        }
        reload();
    }

    /**
     * Returns null when no key info is cached for the source, or when the cached info has no data
     * key yet.
     */
    public DataKey getPrivateKey(BackupId backupId) {
        SecurityKeyInfo key = getSecurityKey(backupId.getSourceGuid());
        if (key != null) {
            return key.getDataKey();
        }
        return null;
    }

    public boolean isPrivateKeysEmpty() {
        return this.customKeys.isEmpty();
    }

    /**
     * Opens the panel standalone with an in-memory model holding sample computers and a license
     * that includes the hosted permission.
     */
    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();

        CPFont.loadFonts(app.getDisplay(), new Properties());

        AppModel appModel = new AppModel(new Properties());
        mainBuildComputerListModelForMain(appModel);

        LicenseModel lm = appModel.getLicenseModel();
        HashSet<IPermission> permissions = new HashSet<IPermission>();
        permissions.add(C42PermissionBackup.Backup.HOSTED);
        permissions.add(C42PermissionBackup.Backup.REALTIME);

        ExpireLicense xl = new ExpireLicense();
        xl.addPermissions(permissions);
        xl.setExpireDate(Long.valueOf(System.currentTimeMillis() + 100000L));
        lm.setLicense(xl, true, null, null, null, false);

        RestorePanel pp = new RestorePanel(app);
        pp.setLayoutData(new GridData(GridData.FILL_BOTH));
        pp.refreshModel();
        app.run();
    }

    /**
     * Sample computers all marked connected now, with usage entries linking some of them as backup
     * sources of others.
     */
    private static void mainBuildComputerListModelForMain(AppModel appModel) {
        ComputerListModel clm = appModel.getSocial().getComputers();

        long NOW = Time.getNowInMillis();

        // Build the input data
        Computer myDesktop = new Computer(1);
        myDesktop.setName("Desktop");
        myDesktop.setConnectedTimeInMillis(NOW);
        Computer myLaptop = new Computer(2);
        myLaptop.setName("Laptop");
        myLaptop.setConnectedTimeInMillis(NOW);
        Computer myServer = new Computer(3);
        myServer.setName("Server");
        myServer.setConnectedTimeInMillis(NOW);

        Computer joe = new Computer(4);
        joe.setName("Joe");
        joe.setConnectedTimeInMillis(NOW);
        Computer anne = new Computer(5);
        anne.setName("Anne");
        anne.setConnectedTimeInMillis(NOW);
        Computer cpc = new Computer(6);
        cpc.setName("Backup Server");
        cpc.setConnectedTimeInMillis(NOW);

        clm.setComputers(myLaptop, joe, anne, cpc);
        ComputerModel cm = clm.getComputer(joe.getGuid());
        cm.addUsage(new TargetComputerUsage(myLaptop.getGuid(), joe.getGuid()));
        cm.addUsage(new TargetComputerUsage(myDesktop.getGuid(), joe.getGuid()));
        cm = clm.getComputer(anne.getGuid());
        cm.addUsage(new TargetComputerUsage(myLaptop.getGuid(), anne.getGuid()));
        cm.addUsage(new TargetComputerUsage(myServer.getGuid(), anne.getGuid()));
    }

    /**
     * The target's reason takes precedence. The archive reason is reported only when the target
     * itself is available.
     */
    public UnavailableReason getUnavailableReason() {
        if (this.targetUnavailableReason != UnavailableReason.AVAILABLE) {
            return this.targetUnavailableReason;
        }
        return this.archiveUnavailableReason;
    }
}
