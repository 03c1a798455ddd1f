package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.form.ConfigFormFieldRunWindow;
import com.ixlatra.desktop.form.ConfigFormFieldSpinner;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.task.backup.DestinationParent;
import com.ixlatra.desktop.task.backup.FilesToBackupComposite;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ConfigFormFieldText;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Settings for 1 or more Backup Sets.
 *
 * This tab includes support for adding/removing/reordering Backup Sets.
 *
 */
public class SettingsBackupTab extends AppComposite implements ISettingsTab {

    private static final Logger log = LoggerFactory.getLogger(SettingsBackupTab.class);
    public static final int LABEL_WIDTH = 150;

    /** Keep the set ids in list order so the selection stays on the same set when the list gets reordered */
    final List<Long> setIds = new ArrayList<Long>();
    /** Deleted sets are not in the original set or the modified. To ensure we don't select them as valid sets, lets store them here. */
    private final Set<Long> deletedSets = new HashSet<Long>();
    /** Used to detect changes in the saved set of data. */
    private BackupSetsConfigMap originalSets = new BackupSetsConfigMap();
    /** Used to compare the current state to the original state. Must always reflect the current set model item. */
    private BackupSetsConfigMap modifiedSets = new BackupSetsConfigMap();
    /** The set that is displayed. Must always be an instance of modifiedSets. */
    private final BackupSetConfigModel currentSetModel = new BackupSetConfigModel();

    private final SettingsPanel settingsPanel;
    private final CPGridFormBuilder form;
    private final GridFormBuilder topForm;
    private final org.eclipse.swt.widgets.List setsList;
    private final CPGridFormBuilder topRightForm;
    private final ConfigFormFieldText nameField;
    private final ConfigFormFieldSpinner priorityField;
    private final GridFormBuilder buttonForm;
    private final Button createButton;
    private final Button duplicateButton;
    private final Button deleteButton;

    private final ScrolledComposite scrolled;
    private final AppComposite bottomComposite;
    private final GridFormBuilder bottomForm;
    private final CPGridFormBuilder filesForm;
    private final FilesToBackupComposite selectedFilesPortlet;
    private final SettingsBackupDestinationsPortlet destinationsPortlet;

    private final GridFormBuilder bottomButtonForm;
    private final Button versioningButton;
    private final Button exclusionsButton;
    private final Button advancedButton;
    /** When false, single backup set mode. When true, backup sets are enabled. */
    private boolean multipleSetMode = false;
    /** When true, event handling is disabled as we may be modifying many fields at a time for model changes. */
    private boolean ignoreEvents = false;
    /** Content of name field before user started to adjust it. Restored if the user leaves the field empty. */
    private String lastKnownSetName;

    private final DestinationParent destinationParent = new DestinationParent(this);

    private Button enableBackupSetsButton;
    private Label enableBackupSetsLabel;
    private ConfigFormFieldRunWindow scheduleField;
    private SettingsBackupScanFilesComponent scan;
    private StyleableGroup filesPortlet;
    private Link enableBackupSetsPlusLink;
    private Link advancedPlusLink;
    private Link backupSetsPlusLink;
    private Integer priorPty;

    public SettingsBackupTab(Composite parent, SettingsPanel listener, AppModel appModel) {
        super(parent, "Settings.Backup", SWT.NONE);
        AppTimer.begin(getClass().getSimpleName());

        final SettingsBackupTab self = this;

        this.settingsPanel = listener;

        ConfigModel.getInstance().addObserver(this);
        LicenseModel.getInstance().addObserver(this);
        currentSetModel.addObserver(this);

        // Observers are removed on dispose so the shared models stop calling into a disposed
        // widget.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                currentSetModel.removeObserver(self);
                ConfigModel.getInstance().removeObserver(self);
                LicenseModel.getInstance().removeObserver(self);
            }
        });

        // master grid: backup sets list and all the rest
        form = new CPGridFormBuilder(this);
        form.addListeners(listener);
        form.setAutoFlush(true);

        // Grid within master grid for listing backup sets and create/remove buttons
        topForm = form.createForm(2);
        topForm.getComposite().setBackgroundMode(SWT.INHERIT_DEFAULT);

        setsList = topForm.createList();
        // display the current set object that has the same id when the user clicks on a set in the list
        setsList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleSetSelection();
            }
        });

        // Grid within Grid within master grid for backup set basic info
        topRightForm = (CPGridFormBuilder) topForm.createForm(2);
        topRightForm.addListeners(listener);

        if (SystemProperties.isOs(Os.Macintosh))
            topForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);

        topRightForm.createLabel("name");
        final Text txt = topRightForm.createTextInput();
        nameField = new ConfigFormFieldText(null, txt);
        // Mirror the typed name into the selected list item.
        txt.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                // Typing updates the selected row right away; without a selection nothing is
                // mirrored.
                int index = setsList.getSelectionIndex();
                if (index >= 0) {
                    String name = txt.getText();
                    setsList.setItem(index, name);
                }
            }

        });
        txt.addFocusListener(new FocusListener() {

            @Override
            public void focusLost(FocusEvent event) {
                // An emptied name is put back to the value it had when focus arrived, so a set
                // never keeps an empty name through this field.
                if (!LangUtils.hasValue(txt.getText()) && LangUtils.hasValue(lastKnownSetName)) {
                    txt.setText(lastKnownSetName);
                }

            }

            @Override
            public void focusGained(FocusEvent event) {
                lastKnownSetName = txt.getText();
            }
        });

        topRightForm.createLabel("priority");
        final Spinner spinner = topRightForm.createSpinner();
        // Placeholder maximum only; the real upper limit is set from the set count on every list
        // rebuild in handleModelUpdate(ConfigModel).
        spinner.setMaximum(1);
        priorityField = new ConfigFormFieldSpinner(null, spinner);

        priorityField.getControl().addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                if (!ignoreEvents)
                    handleAdjustPriority();
            }
        });

        // add/remove/copy buttons below the sets list
        buttonForm = topForm.createForm(4);

        createButton = buttonForm.createButton("button.add");
        createButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleAddButtonClicked();
                form.sendModifyEvent(createButton);
            }
        });
        deleteButton = buttonForm.createButton("button.remove");
        deleteButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                removeButtonClicked();
            }
        });
        duplicateButton = buttonForm.createButton("button.copy");
        duplicateButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleCopyButtonClicked();
                form.sendModifyEvent(duplicateButton);
            }
        });
        this.backupSetsPlusLink = createPlusLink(buttonForm);

        final Shell shell = parent.getShell();

        // scrolled composite and grid for remaining backup set config items (destinations, exclude paths, etc)
        scrolled = new ScrolledComposite(this, SWT.V_SCROLL);
        bottomComposite = new AppComposite(scrolled, getId(), SWT.NONE);
        scrolled.setContent(bottomComposite);
        if (SystemProperties.isOs(Os.Macintosh)) {
            scrolled.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
            bottomComposite.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }
        scrolled.addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent event) {
                resizeLayout();
            }
        });
        scrolled.setExpandVertical(true);
        scrolled.setExpandHorizontal(true);

        bottomForm = new CPGridFormBuilder(bottomComposite);
        bottomForm.setAutoFlush(true);

        // Files to Backup portlet

        filesPortlet = bottomForm.createStyleableGroup((String) null);
        filesForm = new CPGridFormBuilder(filesPortlet);
        filesPortlet.setTitleFont(CPFont.PORTLET_TITLE);
        filesPortlet.setTitleColor(CPColor.PORTLET_TITLE);
        filesPortlet.setBorderColor(CPColor.PORTLET_BORDER);
        filesPortlet.setFillColor(CPColor._CommonColor.WHITE);
        filesPortlet.setBorderWidth(1);
        filesPortlet.setTitle(filesPortlet.getString("FilesToBackUp.title"));

        selectedFilesPortlet = new FilesToBackupComposite(filesPortlet, destinationParent, currentSetModel);
        selectedFilesPortlet.addFormListeners(listener);

        // backup sets destinations
        destinationsPortlet = new SettingsBackupDestinationsPortlet(bottomComposite, this, currentSetModel);
        destinationsPortlet.addFormListeners(listener);

        // box to hold the remaining 'advanced' options for backup set config items (versioning, exclusions, schedule, etc)
        bottomButtonForm = bottomForm.createForm(3, SWT.NONE);
        bottomButtonForm.addListeners(listener);

        Label lbl = bottomButtonForm.createLabel("Settings.Backup.Advanced.backupRunWindow");
        bottomButtonForm.layout(lbl).align(SWT.DEFAULT, SWT.TOP).size(LABEL_WIDTH, SWT.DEFAULT);
        BackupScheduleComposite schedule = new BackupScheduleComposite(bottomButtonForm, this);
        scheduleField = new ConfigFormFieldRunWindow(null, schedule);

        lbl = bottomButtonForm.createLabel("Settings.Backup.Advanced.scanFileSystem");
        bottomButtonForm.layout(lbl).size(LABEL_WIDTH, SWT.DEFAULT);
        scan = new SettingsBackupScanFilesComponent(bottomButtonForm.getComposite());
        scan.addFormListener(listener);

        lbl = bottomButtonForm.createLabel("versioning");
        bottomButtonForm.layout(lbl).size(LABEL_WIDTH, SWT.DEFAULT);
        versioningButton = bottomButtonForm.createButton("button.configure");
        versioningButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (currentSetModel.hasSet()) {
                    SettingsBackupVersioningDialog dlg = new SettingsBackupVersioningDialog(shell, currentSetModel);
                    dlg.open();
                    form.sendModifyEvent(SettingsBackupTab.this);
                }
            }
        });
        bottomButtonForm.skip();

        lbl = bottomButtonForm.createLabel("exclusions");
        bottomButtonForm.layout(lbl).size(LABEL_WIDTH, SWT.DEFAULT);
        exclusionsButton = bottomButtonForm.createButton("button.configure");
        exclusionsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (currentSetModel.hasSet()) {
                    SettingsBackupExclusionsDialog dlg = new SettingsBackupExclusionsDialog(shell, currentSetModel);
                    dlg.open();
                    filterPathSet();
                    form.sendModifyEvent(SettingsBackupTab.this);
                }
            }
        });
        bottomButtonForm.skip();

        lbl = bottomButtonForm.createLabel("advanced");
        bottomButtonForm.layout(lbl).size(LABEL_WIDTH, SWT.DEFAULT);
        advancedButton = bottomButtonForm.createButton("button.configure");
        advancedButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (currentSetModel.hasSet()) {
                    SettingsBackupAdvancedDialog dlg = new SettingsBackupAdvancedDialog(shell, currentSetModel);
                    dlg.open();
                    form.sendModifyEvent(SettingsBackupTab.this);
                }
            }
        });
        this.advancedPlusLink = createPlusLink(bottomButtonForm);

        // always create an enable sets button; its visibility is decided in layoutControls()
        enableBackupSetsLabel = bottomButtonForm.createLabel("enableSets");
        bottomButtonForm.layout(enableBackupSetsLabel).size(LABEL_WIDTH, SWT.DEFAULT);
        enableBackupSetsButton = bottomButtonForm.createButton("button.enable");
        enableBackupSetsButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Entering multiple-set mode needs a displayed set; with none the click does
                // nothing.
                if (currentSetModel.hasSet()) {
                    setMultipleSetsMode(true);
                    layoutControls();
                }
            }
        });
        this.enableBackupSetsPlusLink = createPlusLink(bottomButtonForm);

        // Starts in single-set mode with the set list hidden; layoutControls includes it once
        // multiple-set mode is on.
        form.layout(topForm).include(false); // start collapsed
        bottomButtonForm.layout(enableBackupSetsButton).include(true);
        bottomButtonForm.layout(enableBackupSetsLabel).include(true);

        AppTimer.end(getClass().getSimpleName());

    }

    protected void resizeLayout() {
        Rectangle r = scrolled.getClientArea();
        // The content height is computed for the current width so the vertical scroll range
        // follows wrapping.
        Point p = bottomComposite.computeSize(r.width, SWT.DEFAULT);
        scrolled.setMinSize(p);
    }

    /** Create standard plus feature link. Make sure to set visibility off if no longer relevant. */
    private Link createPlusLink(GridFormBuilder form) {
        Link plusLink = form.createLink("proFeature");
        plusLink.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean secure = false;
                ActionManager.run(new LaunchBrowserAction(e.text, false, secure));
            }
        });

        return plusLink;
    }

    private void setMultipleSetsMode(boolean enable) {
        // Does nothing if the mode is unchanged, so the tab title is set only on a real switch.
        if (enable == multipleSetMode)
            return;

        multipleSetMode = enable;

        String tabTitle = getString("Settings.Backup");
        if (enable) {
            tabTitle = getString("Settings.BackupSets");
        }
        settingsPanel.setTabText(SettingsPanel.Tabs.BACKUP, tabTitle);

    }

    /**
     * Remove excluded paths
     */
    protected void filterPathSet() {

        // Can be reached from the exclusions dialog after the tab was disposed.
        if (!currentSetModel.hasSet() || isDisposed())
            return;

        PathSelectionRules rules = ConfigModel.getInstance().getPathSelectionRules(currentSetModel, null);
        PathSet pathSet = currentSetModel.getPathSet().getValue();
        Collection<Path> paths = pathSet.getAllPaths();
        Iterator<Path> iter = paths.iterator();
        Path path;
        while (iter.hasNext()) {
            path = iter.next();
            // With no selection rules nothing is removed.
            if (rules != null && rules.isExcluded(path))
                pathSet.removePath(path);
        }
        // Observers are told once, after all excluded paths are gone.
        currentSetModel.notifyUpdate();

    }

    @Override
    public void layoutControls() {

        boolean backupSetsLocked = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets.isLocked();

        form.layout().margin(15, CPLayout.MARGIN_TOP_TABS, 0, 0);
        topForm.layout().compact().margin(0, 0, 15, 0);
        topRightForm.layout().columns(2).margin(15, 0, 0, 0).spacing(6);
        buttonForm.layout().compact().spacing(4);

        bottomForm.layout().compact().spacing(8).margin(0, 5, 15, 10);
        filesForm.layout().margin(CPLayout.Portlet.MARGINS);
        bottomButtonForm.layout().margin(0, 0).spacing(4);

        form.layout(setsList).size(LABEL_WIDTH, 58).fill(false, true);
        form.layout(topForm).fill(true, false);
        form.layout(scrolled).fill(true, true);
        form.layout(bottomButtonForm).fill(true, false);

        topForm.layout(topRightForm).fill(true, false);
        topForm.layout(buttonForm).span(2);
        topRightForm.layout(nameField).fill(true, false);

        bottomForm.layout(filesForm).fill(true, false);
        bottomForm.layout(destinationsPortlet).fill(true, false);
        filesForm.layout(selectedFilesPortlet).fill(true, false);
        bottomButtonForm.layout(scheduleField).span(2);
        bottomButtonForm.layout(scan).span(2).fill(true, false);

        form.layout(topForm).include(multipleSetMode);
        // The enable button shows only in single-set mode and when the sets config is not locked.
        bottomButtonForm.layout(enableBackupSetsButton).include(!multipleSetMode && !backupSetsLocked);
        bottomButtonForm.layout(enableBackupSetsLabel).include(!multipleSetMode && !backupSetsLocked);
        bottomButtonForm.layout(enableBackupSetsPlusLink).include(!multipleSetMode && !backupSetsLocked);
        bottomForm.layout(filesPortlet).include(multipleSetMode);
        bottomForm.layout(destinationsPortlet).include(multipleSetMode);
        // A locked sets config hides add, remove and copy entirely.
        topForm.layout(buttonForm).include(!backupSetsLocked);

        // advanced settings
        boolean advancedAllowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        advancedButton.setEnabled(advancedAllowed);
        advancedPlusLink.setVisible(!advancedAllowed);

        // the default set stays editable even without sets permission
        boolean defaultSet = getBackupSet() != null && getBackupSet().isDefault();

        // enable sets
        boolean setsAllowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.SETS);
        enableBackupSetsButton.setEnabled(setsAllowed);
        enableBackupSetsPlusLink.setVisible(!setsAllowed);
        createButton.setEnabled(setsAllowed);
        duplicateButton.setEnabled(setsAllowed);

        priorityField.getControl().setEnabled(setsAllowed && !priorityField.isLocked());
        backupSetsPlusLink.setVisible(!setsAllowed);
        selectedFilesPortlet.setEnabled(setsAllowed || defaultSet);
        destinationsPortlet.setEnabled(setsAllowed || defaultSet);
        scheduleField.getControl().setEnabled((setsAllowed || defaultSet) && !scheduleField.isLocked());
        scheduleField.getControl().wrap(false); // don't wrap if days do not all fit on 1 line
        versioningButton.setEnabled(setsAllowed || defaultSet);
        exclusionsButton.setEnabled(setsAllowed || defaultSet);
        setScanIntervalEnabled();

        layout(true, true);
        resizeLayout();
    }

    private void setScanIntervalEnabled() {
        boolean defaultSet = getBackupSet() != null && getBackupSet().isDefault();
        boolean setsAllowed = LicenseModel.getInstance().isAuthorized(C42PermissionBackup.Backup.SETS);
        // Scan controls are disabled when the set's scan interval is locked, regardless of
        // permissions.
        boolean locked = getBackupSet() != null && getBackupSet().scanInterval.isLocked();
        scan.setEnabled(!locked && (setsAllowed || defaultSet));
    }

    protected void handleAddButtonClicked() {
        log.info("Click 'Add' button.");

        String name = getString("newBackupSetName");
        BackupSetConfig set = modifiedSets.addNewBackupSet(name);
        // The list must be rebuilt before select(), which looks the id up in setIds and asserts it
        // is present.
        handleModelUpdate(ConfigModel.getInstance()); // refresh the list so the new set can be selected
        select(set.getId());
        nameField.setFocus(); // user will likely want to name appropriately
    }

    public void select(Long id) {
        // setIds parallels the list rows, so the row index of an id is its position here.
        int index = setIds.indexOf(id);
        assert index >= 0;
        setsList.select(index);
        setsList.showSelection();
        handleSetSelection();
    }

    protected void handleCopyButtonClicked() {
        log.info("Click 'Copy' button.");

        // Copy needs a selected set; with none the button does nothing.
        BackupSetConfig base = getBackupSet();
        if (base == null) {
            assert false;
            return;
        }
        String name = this.getString("nameCopy", base.name.getValue());
        BackupSetConfig copySet = modifiedSets.addNewCopyOfABackupSet(name, base);

        handleModelUpdate(ConfigModel.getInstance());
        select(copySet.getId());
        nameField.setFocus(); // user will likely want to name appropriately
    }

    protected void removeButtonClicked() {
        BackupSetConfig set = getBackupSet();
        if (set == null) {
            assert false;
            return;
        }

        log.info("UserClick 'Settings > Backup > Remove' button");

        // check if the set is ready for backup
        BackupSetConfigModel configSet = ConfigModel.getInstance().getBackupSet(set.getId());
        // The warning is shown only for a set the service considers ready for backup; other sets
        // are removed without asking.
        if (configSet != null && configSet.isReadyForBackup()) {

            // warn user that this should not be done

            String title = form.getString("warning.message.title");
            String msg = form.getString("removeWarning");
            String confirm = form.getString("removeWarningConfirm");
            CPMessageBox mb = new CPMessageBox(getShell());
            mb.setTitle(title).setMessage(msg).setConfirm(confirm).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL);
            mb.open();
            MessageBox.ButtonId result = mb.getResult();
            if (result != MessageBox.ButtonId.OK) {
                log.info("UserClick 'Settings > Backup > Remove > Warning > Cancel' button");
                return;
            }

            log.info("UserClick 'Settings > Backup > Remove > Warning > Ok' button - user confirmed remove backup set.");
        }

        // request removal
        log.info("Remove backup set; " + set);
        // The id is remembered so a later config update that still carries this set does not bring
        // it back into the list.
        deletedSets.add(set.getId());

        // Removed immediately from modifiedSets so the comparison with originalSets reports the
        // change.
        modifiedSets.remove(set.getId()); // do this right away so original does not have extra item to check against such that form.isModified() is true
        handleModelUpdate(ConfigModel.getInstance());

        // refresh to select something less confusing
        setsList.select(0);
        setsList.showSelection();
        handleSetSelection();

        //Send fake modify event, because the UI may not change but we do want to allow user to save the settings
        form.sendModifyEvent(deleteButton);
    }

    protected void handleAdjustPriority() {
        BackupSetConfig me = getBackupSet();
        if (me == null)
            return; // no selected item

        // priorPty is captured in handleSetSelection before the set is shown; priority edits while
        // no set was ever selected would fail here.
        assert this.priorPty != null; // we are missing the last priority setting

        // Compares the priority before the edit with the new one: a drop from 2 to 1 gives
        // higherPty true and moves this set up one place in the order.
        boolean higherPty = priorPty > me.priority.getValue();
        long myId = me.getId();
        modifiedSets.reorderBackupSets(myId, higherPty);
        handleModelUpdate(ConfigModel.getInstance());
        priorPty = me.priority.getValue();
    }

    private BackupSetConfig getBackupSet() {
        int index = setsList.getSelectionIndex();
        Long id = index >= 0 ? setIds.get(index) : null;
        if (id == null)
            return null;

        return modifiedSets.get(id);
    }

    @SuppressWarnings("unchecked")
    public void handleModelUpdate(ConfigModel model) {
        if (!model.isLoaded())
            return; // too early

        // Works on a clone so edits in this tab never change the loaded config until saved.
        BackupSetsConfigMap sets = model.getConfigClone().serviceBackup.backup.backupSets;
        // spare us the pain associated with substantial amounts of logic trying to avoid problems when no set exists
        if (sets.isEmpty())
            return;

        try {
            // Layout is deferred while many fields change and always re-enabled in finally, even
            // on the early returns.
            setLayoutDeferred(true);

            // Shadows the field on purpose: this local holds one clone of the incoming config,
            // made at most once per call, from which new sets are taken.
            BackupSetsConfigMap modifiedSets = null; // cloned lazily, only if required
            // drop deleted ids that no longer exist in the config
            Iterator<Long> iter = deletedSets.iterator();
            while (iter.hasNext()) {
                Long id = iter.next();
                if (!sets.containsKey(id))
                    iter.remove();
            }

            for (BackupSetConfig set : sets.values()) {

                // A set the user removed can still arrive from the config; it only refreshes the
                // saved copy so it is never put back into modifiedSets or the list.
                if (deletedSets.contains(set.getId()) && !set.isLocked()) {
                    // special case where we can get out of sync payloads
                    // a deleted set shows up as modified when a user has not modified it.
                    this.originalSets.add(set);
                    // Do nothing else...currentSet must not point at a deleted set
                    validate();
                    continue;
                }

                if (originalSets.containsKey(set.getId())) {
                    updateBackupSet(set);
                    validate();
                } else {
                    // ok, so this not an update. This must be a new set or someone else added a set.
                    // Do not clear originalSets.
                    if (modifiedSets == null) {
                        // its either a create or its an add from someone else
                        modifiedSets = model.getConfigClone().serviceBackup.backup.backupSets;
                    }
                    // New sets come from a clone rather than from the incoming map, so the copy in
                    // modifiedSets is a separate object from the one stored in originalSets below.
                    BackupSetConfig newSet = modifiedSets.get(set.getId());
                    this.modifiedSets.add(newSet);

                    // If the displayed set was just re-added, the current model is pointed at the
                    // new modified instance so validate() keeps finding current == modified.
                    if (currentSetModel.hasSet() && currentSetModel.getId() == newSet.getId()) {
                        currentSetModel.setSet(newSet, false); // no duplication here (intentional)
                    }
                    validate();
                }

                // Track the latest saved state of this set
                this.originalSets.add(set);
                validate();

            } // end for(config)

            // anything that is in original and not current must have been deleted
            List<BackupSetConfig> originalSets = this.originalSets.values();
            for (BackupSetConfig set : originalSets) {
                if (!sets.containsKey(set.getId())) {
                    // has been marked for delete
                    this.originalSets.remove(set.getId());
                    this.modifiedSets.remove(set.getId()); // keep modified in sync for comparison below
                }
            }
            validate();

            List<BackupSetConfig> modifiedSetValues = this.modifiedSets.values();

            // When count and names already match the list, rebuilding it is skipped; this keeps
            // the user's selection and avoids selection events during typing.
            boolean equal = (modifiedSetValues.size() == setsList.getItemCount());
            if (equal) {
                for (int i = 0; i < modifiedSetValues.size(); i++) {
                    BackupSetConfig backupSetConfig = modifiedSetValues.get(i);
                    String name = setsList.getItem(i);
                    if (!LangUtils.equals(backupSetConfig.name.getValue(), name)) {
                        equal = false;
                        break;
                    }
                }
            }
            if (equal) {
                handleModelUpdate(currentSetModel);
                layoutControls();
                return;
            }

            // modifiedSets now contain only what we need to work against moving forward. Even if we blow away setsList, no problem.

            // Must ALWAYS set the correct upper limit to the number of backup sets. If this gets out of sync, bad things happen.
            final int size = this.modifiedSets.size();
            // The spinner maximum is the number of sets, so with 3 sets the highest selectable
            // priority is 3; the range must track modifiedSets.size() or reordering by priority
            // targets positions that do not exist.
            priorityField.getControl().setMaximum(size);

            // Defaults to the first row when the displayed set is no longer present.
            int reselectIndex = 0;
            setsList.removeAll();
            setIds.clear();
            int index = 0;
            for (BackupSetConfig set : modifiedSetValues) {

                // Sets without a name get a default built from this computer's name, and that name
                // is written back into the set so list and model agree.
                String name = CPText.getString("Settings.Backup.defaultBackupSetName", AppModel.getInstance().getSocial().getMyComputer().getName());
                if (set.name.hasValue()) {
                    name = set.name.getValue();
                } else {
                    // edge case: the set has no name, so assign it the default name
                    set.name.setValue(name);
                }
                setsList.add(name);
                setIds.add(set.getId());
                if (currentSetModel.hasSet() && set.getId() == currentSetModel.getId()) {
                    reselectIndex = index;
                }
                index++;
            }

            if (!setIds.isEmpty()) {
                validate();
                setsList.select(reselectIndex);
                setsList.showSelection();
                handleSetSelection(); // add/delete/priority change does not trigger this elsewhere, so this is ok
                validate();
            }

            // determine if we need to move from 1 to multiple backup set mode
            if (size > 1 && !multipleSetMode) {
                setMultipleSetsMode(true);
            }

            layoutControls();

        } finally {
            setLayoutDeferred(false);
            resizeLayout();
        }
    }

    private void handleSetSelection() {

        try {
            // Blocks the priority listener while fields are refilled, so loading a set's priority
            // is not treated as a user reorder.
            ignoreEvents = true;
            setLayoutDeferred(true);

            BackupSetConfig set = getBackupSet();
            if (set != null) {
                // Re-selecting the displayed set would re-copy it and lose the link between
                // currentSetModel and modifiedSets.
                if (currentSetModel.getId() == set.getId()) {
                    // lets not update, it will mess us up
                    return;
                }

                // store the UI-only values of the previously displayed set before switching
                updateSetConfig();

                priorPty = set.priority.getValue();
                currentSetModel.setSet(set, true);
                validate();
                layoutControls();
            } else {
                assert false;
                setsList.select(0);
                setsList.showSelection();
            }

        } finally {
            ignoreEvents = false;
            setLayoutDeferred(false);
            resizeLayout();
        }

    }

    private void updateSetConfig() {
        if (!currentSetModel.hasSet()) {
            return;
        }

        BackupSetConfig config = currentSetModel.getSet();

        // only write the schedule when the field isn't locked
        if (!scheduleField.isLocked()) {
            config.backupRunWindow.setValue(scheduleField.getValue());
        }
        // Scan interval and time are written only when the control is enabled, i.e. not locked and
        // permitted for this set.
        if (scan.isEnabled()) { // only update if this item is supposed to be used
            long interval = scan.getInterval();
            config.scanInterval.setValue(interval);
            String time = scan.getTime();
            config.scanTime.setValue(time);
        }

    }

    public void handleModelUpdate(BackupSetConfigModel model) {
        try {
            // Disable change detection while updating UI components.
            ignoreEvents = true;

            validate();

            if (!model.hasSet()) {
                return;
            }

            BackupSetConfig set = model.getSet();
            // The default set and locked sets cannot be removed.
            deleteButton.setEnabled(!model.isDefault() && !set.isLocked());
            nameField.setModel(set.name);
            priorityField.setModel(set.priority);
            scheduleField.setModel(set.backupRunWindow);

            Long intervalConfig = set.scanInterval.getValue();
            // A missing scan interval is shown as 1.
            long interval = (intervalConfig != null ? intervalConfig : 1L);
            scan.set(set.getId(), interval, set.scanTime.getValue());
            setScanIntervalEnabled();

        } finally {
            ignoreEvents = false;
        }
    }

    public void handleModelUpdate(LicenseModel model) {
        layoutControls();
    }

    /**
     * Update only those fields that are valid for updating.
     * (1) Items that are locked
     * (2) Items that have not been locally updated.
     * And always update the specific item if the item is locked.
     */
    private void updateBackupSet(BackupSetConfig set) {
        BackupSetConfig o = originalSets.get(set.getId());
        if (o == null) {
            assert false;
            log.warn("Unable to properly update Settings.Backup. Original set missing. id=" + set.getId());
            return;
        }
        BackupSetConfig m = modifiedSets.get(set.getId());
        if (m == null) {
            assert false;
            log.warn("Unable to properly update Settings.Backup. Modified set missing. id=" + set.getId());
            return;
        }
        validate();

        boolean changed;
        changed = updateConfigItem(o.name, m.name, set.name);
        if (changed)
            nameField.update(true);
        changed = updateConfigItem(o.priority, m.priority, set.priority);
        if (changed)
            priorityField.update(true);
        changed = updateConfigItem(o.backupRunWindow, m.backupRunWindow, set.backupRunWindow);
        if (changed) {
            scheduleField.setModel(set.backupRunWindow);
            scheduleField.update(true);
        }

        updateConfigItem(o.backupOpenFiles, m.backupOpenFiles, set.backupOpenFiles);
        updateConfigItem(o.compression, m.compression, set.compression);
        updateConfigItem(o.dataDeDupAutoMaxFileSize, m.dataDeDupAutoMaxFileSize, set.dataDeDupAutoMaxFileSize);
        updateConfigItem(o.dataDeDupAutoMaxFileSizeForWan, m.dataDeDupAutoMaxFileSizeForWan, set.dataDeDupAutoMaxFileSizeForWan);
        updateConfigItem(o.dataDeDuplication, m.dataDeDuplication, set.dataDeDuplication);
        updateConfigItem(o.encryptionEnabled, m.encryptionEnabled, set.encryptionEnabled);

        changed = updateConfigItem(o.scanInterval, m.scanInterval, set.scanInterval);
        changed |= updateConfigItem(o.scanTime, m.scanTime, set.scanTime);
        if (changed) {
            Long intervalConfig = set.scanInterval.getValue();
            long interval = (intervalConfig != null ? intervalConfig : 1L);
            scan.set(set.getId(), interval, set.scanTime.getValue());
            setScanIntervalEnabled();
        }

        updateConfigItem(o.watchFiles, m.watchFiles, set.watchFiles);
        updateConfigItem(o.backupPaths.lastModified, m.backupPaths.lastModified, set.backupPaths.lastModified);
        updateConfigItem(o.backupPaths.pathSet, m.backupPaths.pathSet, set.backupPaths.pathSet);
        updateConfigItem(o.backupPaths.userExcludes, m.backupPaths.userExcludes, set.backupPaths.userExcludes);
        updateConfigItem(o.retentionPolicy.lastModified, m.retentionPolicy.lastModified, set.retentionPolicy.lastModified);
        updateConfigItem(o.retentionPolicy.backupFrequency, m.retentionPolicy.backupFrequency, set.retentionPolicy.backupFrequency);
        updateConfigItem(o.retentionPolicy.keepDeleted, m.retentionPolicy.keepDeleted, set.retentionPolicy.keepDeleted);
        updateConfigItem(o.retentionPolicy.keepDeletedMinutes, m.retentionPolicy.keepDeletedMinutes, set.retentionPolicy.keepDeletedMinutes);
        updateConfigItem(o.retentionPolicy.versionLastNinetyDaysInterval, m.retentionPolicy.versionLastNinetyDaysInterval,
                set.retentionPolicy.versionLastNinetyDaysInterval);
        updateConfigItem(o.retentionPolicy.versionLastWeekInterval, m.retentionPolicy.versionLastWeekInterval, set.retentionPolicy.versionLastWeekInterval);
        updateConfigItem(o.retentionPolicy.versionLastYearInterval, m.retentionPolicy.versionLastYearInterval, set.retentionPolicy.versionLastYearInterval);
        updateConfigItem(o.retentionPolicy.versionPrevYearsInterval, m.retentionPolicy.versionPrevYearsInterval,
                set.retentionPolicy.versionPrevYearsInterval);

        // Copy destinations when they are locked or not locally modified.
        if (set.destinations.isLocked() || o.destinations.equals(m.destinations)) {
            o.destinations.setLocked(false);
            m.destinations.setLocked(false);
            o.destinations.clear();
            m.destinations.clear();
            for (DestinationConfig d : set.destinations.values()) {
                o.destinations.add(d);
                m.destinations.add(d);
            }
        }

    }

    /**
     * Update the o,m values (the internal original and modified) with the incoming when they are the same or when the
     * incoming set is locked.
     *
     * @return true if the original value was updated.
     */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> boolean updateConfigItem(ConfigItem<T> original, ConfigItem<T> modified, ConfigItem<T> update) {
        boolean changed = false;
        // A value is overwritten only when the incoming item is locked or the user has not edited
        // it locally (original equals modified); otherwise the local edit is kept and nothing
        // changes.
        if (update.isLocked() || original.equals(modified)) {
            if (!original.equals(update)) {
                changed = true;
                original.setValue(update.getValue());
            }
            // The lock flag is always copied from the incoming item, even when the value itself
            // did not change.
            original.setLocked(update.isLocked());

            if (!modified.equals(update)) {
                modified.setValue(update.getValue());
            }
            modified.setLocked(update.isLocked());
        }
        return changed;
    }

    @Override
    public boolean isBackupDataLost() {
        // backup sets are always just fine.
        return false;
    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        // Backup Sets doesn't present any error messages
    }

    // To catch old and faulty updates.
    private void validate() {

        // Before the first set is shown there is nothing to check.
        if (!currentSetModel.hasSet()) {
            // Startup condition
            return;
        }

        long id = currentSetModel.getId();
        BackupSetConfig current = currentSetModel.getSet();
        BackupSetConfig modified = modifiedSets.get(id);
        BackupSetConfig original = originalSets.get(id);
        if (modified != null && original != null) {
            // The displayed set must be the very instance held in modifiedSets, or edits made
            // through the UI would not be saved.
            assert (current == modified) : "Current set must equal modified set."; // this is critical when updating backup set config item info
            // The saved copy must be a separate object, otherwise edits would also change the
            // baseline and never be detected.
            assert (modified != original) : "Modified set must not equal original set.";
        }

    }

    @Override
    public boolean isModified() {

        if (currentSetModel.hasSet()) {
            BackupSetConfig set = currentSetModel.getSet();

            RunWindow schedule = scheduleField.getValue();
            if (!schedule.equals(set.backupRunWindow.getValue()))
                return true;

            long interval = scan.getInterval();
            // A missing stored scan interval is compared as 1.
            Long intervalConfig = set.scanInterval.getValue();
            if (interval != (intervalConfig != null ? intervalConfig : 1L))
                return true;

            String time = scan.getTime();
            // The stored scan time may be null here.
            if (!LangUtils.equals(set.scanTime.getValue(), time))
                return true;

        }

        // Compares the whole map, so additions, removals, reorders and field edits all count as
        // modifications.
        boolean equal = modifiedSets.equals(originalSets);
        return !equal;
    }

    @Override
    public void revert() {

        if (currentSetModel.hasSet()) {
            BackupSetConfig set = currentSetModel.getSet();
            scheduleField.update(true);
            Long intervalConfig = set.scanInterval.getValue();
            long interval = (intervalConfig != null ? intervalConfig : 1L);
            scan.set(set.getId(), interval, set.scanTime.getValue());
            setScanIntervalEnabled();
        }

        // clear local state so the sets are reloaded from the config model
        modifiedSets.clear();
        originalSets.clear();
        deletedSets.clear();

        handleModelUpdate(ConfigModel.getInstance());

        validate();
    }

    @Override
    public void reset() {

        setsList.removeAll();
        setIds.clear();

        deletedSets.clear();
        originalSets.clear();
        modifiedSets.clear();

        setMultipleSetsMode(false);
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {

        // Widget-only values are stored first so isModified sees schedule or scan edits.
        updateSetConfig();
        if (!isModified())
            return;

        ServiceConfig sc = event.createConfig();
        BackupSetsConfigMap saveSets = sc.serviceBackup.backup.backupSets;

        boolean setsLocked = saveSets.isLocked();
        // The save config may be locked; it is unlocked to replace all sets, then the original
        // lock state is put back.
        saveSets.setLocked(false); // make it so we can update (modify)
        saveSets.clear();

        // Sets are saved in the current list order, which carries any reordering by priority.
        List<BackupSetConfig> sets = modifiedSets.values();
        for (BackupSetConfig set : sets) {
            saveSets.add(set);
        }

        saveSets.setLocked(setsLocked);

    }

    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            // collapse the UI back to single-backup-set mode when appropriate
            boolean disableSets = modifiedSets.size() < 2;
            if (disableSets) {
                setMultipleSetsMode(false);
            }
        }
        super.setVisible(visible);
        if (visible) {
            layoutControls();
        }
    }

}
