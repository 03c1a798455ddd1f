/*
 * Shows the paths selected for backup in one backup set as rows with an icon, name, file count and
 * size, plus a total line and a control for changing the selection. The constructor builds nested
 * grid forms, observes the set's config model and runs one config update before the first layout.
 * A config update rebuilds the rows with setupPathRows when the set id or its path set changed, or
 * only refreshes names otherwise. It then moves the observer to the set's ScanStatsModel and
 * pushes its stats into every row. Rows are reused rather than disposed: surplus rows are only
 * excluded from the layout.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupSelectionDialogAction;
import com.ixlatra.desktop.components.EllipsesLabel;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Observes both the backup set config model and the scan stats model of that set, with one
 * handleModelUpdate overload for each.
 */
public class FilesToBackupComposite extends AppComposite implements IModelObserver {

    private final BackupSetConfigModel config;

    /**
     * Replaced, with its observer registration moved, whenever the config model's set id differs
     * from this model's set id.
     */
    private ScanStatsModel scanStats;

    /**
     * Laid out again after model changes while this composite is visible, so surrounding panels
     * resize to the new row count.
     */
    private final DestinationParent layoutParent;
    private final GridFormBuilder form;
    private final GridFormBuilder totalForm;

    private final GridFormBuilder footerForm;

    /**
     * Snapshot of the last set id and path set that rows were built for; a config update compares
     * against it to decide between renaming and rebuilding rows.
     */
    private Long currentBackupSetId;
    private PathSet currentPathSet;
    /**
     * Only ever grows; rows beyond the currently selected paths stay in the list but inactive and
     * hidden.
     */
    private final List<BackupPathRow> rows = new ArrayList<BackupPathRow>();

    private final GridFormBuilder pathsForm;
    private final Label totalSize;
    private final Button changeButton;
    private final Link helpLink;

    /**
     * Scan snapshot from the previous stats update, used to relayout only when the path being
     * scanned changes.
     */
    private ScanStats lastScanStats;

    public FilesToBackupComposite(AppComposite parent, final DestinationParent layoutParent, BackupSetConfigModel conf) {
        super(parent, null, SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setBackground(CPColor.BACKGROUND);
        final FilesToBackupComposite self = this;

        this.layoutParent = layoutParent;
        this.config = conf;

        config.addObserver(this);

        form = new CPGridFormBuilder(this);

        pathsForm = form.createForm(5);
        pathsForm.getComposite().setBackground(CPColor._CommonColor.WHITE);

        // Shared by the help link and the change button: it opens the selection dialog
        // synchronously, then notifies form listeners of a modification and relays out with the
        // result.
        final SelectionListener selectionListener = new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The flag passed to the dialog action is true only when layoutParent's parent is
                // a BackupPanel.
                ActionManager.runSynch(new ShowSettingsBackupSelectionDialogAction(self.config, layoutParent.getParent() instanceof BackupPanel));
                self.sendEvent(new FormEvent.ModifyEvent(self.changeButton));
                self.layoutControls();
            }
        };

        // Included in the layout only while there are no path rows, in place of the paths and
        // total forms.
        helpLink = form.createLink("Backup.Set.Destinations.status.noFiles");
        helpLink.addSelectionListener(selectionListener);

        footerForm = form.createForm(2);
        footerForm.getComposite().setBackground(CPColor._CommonColor.WHITE);
        changeButton = footerForm.createButton();
        changeButton.addSelectionListener(selectionListener);

        totalForm = footerForm.createForm(1);
        totalForm.getComposite().setBackground(CPColor._CommonColor.WHITE);
        totalSize = totalForm.createLabel("", SWT.RIGHT);
        totalSize.setFont(CPFont.FILES_TOTAL);
        footerForm.layout(totalForm).align(SWT.RIGHT, SWT.CENTER);

        // Syncs rows, button text and form inclusion with the model before the first layout is
        // computed.
        handleModelUpdate(config);
        layoutControls();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The button is disabled explicitly as well as through the composite.
        changeButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Each listener is registered for FormEvent, so it receives the ModifyEvent sent after the
     * selection dialog closes.
     */
    public void addFormListeners(FormEvent.Listener... listeners) {
        for (FormEvent.Listener listener : listeners) {
            addListener(listener.getListener(), FormEvent.class);
        }
    }

    @Override
    public void layoutControls() {
        // main form
        form.layout().compact();

        // paths form
        pathsForm.layout().compact().spacing(5, 1).columns(4);
        form.layout(pathsForm).fill(true, false);

        // total form
        form.layout(totalForm).fill(true, false);
        totalForm.layout().compact();
        totalForm.layout(totalSize).fill(true, false).align(SWT.RIGHT, -1);

        // footer form
        form.layout(footerForm).fill(true, false);
        footerForm.layout().compact().margin(0, 5, 0, 0);
        // changeButton margin
        final int moreMargin = SystemProperties.isOs(Os.Macintosh) ? 0 : 5;
        footerForm.layout(changeButton).indentX(15 + moreMargin);

        // Deferring layout while the parent chain relays out keeps this composite from laying
        // itself out repeatedly in the middle of that pass.
        if (isVisible()) {
            setLayoutDeferred(true);
            getParent().layout(true, true);
            layoutParent.layout();
            setLayoutDeferred(false);
        }

    }

    /**
     * Ignores stats for any other set. If the set is gone from the config map, rows are cleared
     * and the total hidden. Otherwise every row refreshes and the total reads, for example, files
     * and size of 0 and 0 hidden, while 12 files of 0 bytes shown.
     */
    public void handleModelUpdate(ScanStatsModel model) {
        if (!config.hasSet() || model.getBackupSetId() != config.getId()) {
            return; // not interested in updates for another backup set
        }
        BackupSetsConfigMap sets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
        BackupSetConfig set = sets.get(config.getId());
        if (set == null) {
            for (BackupPathRow row : rows) {
                row.clear();
            }
            totalForm.layout(totalSize).visible(false);
            return;
        }
        for (BackupPathRow row : rows) {
            row.refreshFromModel(model);
        }
        int files = model.getTotalFiles();
        long size = model.getTotalSize();
        String filesText = CPText.getPlural("file", files);
        String sizeText = CPFormatter.getFileSizeString(size);
        String totalText = getString("FilesToBackUp.total", filesText, sizeText);
        SWTUtil.setText(totalSize, totalText);
        boolean visible = files > 0 || size > 0;
        totalForm.layout(totalSize).visible(visible);
        // During a scan, relayout happens only when the scanned path differs from the last
        // update's, not on every progress tick for the same path.
        if (model.isScanning() && model.getCurScanPath() != null) {
            if (lastScanStats == null || lastScanStats.getCurScanPath() == null
                    || !lastScanStats.getCurScanPath().getPath().equals(model.getCurScanPath().getPath())) {
                layout(true, true);
            }
        }
        lastScanStats = model.getScanStats();
        // Once scanning stops, one full relayout picks up the final counts and sizes.
        if (!model.isScanning()) {
            layout(true, true);
        }
    }

    /**
     * Only renames rows when the set id is unchanged and the model's path set still matches the
     * cloned snapshot, for example after a display option change. Otherwise it moves the observer
     * from the old set to the new one and rebuilds rows.
     */
    public void handleModelUpdate(BackupSetConfigModel model) {
        if (model.hasSet() && (currentPathSet != null) && currentBackupSetId != null
                && (model.getId() == currentBackupSetId)
                && currentPathSet.matches(model.getSet().backupPaths.pathSet.getValue())) {
            for (BackupPathRow row : rows) {
                row.updateName();
            }
        } else {
            if ((currentBackupSetId != null) && (model.getId() != currentBackupSetId)) {
                // The old set is only unobserved when its id is positive.
                if (currentBackupSetId > 0) {
                    ConfigModel.getInstance().getBackupSet(currentBackupSetId).removeObserver(this);
                }
                ConfigModel.getInstance().getBackupSet(model.getId()).addObserver(this);
            }
            currentBackupSetId = model.getId();
            setupPathRows();
        }
        if (model.hasSet()) {
            if (scanStats == null || scanStats.getBackupSetId() != model.getId()) {
                if (scanStats != null) {
                    scanStats.removeObserver(this);
                }
                scanStats = ScanStatsModel.getInstance(model.getId());
                scanStats.addObserver(this);
            }
            handleModelUpdate(scanStats);
            // The change button is hidden when either the path set or the whole set is locked.
            boolean pathsLocked = model.getPathSet().isLocked() || model.getSet().isLocked();
            footerForm.layout(changeButton).visible(!pathsLocked);
        }
        // Exactly one of the two views is included: paths with total when rows exist, the help
        // link when none do.
        form.layout(pathsForm).include(!rows.isEmpty());
        form.layout(totalForm).include(!rows.isEmpty());
        form.layout(helpLink).include(rows.isEmpty());
        String btnTextName = rows.isEmpty() ? "button.select" : "button.changing";
        String btnText = CPText.getString(btnTextName);
        changeButton.setText(btnText);

        // A visible composite needs its parent chain resized. A hidden one only lays out itself.
        if (isVisible()) {
            layoutParent.layout();
        } else {
            layout();
        }
    }

    /**
     * Reuses rows by position. With 3 existing rows and 2 selected paths, rows 0 and 1 get the new
     * paths and row 2 stays inactive. With 5 selected paths, 2 new rows are appended.
     */
    private void setupPathRows() {
        for (BackupPathRow row : rows) {
            row.setActive(false);
        }

        if (config.getPathSet() == null) {
            return;
        }

        int index = 0;
        PathSelectionRules rules = getPathSelectionRules();

        // A clone is kept, so later edits to the model's path set are seen as a mismatch in the
        // next config update.
        currentPathSet = (PathSet) config.getPathSet().getValue().clone();
        if (currentPathSet != null) {
            ScanStatsModel scanStats = ScanStatsModel.getInstance(config.getId());
            for (Path path : currentPathSet.getAllPaths()) {
                // Only paths the selection rules accept get a row, and with no rules no rows are
                // built.
                if ((rules != null) && rules.isSelected(path)) {
                    if (index < rows.size()) {
                        BackupPathRow row = rows.get(index);
                        row.setPath(path, scanStats);
                    } else {
                        BackupPathRow row = new BackupPathRow(pathsForm, path, scanStats);
                        rows.add(row);
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Combines the set's own path set and user excludes with the global system and host system
     * exclude lists from the app config.
     */
    private PathSelectionRules getPathSelectionRules() {
        final BackupPathsConfig backupPaths = config.getSet().backupPaths;

        final OsPatternList systemExcludes = ConfigModel.getInstance().getConfig().serviceBackup.backup.systemExcludes
            .getValue();
        final OsPatternList hostSystemExcludes = ConfigModel.getInstance().getConfig().serviceBackup.backup.hostSystemExcludes
            .getValue();
        return new PathSelectionRules(backupPaths.pathSet.getValue(), backupPaths.userExcludes.getValue(),
            systemExcludes, hostSystemExcludes);
    }

    /**
     * One row in the four-column paths grid: icon, name, file count and size. The progress label
     * spans two columns and, while the path is scanning, is included in place of the count and
     * size.
     */
    public class BackupPathRow implements IModelObserver {

        private Path path;
        /**
         * Path handed to the file browser, set only when the service runs locally. The click
         * listener reads it at click time, so it follows later setPath calls.
         */
        private String cmd;

        private final GridFormBuilder form;

        private final Label icon;
        private final Link name;
        private final Label files;
        private final Label size;
        private final EllipsesLabel progress;

        /**
         * Null means no scanning state applied yet, so the first setScanning call always updates
         * the layout.
         */
        private Boolean scanning;
        private boolean directory;
        private boolean alias;
        private boolean active;

        public BackupPathRow(GridFormBuilder lForm, Path path, ScanStatsModel scanStats) {
            super();
            form = lForm;

            icon = form.createLabel();

            name = form.createLink();
            form.layout(name).align(-1, SWT.TOP).fill(true, false);
            files = form.createLabel();
            form.layout(files).align(SWT.RIGHT, SWT.TOP);
            size = form.createLabel();
            form.layout(size).align(SWT.RIGHT, SWT.TOP);

            progress = new EllipsesLabel(form.getComposite());
            progress.setText("FilesToBackUp.progress");
            form.layout(progress).align(SWT.RIGHT, SWT.TOP).span(2);

            // Must run before the listener check below because it assigns cmd.
            setPath(path, scanStats);

            // only paths on a local service can be opened in the file browser
            if (LangUtils.hasValue(cmd)) {
                name.addSelectionListener(new SelectionListener() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ActionManager.run(new LaunchFileBrowserAction(cmd));
                    }

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }
                });
            }
        }

        /**
         * Reactivates the row and recomputes everything that depends on the path. The icon column
         * is pinned to the image width, and progress starts excluded until the stats say this path
         * is being scanned.
         */
        public void setPath(Path path, ScanStatsModel scanStats) {
            setActive(true);
            this.path = path;
            cmd = (SystemModel.getInstance().isServiceLocal()) ? this.path.getComparePath() : null;
            directory = path.isDirectory();
            // Only RemotePath instances can be aliases. Any other path counts as not an alias.
            alias = (path instanceof RemotePath) ? ((RemotePath) path).isAlias() : false;
            Image img = FileUtils.getIcon(path);
            icon.setImage(img);
            form.layout(icon).size(img.getBounds().width, -1).align(-1, SWT.TOP);
            form.layout(progress).include(false);
            refreshFromModel(scanStats);
            updateName();
        }

        /**
         * Shows or hides this row by including or excluding its controls from the layout. The controls are not
         * disposed.
         */
        public void setActive(boolean active) {
            this.active = active;
            if (!isDisposed()) {
                form.layout(icon).include(active);
                form.layout(name).include(active);
                form.layout(files).include(active);
                form.layout(size).include(active);
                form.layout(progress).include(active);
            }
        }

        /**
         * The name link stands in for all of the row's controls, which share one parent.
         */
        public boolean isDisposed() {
            return name.isDisposed();
        }

        /**
         * Skipped for inactive rows. A local path is wrapped in an anchor so the Link shows it as
         * clickable.
         */
        public void updateName() {
            if (isDisposed() || !active) {
                return;
            }
            boolean showFullPath = ConfigModel.getInstance().getConfig().serviceUI.showFullFilePath.getValue()
                .booleanValue();
            String pathName = config.getDisplayName(path, showFullPath);
            if (LangUtils.hasValue(cmd)) {
                SWTUtil.setText(name, "<a>" + pathName + "</a>");
            } else {
                SWTUtil.setText(name, pathName);
            }
        }

        /**
         * Blanks count and size and leaves them included while the row is active but invisible, so
         * the columns keep their space. Progress is excluded.
         */
        public void clear() {
            if (isDisposed()) {
                return;
            }
            SWTUtil.setText(files, "");
            SWTUtil.setText(size, "");
            form.layout(progress).include(false);
            form.layout(files).include(active).visible(false);
            form.layout(size).include(active).visible(false);
        }

        /**
         * Returns without changes when the stats do not contain this row's path. The icon is
         * redrawn only when the scan reports a different directory or alias state than the row
         * assumed.
         */
        private void refreshFromModel(ScanStatsModel ss) {
            if (isDisposed() || !active) {
                return;
            }

            if (ss.isEmpty()) {
                clear();
                return;
            }
            ScanPath currentScanPath = ss.getCurScanPath();
            ScanPath scanPath = ss.getScanPath(path.getSafePath());
            if (scanPath == null) {
                return;
            }

            // update the icon if necessary
            if ((directory != scanPath.isDirectory()) || (alias != scanPath.isAlias())) {
                directory = scanPath.isDirectory();
                alias = scanPath.isAlias();
                Image img = FileUtils.getIcon(scanPath.getPath(), scanPath.isDirectory(), scanPath.isAlias());
                icon.setImage(img);
            }

            // Identity comparison: the row counts as scanning only if the model's current scan
            // path is the same object it returns for this row's path.
            boolean s = (currentScanPath == scanPath);
            if (isScanning() && s) {
                // we are already scanning and the current scan has not changed so we don't need to change anything
                // on the label.
                return;
            }

            setScanning(s);

            if (isScanning()) {
                progress.start();
            } else {
                progress.stop();
                form.layout(files).visible(true);
                form.layout(size).visible(true);
                // A scanned missing path shows the missing text in red in the size column. A
                // scanned present path shows count and size in black. An unscanned one shows
                // blanks.
                if (scanPath.isScanned()) {
                    if (scanPath.isMissing()) {
                        SWTUtil.setText(files, "");
                        String txt = form.getString("FilesToBackUp.missing");
                        SWTUtil.setText(size, txt);
                        size.setForeground(CPColor.ERROR_TEXT);
                    } else {
                        String filesText = CPText.getPlural("file", scanPath.getTotalFiles());
                        SWTUtil.setText(files, filesText);
                        String sizeText = CPFormatter.getFileSizeString(scanPath.getTotalSize());
                        SWTUtil.setText(size, sizeText);
                        size.setForeground(CPColor._CommonColor.BLACK);
                    }
                } else {
                    SWTUtil.setText(files, "");
                    SWTUtil.setText(size, "");
                }
            }
        }

        private boolean isScanning() {
            return scanning != null && scanning;
        }

        /**
         * Ignored for inactive rows and when the state is unchanged. Otherwise it swaps progress
         * in for count and size, or back.
         */
        private void setScanning(boolean s) {
            if (!active) {
                return;
            }
            if (scanning != null && s == scanning) {
                return; // No Change.
            }
            scanning = s;

            form.layout(progress).include(s);
            form.layout(files).include(!s);
            form.layout(size).include(!s);
        }

    }

}
