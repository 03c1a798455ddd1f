/*
 * Builds the settings screen as a tab folder of five settings tabs above a shared save row, and
 * coordinates editing, saving and reverting across them. Edits in any tab arrive through the form,
 * control and modify listeners and end in updateSubmitForm, which enables Save only while some tab
 * reports a change. Saving validates every tab and lets each tab write its changes into one
 * SettingsSubmitEvent, built from the config model's getConfigClone result and clones of the
 * current user and computer. It then checks scan times and any security-key change before posting
 * the event to listeners. Replies come back through incrementResponses and showErrors, and a
 * ConfigModel update ends the loading state and resumes change tracking.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SettingsPanel extends TaskPanel implements FormEvent.Listener, ControlChangeListener, SettingsAccountTab.Event.Listener {
    private final AppModel appModel;
    private final TabFolder tabFolder;

    // Order must match the order in which the tabs are added
    public static enum Tabs {
        GENERAL, BACKUP, ACCOUNT, SECURITY, NETWORK
    }

    private final SettingsAccountTab accountTab;
    private final SettingsBackupTab backupTab;
    private final List<ISettingsTab> tabs = new ArrayList<ISettingsTab>();
    private final List<TabItem> tabItems = new ArrayList<TabItem>();
    private final SubmitForm submitForm;
    /**
     * Set once hide() has shown the unsaved-changes warning, so a second hide attempt while that
     * warning is still up discards the edits; every form change clears it again.
     */
    private boolean saveWarningShown;
    // If true, changes that occur will not be applied to the panel. Occurs
    // when ConfigModel is updated
    private boolean ignoreChanges;
    /**
     * Set after the user accepts the license transfer prompt and copied into the next
     * SettingsSubmitEvent; any later edit through updateSubmitForm and any revert clear it, so a
     * confirmation never carries over to different settings.
     */
    private boolean licenseChangeConfirmed;
    /**
     * Count of outstanding replies: incrementResponses raises it, showErrors lowers it and only
     * reports once it falls to zero or below; save() resets it to 0.
     */
    private int responses = 0;
    /**
     * Errors gathered across all replies to one save; cleared at the start of save().
     */
    private final Collection<CPErrors.Error> responseErrors = new ArrayList<CPErrors.Error>();
    private CPFormBuilder form;

    /**
     * Creates the panel
     * 
     * @param parent
     */
    public SettingsPanel(Composite parent) {
        super(parent, "Settings", "button_task_settings", false);
        AppTimer.begin(this.getClass().getSimpleName());
        this.appModel = AppModel.getInstance();
        // Registered here, before the panel itself is added as an observer further down; it only
        // raises ignoreChanges, while the panel's own handleModelUpdate clears the flag and
        // refreshes the save row.
        appModel.getConfigModel().addObserver(new ConfigChangeObserver());
        form = new CPFormBuilder(this);

        tabFolder = new TabFolder(this, SWT.TOP);
        // The white tab folder background is applied on Solaris and Linux only.
        if (SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux)) {
            tabFolder.setBackground(CPColor._CommonColor.WHITE);
        }
        submitForm = form.createSubmitRow("button.save");
        submitForm.setShowSuccess(false);
        submitForm.addListeners(this);

        // 1. Create tabs.
        // 2. Add to this.tabs in the same order they will appear (for saving).
        final SettingsGeneralTab basicTab = new SettingsGeneralTab(tabFolder, this);
        // Each tab needs a TabItem in the folder and an entry in tabs at the same position,
        // because Tabs ordinals index both lists.
        TabItem item = new TabItem(tabFolder, SWT.NONE);
        String name = getString(basicTab.getId());
        item.setText(name);
        item.setControl(basicTab);
        tabs.add(basicTab);
        tabItems.add(item);

        backupTab = new SettingsBackupTab(tabFolder, this, appModel);
        tabs.add(backupTab);

        item = new TabItem(tabFolder, SWT.NONE);
        tabItems.add(item);
        name = getString(backupTab.getId());
        item.setText(name);
        item.setControl(backupTab);

        accountTab = new SettingsAccountTab(tabFolder, this, appModel.getSocial().getMyUser(), appModel.getLicenseModel(), appModel.getConfigModel(), appModel.getSocial());
        accountTab.addListeners(this.getListener());
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString("Settings.Account");
        item.setText(name);
        item.setControl(accountTab);
        tabs.add(accountTab);
        tabItems.add(item);

        final SettingsSecurityTab securityTab = new SettingsSecurityTab(tabFolder, this, appModel);
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(securityTab.getId());
        item.setText(name);
        item.setControl(securityTab);
        tabs.add(securityTab);
        tabItems.add(item);

        final SettingsNetworkTab networkTab = new SettingsNetworkTab(tabFolder, this, appModel);
        item = new TabItem(tabFolder, SWT.NONE);
        name = getString(networkTab.getId());
        item.setText(name);
        item.setControl(networkTab);
        tabs.add(networkTab);
        tabItems.add(item);

        tabFolder.setSelection(0);

        // handleModelUpdate below ends the loading state and re-evaluates the save row on each
        // config change.
        appModel.getConfigModel().addObserver(this);
        layoutControls();
        form.addListeners(this);
        AppTimer.end(this.getClass().getSimpleName());
    }

    @Override
    public void layoutControls() {
        // The tab folder stretches from the top edge down to the save row, which is pinned to the
        // bottom, so any extra height goes to the tabs.
        form.layout().margin(16, 1, 15, 4).spacing(5);
        form.layout(tabFolder).leftEdge().topEdge().rightEdge().down(submitForm);
        form.layout(submitForm).leftEdge().rightEdge().bottomEdge();
        layout(true, true);
        System.out.println(submitForm.getSize().y);
    }

    /**
     * Suspends change tracking when the config model changes: while ignoreChanges is set,
     * updateSubmitForm and handleModify drop modify events instead of treating them as user edits.
     */
    public class ConfigChangeObserver implements IModelObserver {
        public void handleModelUpdate(ConfigModel model) {
            ignoreChanges = true;
        }
    }

    /**
     * Selects the specified tab.
     * 
     * @param tab
     */
    public void selectTab(Tabs tab) {
        // Relies on Tabs declaring its constants in the order the TabItems were added; for example
        // SECURITY has ordinal 3 and selects the fourth item.
        tabFolder.setSelection(tab.ordinal());
    }

    public ISettingsTab getTab(Tabs tab) {
        // Indexes tabs by ordinal, which works because tabs was filled in the same order as the
        // enum.
        return tabs.get(tab.ordinal());
    }

    /**
     * Reverts the panel back to what is in the config model
     */
    public void revert() {
        // Each tab reloads from the model; AppTimer brackets each call with a label such as
        // "SettingsPanel.SettingsGeneralTab revert".
        for (ISettingsTab tab : tabs) {
            AppTimer.begin(this.getClass().getSimpleName() + "." + tab.getClass().getSimpleName() + " revert");
            tab.revert();
            AppTimer.end(this.getClass().getSimpleName() + "." + tab.getClass().getSimpleName() + " revert");
        }
        // A confirmation given for the discarded edits must not apply to later ones.
        licenseChangeConfirmed = false;
    }

    public void reset() {
        for (final ISettingsTab tab : tabs) {
            tab.reset();
        }
    }

    private void handleFormChanged() {
        // Clears any earlier warning or error on the save row and the hide() warning marker, so
        // the next hide attempt warns again.
        submitForm.reset();
        saveWarningShown = false;

        final boolean modified = isModified();
        submitForm.setEnabled(modified);

        // The data-loss warning appears only while there are unsaved changes and at least one tab
        // reports that they would lose backup data.
        if (modified && isBackupDataLost()) {
            submitForm.showWarning("warning.dataLost");
        }
    }

    private boolean isBackupDataLost() {
        for (final ISettingsTab tab : tabs) {
            if (tab.isBackupDataLost()) {
                return true;
            }
        }
        return false;
    }

    public void handleModelUpdate(ConfigModel model) {
        // A save row still in loading state shows success; tracking then resumes and the save row
        // is re-evaluated against the reloaded tabs.
        if (submitForm.isLoading()) {
            submitForm.showSuccess();
        }
        ignoreChanges = false;
        updateSubmitForm();
        layout(true, true);
    }

    /**
     * Validates the data and sends it off to be saved
     */
    private void save() {
        // A fresh save starts with no outstanding replies and no collected errors, which
        // showErrors relies on.
        responses = 0;
        responseErrors.clear();

        // A set, so the same error reported by several tabs is collected only once.
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        for (ISettingsTab tab : tabs) {
            tab.validate(errors);
        }

        if (!errors.isEmpty()) {
            // With responses at 0, this call lowers it to -1 and shows the validation errors
            // immediately.
            showErrors(errors, null);
            return;
        }

        // Retrieve any data that needs to be saved to the model
        Event.SettingsSubmitEvent event = null;

        ServiceConfig sc = appModel.getConfigModel().getConfigClone();
        User user = (User) appModel.getSocial().getMyUser().getUserObject().clone();
        Computer computer = (Computer) appModel.getSocial().getMyComputer().getComputerObject().clone();
        event = new Event.SettingsSubmitEvent(this, sc, user, computer);
        event.setLicenseConfirmed(licenseChangeConfirmed);
        // Each tab writes only what it changed, calling createConfig, createUser or createComputer
        // on first use, so getConfig stays null if no tab touched the config.
        for (ISettingsTab tab : tabs) {
            tab.save(event);
        }
        // Runs only when some tab changed the config: the first backup set whose scan time fails
        // CPRule.isScanTimeWithinBackupSchedule for its run window and scan interval adds
        // INVALID_SCAN_TIME and stops the save.
        if (event.getConfig() != null) {
            final BackupSetsConfigMap sets = event.getConfig().serviceBackup.backup.backupSets;
            boolean foundBad = false;
            for (BackupSetConfig set : sets.values()) {
                RunWindow window = set.backupRunWindow.getValue();
                String scanTime = set.scanTime.getValue();
                if (!CPRule.isScanTimeWithinBackupSchedule(window, set.scanInterval.getValue(), scanTime)) {
                    errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_SCAN_TIME));
                    foundBad = true;
                    break;
                }
            }

            if (foundBad) {
                showErrors(errors, null);
                return;
            }
        }

        // A security key change needs explicit confirmation; declining reverts every tab, not just
        // the security one, and sends nothing.
        if (event.getSecurityKeyType() != null) {
            ConfirmSecurityKeyDialog dlg = new ConfirmSecurityKeyDialog(getShell(), event.getSecurityKeyType(), event.getPrivateKey());
            dlg.open();
            if (!dlg.isConfirmed()) {
                this.revert();
                // User didn't confirm their DataKey
                return;
            }
        }

        // The save row stays in loading state until handleModelUpdate shows success or showErrors
        // reports.
        submitForm.setLoading();
        // Send the message that will take the data and send up to the model
        // and then to the UI when it comes back.
        sendEvent(event);
    }

    /**
     * Every user edit path ends here: while ignoreChanges is set nothing happens; otherwise any
     * earlier license-transfer confirmation is dropped before the save row is re-evaluated.
     */
    private void updateSubmitForm() {
        if (ignoreChanges) {
            return;
        }
        licenseChangeConfirmed = false;

        handleFormChanged();
    }

    /**
     * Reached from showErrors when LICENSE_UNAVAILABLE is the only error. Accepting sets
     * licenseChangeConfirmed and runs save() again, so the new event carries the confirmation;
     * cancelling reverts only the account tab.
     */
    private void showTransferLicensePrompt(boolean userLicense, String name, long cpcArchiveSizeInBytes, int computerCount) {
        submitForm.reset();
        String cpcName = SocialNetworkModel.getInstance().getCpc().getDisplayName();
        MessageBox.ButtonId result = showTransferLicenseDialog(getShell(), userLicense, name, cpcName, cpcArchiveSizeInBytes, computerCount);
        if (result == MessageBox.ButtonId.OK) {
            licenseChangeConfirmed = true;
            save();
        } else {
            ISettingsTab tab = this.getTab(Tabs.ACCOUNT);
            tab.revert();
        }
        layout(true, true);
    }

    /**
     * Picks the wording from two inputs: a positive archive size switches to the data-loss title
     * and message and adds a confirm text, and userLicense picks the user or computer variant. For
     * example, size 0 with userLicense true gives the LicenseTransfer title and fromUser message
     * with no confirm text. Returns the button pressed, where OK means transfer.
     */
    public static MessageBox.ButtonId showTransferLicenseDialog(Shell shell, boolean userLicense, String name, String cpcName, long cpcArchiveSizeInBytes,
            int computerCount) {
        final String titleName;
        if (cpcArchiveSizeInBytes > 0) {
            titleName = "warning.message.title";
        } else {
            titleName = "Settings.Account.LicenseTransfer.title";
        }

        final String msgName;
        if (cpcArchiveSizeInBytes > 0) {
            if (userLicense) {
                msgName = "Settings.Account.LicenseTransfer.DataLoss.fromUser";
            } else {
                msgName = "Settings.Account.LicenseTransfer.DataLoss.fromComputer";
            }
        } else {
            if (userLicense) {
                msgName = "Settings.Account.LicenseTransfer.fromUser";
            } else {
                msgName = "Settings.Account.LicenseTransfer.fromComputer";
            }
        }
        final String archiveSize = CPFormatter.getFileSizeString(cpcArchiveSizeInBytes);
        final String title = CPText.getString(titleName);
        // Message arguments in order: application name, the name passed in, formatted archive
        // size, CPC display name and computer count.
        final String msg = CPText.getString(msgName, CPText.getAppName(), name, archiveSize, cpcName, computerCount);
        final CPMessageBox mb = new CPMessageBox(shell);
        mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setButtonName(MessageBox.ButtonId.OK, "button.transfer");
        if (cpcArchiveSizeInBytes > 0) {
            final String confirmName;
            if (userLicense) {
                confirmName = "Settings.Account.LicenseTransfer.DataLoss.fromUserConfirm";
            } else {
                confirmName = "Settings.Account.LicenseTransfer.DataLoss.fromComputerConfirm";
            }
            final String confirm = CPText.getString(confirmName, CPText.getAppName(), name);
            mb.setConfirm(confirm);
        }
        mb.open();
        return mb.getResult();
    }

    /**
     * Returns true if the panel has been modified.
     * 
     * @return
     */
    public boolean isModified() {
        // True as soon as any one tab reports a change.
        for (ISettingsTab tab : tabs) {
            if (tab.isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the panel is about to be hidden. Returns true if the panel
     * may be hidden, false otherwise.
     */
    @Override
    public boolean hide() {
        // Only authorized users with unsaved changes are held back. The first attempt shows the
        // save warning and refuses; a second attempt while that warning is still shown reverts the
        // edits and lets the panel hide.
        if (isModified() && LicenseModel.getInstance().isAuthorized()) {
            if (!(saveWarningShown && submitForm.isWarning())) {
                submitForm.showWarning("save.warning");
                saveWarningShown = true;
                return false;
            } else {
                revert();
            }
        }
        return true;
    }

    /**
     * When the panel is shown, "revert" to the latest data in the Model.
     */
    @Override
    public void onShow(IEvent event) {
        // Reverting on every show drops edits left over from before and loads the current model
        // data, and this happens before any requested tab is selected.
        layoutControls();
        revert();

        super.onShow(event);

        if (event instanceof ShowSettingsAction) {
            // User may want a specific tab.
            ShowSettingsAction action = (ShowSettingsAction) event;
            selectTab(action.getTab());
        }
        // tabs shares the folder's item order, so the selected index finds the matching
        // ISettingsTab.
        int index = tabFolder.getSelectionIndex();
        tabs.get(index).setVisible(true);
    }

    @Override
    public Class<? extends TaskEvent> getEventClass() {
        return Event.ShowPanelEvent.class;
    }

    /**
     * Minimum and maximum day and minute counts; MAX_DAYS is the largest int, so days have no
     * practical upper limit.
     */
    public static interface Validation {
        int MIN_DAYS = 1;
        int MAX_DAYS = Integer.MAX_VALUE;
        int MIN_MINUTES = 1;
        int MAX_MINUTES = 999;
    }

    public static interface Event {

        /**
         * Show this panel
         */
        public class ShowPanelEvent extends TaskEvent {

            private static final long serialVersionUID = -1750743718094612504L;

            public ShowPanelEvent() {
                super(null);
            }
        }

        /**
         * Submits the settings changes to the receiver
         */
        public class SettingsSubmitEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -2131269977101121032L;

            private ServiceConfig config = null;
            private User user = null;
            private Computer computer;
            private String license;
            private boolean confirmed;
            private String currentPasswordHash;
            private String newPassword;
            private SecurityKeyType securityKeyType;
            private String dataPassword;
            private String dataQuestion;
            private String dataAnswer;
            private DataKey privateKey;

            private final ServiceConfig clonedConfig;
            private final User clonedUser;
            private final Computer clonedComputer;

            /**
             * Private, so only SettingsPanel builds it; the asserts require all three base
             * objects.
             */
            private SettingsSubmitEvent(Object source, ServiceConfig config, User user, Computer computer) {
                super(source);
                assert config != null;
                assert user != null;
                assert computer != null;
                this.clonedConfig = config;
                this.clonedUser = user;
                this.clonedComputer = computer;
            }

            public ServiceConfig getConfig() {
                return config;
            }

            /**
             * Marks the config as changed on first use and returns it.
             * 
             * @return
             */
            public ServiceConfig createConfig() {
                // Repeated calls return the same object, so several tabs can edit one config.
                if (config == null) {
                    config = clonedConfig;
                }
                return config;
            }

            public void changePassword(String currentHash, String neww) {
                this.currentPasswordHash = currentHash;
                this.newPassword = neww;
            }

            public User getUser() {
                return user;
            }

            public User createUser() {
                if (user == null) {
                    user = clonedUser;
                }
                return user;
            }

            public Computer getComputer() {
                return computer;
            }

            public Computer createComputer() {
                if (computer == null) {
                    computer = clonedComputer;
                }
                return computer;
            }

            public void setLicense(String lic) {
                license = lic;
            }

            public String getLicenseKey() {
                return license;
            }

            public boolean isLicenseConfirmed() {
                return confirmed;
            }

            public void setLicenseConfirmed(boolean confirmed) {
                this.confirmed = confirmed;
            }

            public String getCurrentPasswordHash() {
                return currentPasswordHash;
            }

            public String getNewPassword() {
                return newPassword;
            }

            public SecurityKeyType getSecurityKeyType() {
                return securityKeyType;
            }

            /**
             * Clears the private-password fields first, then keeps only what the chosen type uses:
             * password, question and answer for PrivatePassword, or the key for CustomKey. Any
             * other type trips the assertion when assertions are enabled and clears the key.
             */
            public void setSecurityKeyType(SecurityKeyType type, String password, String question, String answer, DataKey privateKey) {
                assert type != null;
                this.securityKeyType = type;
                this.dataPassword = null;
                this.dataQuestion = null;
                this.dataAnswer = null;

                if (securityKeyType.equals(SecurityKeyType.PrivatePassword)) {
                    this.dataPassword = password;
                    this.dataQuestion = question;
                    this.dataAnswer = answer;
                } else if (securityKeyType.equals(SecurityKeyType.CustomKey)) {
                    this.privateKey = privateKey;
                } else {
                    assert false : "Shouldn't be able to downgrade to AccountPassword security.";
                    this.privateKey = null;
                }
            }

            public String getDataPassword() {
                return dataPassword;
            }

            public String getDataQuestion() {
                return dataQuestion;
            }

            public String getDataAnswer() {
                return dataAnswer;
            }

            public DataKey getPrivateKey() {
                return privateKey;
            }

        }

        public interface Listener {
            public void handleEvent(SettingsSubmitEvent event);
        }
    }

    @Override
    public void modifyText(ModifyEvent e) {
        updateSubmitForm();
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        updateSubmitForm();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // DateTime selections re-evaluate the save row directly, skipping the ignoreChanges check
        // and leaving licenseChangeConfirmed unchanged.
        if (e.widget instanceof DateTime) {
            handleFormChanged();
        } else {
            updateSubmitForm();
        }
    }

    /**
     * This method is called when anything in any of the settings tabs changes.
     * Note, if {@link #ignoreChanges} is set, this method does nothing.
     */
    @Override
    public void handleModify(TypedEvent e) {
        if (ignoreChanges) {
            return;
        }
        updateSubmitForm();
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Ignores submits while the save button is disabled, so nothing is sent without a change.
        if (submitForm.isSubmitEnabled()) {
            save();
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        updateSubmitForm();
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // Cancel discards all edits by reloading every tab from the model.
        revert();
    }

    public void addListener(IListener l) {
        // Listeners registered here receive the SettingsSubmitEvent that save() sends.
        addListener(l, Event.SettingsSubmitEvent.class);
    }

    public void incrementResponses() {
        responses++;
    }

    /**
     * Collects errors from one reply and acts only when no replies are outstanding. Example: after
     * two incrementResponses calls, the first showErrors leaves responses at 1 and returns; the
     * second brings it to 0 and reports everything gathered.
     */
    public void showErrors(Collection<CPErrors.Error> errors, AccountResponseMessage msg) {
        responseErrors.addAll(errors);
        responses--;
        if (responses > 0) {
            return;
        }

        // special case
        if (responseErrors.contains(new CPErrors.Error(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE))) {
            if (responseErrors.size() > 1) {
                // Make a note that we got this response, but don't pop up the dialog
                // until the other errors have been taken care of
                responseErrors.remove(new CPErrors.Error(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE));
            } else {
                // Only error (license unavailable)
                // Special case this one to avoid dual messages
                if (LangUtils.hasValue(msg.getName())) {
                    showTransferLicensePrompt(msg.isUserLicense(), msg.getLicenseKeyComputerName(), msg.getCpcArchiveSizeInBytes(), msg.getComputerCount());
                    return;
                }
                assert false;
                responseErrors.remove(new CPErrors.Error(CPErrors.LicenseActivation.LICENSE_UNAVAILABLE));
            }
        }

        // With nothing left to report, every tab reloads from the model.
        if (responseErrors.isEmpty()) {
            revert();
        }

        // Re-enables the save row according to the current changes before listing the errors.
        updateSubmitForm();
        submitForm.showErrors(responseErrors);
    }

    @Override
    public void handleEvent(SettingsAccountTab.Event.ChangePasswordEvent event) {
        // A change-password request from the account tab is handled by moving to the security tab.
        selectTab(Tabs.SECURITY);
    }

    public void selectBackupSet(long backupSetId) {
        // Delegates to the backup tab, which owns the backup set selection.
        backupTab.select(backupSetId);
    }

    public void setTabText(Tabs backup, String tabTitle) {
    }
}
