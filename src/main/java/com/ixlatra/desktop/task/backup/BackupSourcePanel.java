/*
 * Edits one backup source computer in an SWT panel: its display name and, for the user's own
 * computer, the disk space offered to it. The constructor builds the form and registers with the
 * user model, the config model and Services; a dispose listener removes these registrations again.
 * It then calls revert, which fills the fields from the models. Every form edit runs
 * handleFormChanged, which enables Save and warns when the offered space would shrink. Submit
 * calls save, which sends cloned computer and config objects to Services.saveDestination. The
 * reply reaches handleEvent and then showErrors. Offered space is stored in bytes and shown in
 * units of 10^9 bytes, with -1 meaning automatic.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.actions.ShowBackupAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.components.BackupSourceLocation;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupServerStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.event.IEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class BackupSourcePanel extends AppComposite implements FormEvent.Listener, IModelObserver {

    /**
     * Value attached to each radio button in spaceOfferedButtonGroup, so the current selection can
     * be read as AUTOMATIC or OTHER instead of by widget.
     */
    private static enum SpaceOfferedButton {
        AUTOMATIC, OTHER
    }

    private static final Logger log = LoggerFactory.getLogger(BackupSourcePanel.class);

    private final CPGridFormBuilder parentForm;
    private final GridFormBuilder form;
    private final GridFormBuilder allowedSpaceForm;
    private final ComputerModel source;
    private final UserModel user;
    private final SocialNetworkModel social;
    private final BackupServerStatsModel backupStats;
    private final ConfigModel config;
    private final DestinationParent destinationParent = new DestinationParent(this);
    private final Text name;
    private final boolean nameReadOnly;
    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<>();
    private final Text spaceOfferedText;
    private final BackupSourceLocation location;
    private final Label headerTitleLabel;
    private BackupSourceBackupPortlet backupPortlet;
    private final Link userLink;
    private final Label allowedSpaceAutomaticLabel;
    private final Label allowedSpaceSizeLabel;
    private final Button automaticButton;
    private final Button otherButton;
    private final Label locationLabel;
    private final SubmitForm submitForm;
    /**
     * Lets close() give way on the second attempt: it is set when close shows the unsaved-changes
     * warning and cleared on every form change, so a user who edits again is warned again.
     */
    private boolean saveWarningShown;

    public BackupSourcePanel(AppComposite parent, ComputerModel lSource) {
        super(parent, "BackupPanel.BackupSourcePanel", SWT.NONE);
        // The anonymous dispose listener needs the panel itself, because inside it `this` is the
        // listener.
        final BackupSourcePanel self = this;

        AppModel appModel = AppModel.getInstance();
        source = lSource;
        social = appModel.getSocial();
        // May be null; then no user row is built, no user observer is registered, and the dispose
        // listener skips removing one.
        user = social.getUsers().getUser(source.getUserId());
        backupStats = appModel.getBackupStats().getSourceBackupStats(source.getGuid());
        config = appModel.getConfigModel();
        parentForm = new CPGridFormBuilder(this);

        Color THEME_FONT_COLOR = SkinProperties.getInstance().getThemeFontColor();
        headerTitleLabel = parentForm.createLabel();
        headerTitleLabel.setFont(CPFont.TASK_TAB);
        headerTitleLabel.setForeground(THEME_FONT_COLOR);

        form = parentForm.createForm(2);
        form.addListeners(this);

        form.createLabel("nameLabel");
        // The name field is read-only when the source is not an available target; isModifiedName
        // still compares it, but it then always holds the model name.
        nameReadOnly = !lSource.isAvailableTarget();
        if (nameReadOnly) {
            name = form.createTextInputReadOnly();
        } else {
            name = form.createTextInput();
        }
        // The owner row appears only for another user's computer, and userLink stays null
        // otherwise, which handleModelUpdate(UserModel) checks before using it.
        if (user == null || user.isSelf()) {
            userLink = null;
        } else {
            form.createLabel("userEmailLabel");
            userLink = form.createLink();
            // Clicking opens the owner's friends view only in consumer mode; otherwise
            // handleModelUpdate sets plain text without link markup.
            if (AppModel.getInstance().isConsumer()) {
                userLink.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        ActionManager.run(new ShowFriendsAction(source.getUserId()));
                    }
                });
            }
        }

        // The allowed-space controls exist only for the user's own computer; otherwise every
        // related field is null, getOfferedBytes returns -1 and revert skips the space section.
        if (source.isOwn()) {
            // Allowed Space
            form.createLabel("allowedSpace");

            allowedSpaceForm = form.createForm(5);
            allowedSpaceForm.addListeners(this);
            automaticButton = allowedSpaceForm.createRadioButton();
            spaceOfferedButtonGroup.add(automaticButton, SpaceOfferedButton.AUTOMATIC);
            allowedSpaceAutomaticLabel = allowedSpaceForm.createLabel("allowedSpaceAutomatic");

            otherButton = allowedSpaceForm.createRadioButton();
            spaceOfferedButtonGroup.add(otherButton, SpaceOfferedButton.OTHER);
            // The listener reads spaceOfferedText when a button is clicked, not when it is added,
            // so assigning the field a few lines later is fine. Choosing OTHER enables the box,
            // selects its text and focuses it; choosing AUTOMATIC disables it.
            spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    spaceOfferedText.setEnabled(spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER);
                    if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER) {
                        spaceOfferedText.selectAll();
                        spaceOfferedText.setFocus();
                    }
                }
            });

            spaceOfferedText = allowedSpaceForm.createTextInput();
            // Filter limits the gigabyte box to numbers from 1 to Integer.MAX_VALUE.
            new TextFilter(spaceOfferedText).setMinNum(1).setMaxNum(Integer.MAX_VALUE);

            allowedSpaceSizeLabel = allowedSpaceForm.createLabel("allowedSpaceSize");
        } else {
            allowedSpaceForm = null;
            automaticButton = null;
            spaceOfferedText = null;
            otherButton = null;
            allowedSpaceSizeLabel = null;
            allowedSpaceAutomaticLabel = null;
        }

        // Location
        locationLabel = form.createLabel("locationLabel");
        location = new BackupSourceLocation(form.getComposite());
        // The location widget receives both the source's guid and this machine's guid.
        location.setBackupComputers(source.getGuid(), social.getMyComputer().getGuid());

        // Skip
        parentForm.skip();

        // Backup
        backupPortlet = new BackupSourceBackupPortlet(parentForm.getComposite(), destinationParent, source);

        // Section Break
        Label lbl = parentForm.createLabel();
        // Empty label used as a spacer between the backup portlet and the submit row.
        parentForm.layout(lbl).fill(false, true);

        // Submit
        submitForm = parentForm.createSubmitRow("button.save", SubmitForm.CancelMode.CANCEL);
        // Save stays disabled until handleFormChanged finds a modification.
        submitForm.setEnabled(false);
        submitForm.addListeners(this);

        if (user != null) {
            user.addObserver(this);
        }
        config.addObserver(this);
        // Matched by removeListener in the dispose handler, so a disposed panel does not keep
        // getting service events.
        Services.getInstance().addListener(getListener(), IEvent.class);

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                if (user != null) {
                    user.removeObserver(self);
                }
                config.removeObserver(self);
                Services.getInstance().removeListener(getListener());
            }
        });

        // revert fills the fields before any display. The user update after it is harmless when
        // user is null, because userLink is then null too.
        revert();
        handleModelUpdate(user);
    }

    /**
     * Asks the backup service to compact the stored data for this source/target pair. For example,
     * source 11 and target 22 give the command "backup.maint false 11 22". If no stats have
     * arrived yet, it only logs a warning.
     */
    protected void clickCompactButton() {
        if (source == null) {
            return;
        }
        BackupStats stats = backupStats.getStats();
        if (stats != null) {
            long sourceGuid = stats.getSourceId();
            long targetGuid = stats.getTargetId();
            log.info("BackupSource: User clicked 'Compact' for sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
            String cmd = String.format("%s %b %d %d", "backup.maint", false, sourceGuid, targetGuid);
            ActionManager.run(new CommandAction(cmd));
        } else {
            log.warn("BackupSource: NULL BackupStats when clicking 'Compact' for guid=" + source.getGuid());
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is redone only when the panel is shown.
        if (visible) {
            layoutControls();
        }
    }

    @Override
    public void layoutControls() {
        parentForm.layout().margin(0, 0, 15, 0);
        form.layout().margin(0, 0, 0, 0).spacing(6);
        parentForm.layout(form).fill(true, false);
        if (allowedSpaceForm != null) {
            allowedSpaceForm.layout().margin(0, 0);
        }
        parentForm.layout(backupPortlet).fill(true, false);
        form.layout(name).size(200, SWT.DEFAULT);
        form.layout(spaceOfferedText).size(45, SWT.DEFAULT);
        form.layout(otherButton).indentX(10);
        form.layout(location).fill(true, false);

        // Location
        location.layout(true, true);

        layoutView(true);
    }

    /**
     * Lays out this panel and, if requested, its parent.
     * 
     * @param panel whether the parent is laid out as well
     */
    public void layoutView(boolean panel) {
        super.layout(true, true);
        if (panel) {
            getParent().layout(true, true);
        }
    }

    public boolean close() {
        // Returns false and shows the warning on the first close with unsaved edits. A second
        // close while that warning is still showing returns true and discards the edits.
        if (isModified() && !(saveWarningShown && submitForm.isWarning())) {
            submitForm.showWarning("save.warning");
            saveWarningShown = true;
            return false;
        }
        return true;
    }

    private boolean isModified() {
        boolean nameChanged = isModifiedName();
        boolean offeredBytesChanged = isModifiedOfferedBytes();

        // Both checks run; either change is enough to count as modified.
        return (offeredBytesChanged | nameChanged);
    }

    private boolean isModifiedName() {
        return !source.getDisplayName().equals(name.getText());
    }

    private boolean isModifiedOfferedBytes() {
        // The computer must have an entry in computerConfigs, or conf is null and the next line
        // throws. An unset capacity is mapped to -1, the same value getOfferedBytes returns for
        // automatic, so an untouched automatic setting does not count as a change.
        ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
        long allocatedCapacity = (conf.allocatedCapacity.getValue() != null ? conf.allocatedCapacity.getValue() : -1);
        return allocatedCapacity != getOfferedBytes();
    }

    /**
     * Reports whether the new offer is smaller than the stored allocation. Null or -1 (automatic)
     * on either side counts as unlimited. Example: stored 50e9 and box "20" give 50e9 > 20e9, so
     * true. Switching to automatic gives MAX, so never a shrink.
     */
    public boolean isBackupDataLost() {
        ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
        Long allocatedValue = conf.allocatedCapacity.getValue();
        long allocatedCapacity = (allocatedValue == null || allocatedValue == -1) ? Long.MAX_VALUE : allocatedValue;
        long changedCapacity = (getOfferedBytes() == -1) ? Long.MAX_VALUE : getOfferedBytes();

        boolean offeredBytesShrink = allocatedCapacity > changedCapacity;

        return offeredBytesShrink;
    }

    /**
     * Recomputes Save's enabled state on every edit. The data-loss warning replaces the normal
     * state while the offer shrinks, and reset clears it once it no longer does.
     */
    private void handleFormChanged() {
        submitForm.setEnabled(isModified());
        saveWarningShown = false;

        if (isBackupDataLost()) {
            submitForm.showWarning("warning.dataLost");
        } else {
            submitForm.reset();
        }
    }

    /**
     * With nothing changed it just returns to the backup view. Only a blank name is checked
     * locally; other validation comes back in the service response.
     */
    public void save() {
        if (!isModified()) {
            // Nothing to save
            ActionManager.run(new ShowBackupAction());
            return;
        }
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

        if (!LangUtils.hasValue(name.getText())) {
            errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
        }

        if (errors.size() > 0) {
            showErrors(errors);
            return;
        }

        // Only changed parts are sent: the computer or config stays null when unchanged. Clones
        // are edited so the models keep their old values until the save succeeds.
        Computer computer = null;
        boolean nameChanged = isModifiedName();
        if (nameChanged) {
            computer = (Computer) source.getComputerObject().clone();
            computer.setName(name.getText());
        }

        ComputerConfig computerConfig = null;
        boolean allocatedChanged = isModifiedOfferedBytes();
        if (allocatedChanged) {
            computerConfig = (ComputerConfig) config.getConfig().socialNetwork.computerConfigs.get(source.getGuid()).clone();
            computerConfig.allocatedCapacity.setValue(getOfferedBytes());
        }
        submitForm.setLoading();
        // The panel is passed as context so handleEvent can recognise its own response.
        Services.getInstance().saveDestination(source.getGuid(), computer, computerConfig, this);
    }

    public void handleEvent(SaveDestinationResponseMessage msg) {
        Object requestor = msg.getContext();
        // Responses to saves started by other requestors are ignored.
        if (requestor == this) {
            showErrors(msg.getErrors());
        }
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        // An empty error collection means the save succeeded.
        if (errors.isEmpty()) {
            // success
            ActionManager.run(new ShowBackupAction());
        } else {
            // revert runs first because it ends in handleFormChanged, which resets the submit row;
            // showing the errors afterwards keeps them visible.
            revert();
            submitForm.showErrors(errors);
        }
    }

    public void revert() {
        String sourceName = source.getDisplayName();
        String title = getString("title", sourceName);
        SWTUtil.setText(headerTitleLabel, title);

        SWTUtil.setText(name, sourceName);

        if (spaceOfferedText != null) {
            ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs.get(source.getGuid());
            long allocatedCapacity = (conf.allocatedCapacity.getValue() != null ? conf.allocatedCapacity.getValue() : -1);
            // Integer division truncates to whole gigabytes: 2.5e9 bytes shows as 2, and anything
            // under 1e9, including -1, gives 0 and selects AUTOMATIC with an empty box.
            long allowedGigaBytes = (allocatedCapacity / 1000000000);

            if (allowedGigaBytes > 0) {
                spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
                SWTUtil.setText(spaceOfferedText, "" + allowedGigaBytes);
            } else {
                spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
                SWTUtil.setText(spaceOfferedText, "");
            }
            spaceOfferedText.setEnabled(allowedGigaBytes > 0);
        }

        // Refreshes the location path and recomputes the Save and warning state for the reverted
        // values.
        handleModelUpdate(config);
        handleFormChanged();
    }

    /**
     * Returns -1 when there is no space section, when AUTOMATIC is chosen, or when the box is
     * blank or unparsable. Otherwise the value is in bytes: "3" becomes 3,000,000,000. The largest
     * allowed input, Integer.MAX_VALUE, gives about 2.1e18, which still fits in a long.
     */
    private long getOfferedBytes() {
        if (spaceOfferedText == null) {
            return -1;
        }
        if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
            return -1;
        }
        long offeredBytes = -1;
        String offerGigaBytesValue = spaceOfferedText.getText();
        if (LangUtils.hasValue(offerGigaBytesValue)) {
            try {
                offeredBytes = Long.parseLong(offerGigaBytesValue) * 1000000000;
            } catch (NumberFormatException e) {
                log.warn(e.getMessage(), e);
            }
        }
        return offeredBytes;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Ignores submit while Save is disabled, such as before any change.
        if (!submitForm.isSubmitEnabled()) {
            return;
        }
        save();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        handleFormChanged();
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // Cancel leaves without the unsaved-changes check that close() does.
        ActionManager.run(new ShowBackupAction());
    }

    /**
     * Points the location widget at the source's folder under the manifest path, for example
     * "/data/m" and guid 42 give the absolute form of "/data/m/42"; without a manifest path it is
     * cleared.
     */
    public void handleModelUpdate(ConfigModel model) {
        String manifestPath = config.getManifestPath(source);
        if (LangUtils.hasValue(manifestPath)) {
            String file = new File(manifestPath + "/" + source.getGuid()).getAbsolutePath();
            location.setFile(file);
        } else {
            location.setFile(null);
        }
        layoutView(true);
    }

    public void handleModelUpdate(UserModel model) {
        if (userLink != null) {
            // Link markup is added only in consumer mode, the only mode where a click handler was
            // attached.
            String text = AppModel.getInstance().isConsumer() ? "<a>" + model.getDisplayName() + "</a>" : model.getDisplayName();
            SWTUtil.setText(userLink, text);

            layout(true, true);
        }
    }

}
