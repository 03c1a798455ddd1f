/*
 * Builds the security settings tab. It holds a checkbox tied to the auto-login config item, a
 * panel for changing the account password, and radio buttons that choose how backup data is keyed
 * (account password, private data password or custom key), each choice with its own sub-form. The
 * observed config, license, system and user models push their state into the controls through the
 * handleModelUpdate overloads, and revert replays all four. The settings panel calls isModified,
 * validate and save; validate and save return early unless isModified is true, and save turns the
 * edited controls into password-change, config and key-type requests on the submit event. Values
 * from the private-password setup dialog wait in fields until save sends them or a system update
 * clears them.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowResetArchivePasswordDialogAction;
import com.ixlatra.desktop.components.SecurityKeyForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.config.ConfigItem;
import com.renrilin.crypto.ClientStringHasher;
import com.renrilin.crypto.StringHasher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.text.MessageFormat;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SettingsSecurityTab extends AppComposite implements ISettingsTab {
    private static final Logger log = LoggerFactory.getLogger(SettingsSecurityTab.class);

    // MODEL
    private final ConfigModel serviceConfig;

    private final LicenseModel licenseModel;

    private final SystemModel system;

    /**
     * The current user, taken from the user list rather than from the app model; its SSO and
     * locked-key flags decide whether the password panel shows and which radio buttons are
     * enabled.
     */
    private final UserModel user;

    // VIEW
    private final CPGridFormBuilder form;
    private final CPMigFormBuilder passwordForm;
    private final Label currentPasswordLabel;
    private final Text currentPassword;
    private final Label newPasswordLabel;
    private final PasswordPrompt newPassword;
    /**
     * Checked means a password is required, so the checkbox always shows the inverse of the
     * autoLogin config value.
     */
    private final Button loginRequirePassword;

    // KEY TYPE
    private final CPGridFormBuilder securityKeyTypeForm;
    /**
     * Pairs each of the three radio buttons with its SecurityKeyType, so the selection can be set
     * and read by type instead of by widget.
     */
    private final ButtonGroup<Button, SecurityKeyType> securityKeyType = new ButtonGroup<Button, SecurityKeyType>();
    /**
     * The next three fields are filled only when the setup dialog returns a non-empty password.
     * They are cleared by handleModelUpdate(SystemModel), and by save when a type other than
     * PrivatePassword is chosen.
     */
    private String privateDataPasswordPassword;
    private String privateDataPasswordQuestion;
    private String privateDataPasswordAnswer;
    private final Button accountPasswordButton;
    private final Button privateDataPasswordButton;
    private final Button customKeyButton;

    // CUSTOM KEY
    private final SecurityKeyForm customKeyForm;

    // PRIVATE KEY PASSWORD
    private final Button changeArchivePasswordButton;
    private final Button changeArchiveQuestionButton;
    private final Link resetArchivePasswordLink;
    /**
     * Assigned near the end of the constructor, after listeners that use it are registered; those
     * listeners read it only when clicked, by which time it is set.
     */
    private GridFormBuilder archivePasswordForm;

    /**
     * The parent must also implement FormEvent.Listener, because every form and sub-form reports
     * its edits to it; the cast below throws ClassCastException otherwise.
     */
    public SettingsSecurityTab(Composite tabFolder, AppComposite parent, AppModel appModel) {
        super(tabFolder, "Settings.Security", SWT.NONE);
        AppTimer.begin(getClass().getSimpleName());

        // Lets the anonymous adapters reach this tab's fields, since inside them this refers to
        // the adapter.
        SettingsSecurityTab self = this;
        serviceConfig = appModel.getConfigModel();
        serviceConfig.addObserver(this);
        licenseModel = appModel.getLicenseModel();
        licenseModel.addObserver(this);
        system = appModel.getSystem();
        system.addObserver(this);
        user = UserListModel.getInstance().getMyUser();
        user.addObserver(this);

        // Shared by every form builder here and by the private-password listener, which fires a
        // ModifyEvent on it directly.
        FormEvent.Listener l = (FormEvent.Listener) parent;

        this.form = new CPGridFormBuilder(this);
        this.form.addListeners(l);
        // Two columns: the checkbox on the left and its label, which fills the row, on the right.
        this.form.layout().columns(2).margin(15, CPLayout.MARGIN_TOP_TABS, 15, -1).spacing(5, 5);

        this.loginRequirePassword = this.form.createCheckbox();
        // Only a start value; handleModelUpdate(ConfigModel) later sets it from the autoLogin
        // config.
        this.loginRequirePassword.setSelection(true);
        String appName = CPText.getAppName();
        Label lbl = this.form.createLabel("loginRequirePassword", appName); //$NON-NLS-1$
        this.form.layout(lbl).fill(true, false);

        // ACCOUNT PASSWORD
        StyleableGroup group = this.form.createStyleableGroup("password"); //$NON-NLS-1$
        group.setFillColor(CPColor._CommonColor.WHITE);
        this.passwordForm = new CPMigFormBuilder(group);
        this.passwordForm.addListeners(l);
        this.form.layout(group).fill(true, false).span(2);
        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);
        group.setTitle(group.getString("title")); //$NON-NLS-1$

        this.currentPasswordLabel = this.passwordForm.createLabel("currentPassword"); //$NON-NLS-1$
        this.currentPassword = this.passwordForm.createPasswordInput();
        new TextFilter(this.currentPassword).setMaxChars(128);
        this.newPasswordLabel = this.passwordForm.createLabel("newPassword"); //$NON-NLS-1$
        this.newPassword = this.passwordForm.createPasswordPrompt();
        this.newPassword.setMaxChars(128);
        this.newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        this.newPassword.clear();

        // SECURITY KEY TYPE
        StyleableGroup group1 = this.form.createStyleableGroup("SecurityKeyType"); //$NON-NLS-1$
        group1.setFillColor(CPColor._CommonColor.WHITE);
        this.securityKeyTypeForm = new CPGridFormBuilder(group1);
        this.securityKeyTypeForm.addListeners(l);
        this.securityKeyTypeForm.layout().columns(2).margin(CPLayout.Portlet.MARGINS);
        this.form.layout(group1).fill(true, false).span(2);
        group1.setTitleFont(CPFont.PORTLET_TITLE);
        group1.setTitleColor(CPColor.PORTLET_TITLE);
        group1.setBorderColor(CPColor.PORTLET_BORDER);
        group1.setBorderWidth(1);
        group1.setTitle(group1.getString("title")); //$NON-NLS-1$

        this.accountPasswordButton = this.securityKeyTypeForm.createRadioButton();
        this.accountPasswordButton.setText(CPText.getString("Settings.Security.SecurityKeyType.accountPassword")); //$NON-NLS-1$
        this.securityKeyTypeForm.layout(this.accountPasswordButton).fill(true, false);
        this.securityKeyType.add(this.accountPasswordButton, SecurityKeyType.AccountPassword);
        this.accountPasswordButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Account password needs no extra input, so both sub-forms are hidden;
                // layout(true, true) re-lays out all descendants so the hidden forms give up their
                // space.
                self.securityKeyTypeForm.layout(self.customKeyForm).include(false);
                self.securityKeyTypeForm.layout(self.archivePasswordForm).include(false);
                self.layout(true, true);
            }
        });

        Button helpButton = this.securityKeyTypeForm.createButton("helpButton"); //$NON-NLS-1$
        // Spans two rows in the right column, beside the account and private-password buttons.
        this.securityKeyTypeForm.layout(helpButton).span(1, 2).align(SWT.RIGHT, SWT.TOP);
        helpButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean secure = false;
                ActionManager.run(new LaunchBrowserAction("url.helpArchiveEncryptionKey", false, secure)); //$NON-NLS-1$
            }
        });
        // Shown only when a browser is available and the model reports a consumer setup.
        this.securityKeyTypeForm.layout(helpButton).visible(appModel.isBrowserAvailable() && appModel.isConsumer());

        this.privateDataPasswordButton = this.securityKeyTypeForm.createRadioButton();
        this.privateDataPasswordButton.setText(CPText.getString("Settings.Security.SecurityKeyType.privateDataPassword")); //$NON-NLS-1$
        this.securityKeyTypeForm.layout(this.privateDataPasswordButton).fill(true, false);
        this.securityKeyType.add(this.privateDataPasswordButton, SecurityKeyType.PrivatePassword);
        this.privateDataPasswordButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Visibility follows the stored system type, not the button just clicked: the
                // archive-password form appears only if the system already uses a private
                // password, and its reset link only if a question and answer exist.
                boolean privatePassword = system.getSecurityKeyType().equals(SecurityKeyType.PrivatePassword);
                boolean secureDataKeyQAExists = system.getSecureDataKeyQA() != null;
                boolean custom = customKeyButton.getSelection();
                securityKeyTypeForm.layout(customKeyForm).include(custom);
                securityKeyTypeForm.layout(archivePasswordForm).include(privatePassword);
                archivePasswordForm.layout(resetArchivePasswordLink).include(secureDataKeyQAExists);
                // Switching to private password from another stored type needs a new password,
                // question and answer. A non-empty result is kept and a ModifyEvent tells the
                // panel something changed. On cancel or an empty result, handleModelUpdate(system)
                // re-selects the stored type's button and clears the pending values.
                if (privateDataPasswordButton.getSelection() && !privatePassword) {
                    // make them set a password
                    SettingsSecuritySetupDataPasswordDialog messageBox = new SettingsSecuritySetupDataPasswordDialog(getShell());
                    messageBox.open();
                    String result = messageBox.getResultPassword();
                    if (LangUtils.hasValue(result)) {
                        privateDataPasswordPassword = result;
                        privateDataPasswordQuestion = messageBox.getResultQuestion();
                        privateDataPasswordAnswer = messageBox.getResultAnswer();
                        // The event source here is the adapter, not the tab.
                        FormEvent.ModifyEvent evt = new FormEvent.ModifyEvent(this);
                        l.handleEvent(evt);
                    } else {
                        handleModelUpdate(system);
                    }
                }
                layout(true, true);
            }
        });

        this.customKeyButton = this.securityKeyTypeForm.createRadioButton();
        this.customKeyButton.setText(CPText.getString("Settings.Security.SecurityKeyType.customKey")); //$NON-NLS-1$
        this.securityKeyTypeForm.layout(this.customKeyButton).fill(true, false);
        this.securityKeyType.add(this.customKeyButton, SecurityKeyType.CustomKey);
        // Leaves the right cell of this row empty, because the help button's two-row span covers
        // only the first two rows.
        this.securityKeyTypeForm.skip();

        // CUSTOM KEY
        this.customKeyForm = new SecurityKeyForm(group1, true);
        this.customKeyForm.setBackground(CPColor._CommonColor.WHITE);
        this.customKeyForm.addFormListener(l);
        // Indented 20 pixels under its radio button and hidden until custom key is selected or
        // stored.
        this.securityKeyTypeForm.layout(this.customKeyForm).include(false).span(2).fill(true, false).indent(20, 0);
        this.customKeyButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean custom = customKeyButton.getSelection();
                securityKeyTypeForm.layout(customKeyForm).include(custom);
                // The archive-password form never shows alongside a custom key.
                securityKeyTypeForm.layout(archivePasswordForm).include(false);
                layout(true, true);
            }
        });

        // PRIVATE KEY PASSWORD
        this.archivePasswordForm = this.securityKeyTypeForm.createForm(2);
        this.archivePasswordForm.layout().spacing(2);

        this.changeArchivePasswordButton = this.archivePasswordForm.createButton("Settings.Security.SecurityKeyType.changeDataPassword"); //$NON-NLS-1$
        this.archivePasswordForm.layout(this.changeArchivePasswordButton).align(SWT.LEFT, -1);
        this.changeArchivePasswordButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsSecurityChangeArchivePasswordDialog dlg = new SettingsSecurityChangeArchivePasswordDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });

        String forgotText = CPText.getString("Settings.Security.SecurityKeyType.forgotDataPassword"); //$NON-NLS-1$
        // Wraps the translated text in an anchor so the whole phrase is clickable in the Link
        // widget.
        String linkText = MessageFormat.format("!<a>{0}</a>", forgotText);
        this.resetArchivePasswordLink = this.archivePasswordForm.createLink(linkText);
        this.archivePasswordForm.layout(this.resetArchivePasswordLink).align(SWT.LEFT, SWT.CENTER);
        this.resetArchivePasswordLink.setBackground(CPColor._CommonColor.WHITE);
        this.resetArchivePasswordLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.runSynch(new ShowResetArchivePasswordDialogAction());
            }
        });

        this.changeArchiveQuestionButton = this.archivePasswordForm.createButton("Settings.Security.SecurityKeyType.changeArchiveQuestion"); //$NON-NLS-1$
        this.archivePasswordForm.layout(this.changeArchiveQuestionButton).span(2).align(SWT.LEFT, -1);
        this.changeArchiveQuestionButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsSecurityChangeArchiveQuestionDialog dlg = new SettingsSecurityChangeArchiveQuestionDialog(MainWindow.getInstance().getShell());
                dlg.open();
            }
        });

        AppTimer.end(getClass().getSimpleName());
    }

    /**
     * Layout constraints are re-applied each time the tab is shown, then the whole subtree is laid
     * out again.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            this.layoutControls();
            this.layout(true, true);
        }
    }

    @Override
    public void layoutControls() {
        // Installs a fresh CPMigLayout on each call, with two columns per row (wrap(2)); labels
        // get a 75-pixel minimum and the new-password prompt a 200-pixel minimum, growing with the
        // width.
        this.form.layout(this.securityKeyTypeForm).indent(0, 15);
        this.securityKeyTypeForm.layout(this.customKeyForm).fill(true, false);

        this.form.layout(this.passwordForm).indent(0, 15);
        this.passwordForm.layout().set(new CPMigLayout()).rows("").margin(CPLayout.Portlet.MARGINS).wrap(2).fill(true, false);
        this.passwordForm.layout(this.currentPasswordLabel).size("75px:pref", null);
        // Clears earlier constraints on the current-password field first, so repeated calls do not
        // stack growx and the 100-pixel margin.
        this.passwordForm.layout(this.currentPassword).clear().growx().margin(null, "100px", null, null);
        // Aligned to the top of its row rather than centred against the new-password prompt.
        this.passwordForm.layout(this.newPasswordLabel).size("75px:pref", null).align(null, "top");
        this.passwordForm.layout(this.newPassword).size("200px:pref", null).growx();
    }

    /**
     * Nothing to do; restoring controls is handled by revert and the model observers.
     */
    @Override
    public void reset() {
    }

    /**
     * Empties both password inputs, then replays every model update so each control again matches
     * the stored state.
     */
    @Override
    public void revert() {
        SWTUtil.setText(this.currentPassword, ""); //$NON-NLS-1$
        this.newPassword.clear();
        // controls are connected to models with observer
        this.handleModelUpdate(serviceConfig);
        this.handleModelUpdate(licenseModel);
        this.handleModelUpdate(system);
        this.handleModelUpdate(user);
    }

    //**************************************************************************
    // State
    //**************************************************************************

    public void handleModelUpdate(LicenseModel model) {
        // The account password panel is hidden for LDAP licenses and for users with SSO enabled.
        this.form.layout(this.passwordForm).include(!model.isLdap() && !this.user.isSsoAuthEnabled());
        this.layout(true, true);
    }

    /**
     * Selects the stored type's button, empties the custom key form and hides both sub-forms, then
     * shows only the one that fits. Private password shows the archive-password form, with the
     * reset link only if a question and answer exist; custom key loads the stored key into the
     * form and shows it. Pending dialog values are dropped, so an unsaved private-password setup
     * is lost when the system changes or on revert.
     */
    public void handleModelUpdate(SystemModel model) {
        SecurityKeyType type = model.getSecurityKeyType();
        boolean custom = type.equals(SecurityKeyType.CustomKey);

        // main panel
        this.securityKeyType.setSelection(type);
        this.securityKeyTypeForm.layout(this.customKeyForm).include(custom);
        this.customKeyForm.setSecurityKey(null);

        this.securityKeyTypeForm.layout(this.customKeyForm).include(false);
        this.securityKeyTypeForm.layout(this.archivePasswordForm).include(false);

        if (type.equals(SecurityKeyType.PrivatePassword)) {
            boolean secureDataKeyQAExists = system.getSecureDataKeyQA() != null;
            this.securityKeyTypeForm.layout(this.archivePasswordForm).include(true);
            this.archivePasswordForm.layout(this.resetArchivePasswordLink).include(secureDataKeyQAExists);
        } else if (custom) {
            this.customKeyForm.setSecurityKey(model.getCustomDataKey());
            this.securityKeyTypeForm.layout(this.customKeyForm).include(true);
        }

        // Button enabling depends on the newly stored type, so it is recomputed here.
        this.lockRadioButtons();

        this.privateDataPasswordPassword = null;
        this.privateDataPasswordQuestion = null;
        this.privateDataPasswordAnswer = null;

        this.layout(true, true);
    }

    /**
     * This tab never reports that saving would lose backup data.
     */
    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    /**
     * The password is checked only when a current password is typed. It is hashed with C42 and the
     * license salt and matched against the stored hash; a mismatch gives INCORRECT_LOGIN_PASSWORD,
     * and only a match goes on to test the new password against the authorize rules. At most one
     * password error is added.
     */
    @Override
    public void validate(Set<CPErrors.Error> errors) {
        if (!this.isModified()) {
            return;
        }

        String currentPasswd = this.currentPassword.getText().trim();
        byte[] salt = this.licenseModel.getAuthorizeRules().getSalt();
        if (LangUtils.hasValue(currentPasswd)) {
            String newPasswd = this.newPassword.getPassword();
            String passwordHashv1 = StringHasher.C42.hash(currentPasswd, salt);
            if (!ClientStringHasher.checkPassword(passwordHashv1, LicenseModel.getInstance().getPasswordHash())) {
                errors.add(new CPErrors.Error(CPErrors.Login.INCORRECT_LOGIN_PASSWORD));
            } else if (!CPValidation.isValidPassword(newPasswd, LicenseModel.getInstance().getAuthorizeRules())) {
                errors.add(new CPErrors.Error(CPErrors.Login.INVALID_PASSWORD));
            }
        }

        SecurityKeyType type = this.securityKeyType.getSelection();
        if (type.equals(SecurityKeyType.CustomKey)) {
            DataKey key = this.customKeyForm.getSecurityKey();
            // An unreadable or empty custom key form yields no key, and saving with the custom
            // type is refused.
            if (key == null) {
                errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.SECURITY_INVALID_CUSTOM_KEY));
            }
        }
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (!this.isModified()) {
            return;
        }

        // Hashing here mirrors validate: the same C42 hasher and license salt. The change request
        // gets the hash of the current password and the new password as typed.
        String currentPasswd = this.currentPassword.getText().trim();
        if (LangUtils.hasValue(currentPasswd)) {
            String newPasswd = this.newPassword.getPassword();
            // making local modifications/hashing of the password
            byte[] salt = LicenseModel.getInstance().getAuthorizeRules().getSalt();
            String currentHash = StringHasher.C42.hash(currentPasswd, salt);
            event.changePassword(currentHash, newPasswd);
        }

        ServiceConfig sc = event.createConfig();
        // autoLogin is written only while the checkbox is enabled, meaning the config item is not
        // locked; checked becomes autoLogin false.
        if (this.loginRequirePassword.isEnabled()) {
            if (this.loginRequirePassword.getSelection()) {
                sc.serviceUI.autoLogin.setValue(false);
            } else {
                sc.serviceUI.autoLogin.setValue(true);
            }
        }

        SecurityKeyType type = this.securityKeyType.getSelection();
        boolean custom = type.equals(SecurityKeyType.CustomKey);
        // True only for the custom type when the form's key differs from the stored one;
        // LangUtils.equals compares the two keys.
        boolean customKeyModified = custom && !LangUtils.equals(this.system.getCustomDataKey(), this.customKeyForm.getSecurityKey());
        // On a type change, the password, question and answer are sent only when the new type is
        // PrivatePassword, and the key only for custom. For example, a custom-to-account switch
        // sends AccountPassword with four nulls; an unchanged private-password type sends nothing.
        if (!this.system.getSecurityKeyType().equals(type)) {
            if (!type.equals(SecurityKeyType.PrivatePassword)) {
                privateDataPasswordPassword = null;
                privateDataPasswordQuestion = null;
                privateDataPasswordAnswer = null;
            }
            DataKey customKey = null;
            if (custom) {
                customKey = this.customKeyForm.getSecurityKey();
            }
            event.setSecurityKeyType(type, privateDataPasswordPassword, privateDataPasswordQuestion, privateDataPasswordAnswer,
                    customKey);
        } else if (customKeyModified) {
            event.setSecurityKeyType(type, null, null, null, this.customKeyForm.getSecurityKey());
        }
    }

    @Override
    public boolean isModified() {
        // A changed checkbox throws SettingModifiedException, which the catch below turns into
        // true. Any other failure, such as a missing config value on unboxing, is also treated as
        // modified.
        try {
            boolean autoLogin = this.serviceConfig.getConfig().serviceUI.autoLogin.getValue().booleanValue();
            // Example: autoLogin true with the checkbox checked gives true != false, so the tab
            // counts as modified.
            if (this.loginRequirePassword.getSelection() != !autoLogin) {
                throw new SettingModifiedException("loginRequirePassword"); //$NON-NLS-1$
            }

            boolean modified = false;

            // PASSWORD
            String currentPasswd = this.currentPassword.getText().trim();
            String newPasswd = this.newPassword.getPassword();
            // A password change counts only when both the current and new password fields hold
            // text; a new password alone does not mark the tab modified.
            modified |= LangUtils.hasValue(currentPasswd) && LangUtils.hasValue(newPasswd);

            // KEY
            SecurityKeyType type = this.securityKeyType.getSelection();
            modified |= !this.system.getSecurityKeyType().equals(type);

            // The custom key is compared only when nothing else has already set modified.
            if (!modified && type.equals(SecurityKeyType.CustomKey)) {
                modified |= !LangUtils.equals(this.system.getCustomDataKey(), this.customKeyForm.getSecurityKey());
            }
            return modified;
        } catch (Throwable e) {
            if (log.isTraceEnabled()) {
                log.trace(e.getMessage());
            }
            return true;
        }
    }

    /**
     * Reads the tab's own config model rather than the argument. The checkbox is disabled while
     * the autoLogin item is locked, and save then leaves that value alone.
     */
    public void handleModelUpdate(ConfigModel model) {
        ServiceConfig sc = this.serviceConfig.getConfig();

        ConfigItem<Boolean> autoLogin = sc.serviceUI.autoLogin;
        this.loginRequirePassword.setSelection(!autoLogin.getValue());
        this.loginRequirePassword.setEnabled(!autoLogin.isLocked());
        this.layout(true, true);
    }

    public void handleModelUpdate(UserModel model) {
        // Updates for users other than the signed-in one are ignored.
        if (!model.isSelf()) {
            return;
        }
        this.lockRadioButtons();
    }

    /**
     * With a locked security key all three buttons are disabled. Otherwise custom key is always
     * enabled, account password only while it is the stored type, and private password unless
     * custom key is stored. For example, with a stored private password the account button is
     * disabled, so the user can move to custom key but not back.
     */
    private void lockRadioButtons() {
        // Reads the system model singleton rather than the system field.
        SecurityKeyType type = SystemModel.getInstance().getSecurityKeyType();
        boolean locked = this.user.isLockedSecurityKey();
        boolean account = type.equals(SecurityKeyType.AccountPassword);
        boolean custom = type.equals(SecurityKeyType.CustomKey);
        this.accountPasswordButton.setEnabled(!locked && account);
        this.privateDataPasswordButton.setEnabled(!locked && !custom);
        this.customKeyButton.setEnabled(!locked);
    }
}
