/*
 * Shows and edits the signed-in user's account details: name, username, email, a change-password
 * button and an account link, plus an optional license portlet and a read-only version and GUID.
 * The constructor builds nested grid forms and registers this tab as an observer of the user,
 * license, own-computer and cpc models, and the handleModelUpdate overloads refill or show and
 * hide fields as those models change. isModified compares the widget text with the UserModel and
 * asks the portlet, and save copies only the changed values into the User and ServiceConfig that
 * the submit event creates. validate adds problems to the caller's error set, and both save and
 * validate do nothing while the user model is empty.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.AppTimer;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;

import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SettingsAccountTab extends AppComposite implements ISettingsTab {
    private static final Logger log = LoggerFactory.getLogger(SettingsAccountTab.class);

    /**
     * Shared fixed width for the name, version and GUID label columns, so the two separate forms
     * line up.
     */
    private static final int LABEL_WIDTH = 70;

    private final LicenseModel licenseModel;
    private final UserModel user;
    private final SocialNetworkModel social;

    private final CPGridFormBuilder form;

    private final Link accountLink;

    // Personal Info
    private final CPGridFormBuilder personalForm;

    private final CPGridFormBuilder nameForm;
    private final LabeledText firstName;
    private final LabeledText lastName;
    private final Text username;
    private final Label emailLabel;
    private final Text email;
    private final Button changePassword;

    // License
    private SettingsAccountLicensePortlet licensePortlet;

    //Version
    private GridFormBuilder otherForm;
    private final Text guid;

    public SettingsAccountTab(Composite tabFolder, AppComposite parent, UserModel user, LicenseModel licenseModel, ConfigModel config,
                              SocialNetworkModel social) {
        super(tabFolder, null, SWT.NONE);
        // Paired with AppTimer.end at the end of the constructor, keyed by the simple class name,
        // to time how long building the tab takes.
        AppTimer.begin(this.getClass().getSimpleName());
        setLayout(new GridLayout());

        this.user = user;
        // Each model gets this tab as an observer; the handleModelUpdate overloads below take the
        // UserModel, LicenseModel and ComputerModel types.
        this.user.addObserver(this);

        this.licenseModel = licenseModel;
        this.licenseModel.addObserver(this);

        this.social = social;
        this.social.getMyComputer().addObserver(this);
        this.social.getCpc().addObserver(this);

        // The parent must implement FormEvent.Listener or this cast throws ClassCastException;
        // every nested form below forwards its form events to it.
        FormEvent.Listener l = (FormEvent.Listener) parent;

        form = new CPGridFormBuilder(this);
        form.addListeners(l);
        form.layout().margin(15, CPLayout.MARGIN_TOP_TABS, 15, -1).spacing(5, 5);

        StyleableGroup group = form.createStyleableGroup(null);
        group.setFillColor(CPColor._CommonColor.WHITE);

        // Personal Info
        personalForm = new CPGridFormBuilder(group);
        personalForm.addListeners(l);
        personalForm.layout().columns(3).spacing(6).margin(CPLayout.Portlet.MARGINS);
        // The group fills the tab horizontally but keeps its natural height.
        form.layout(group).fill(true, false);
        group.setTitleFont(CPFont.PORTLET_TITLE);
        group.setTitleColor(CPColor.PORTLET_TITLE);
        group.setBorderColor(CPColor.PORTLET_BORDER);
        group.setBorderWidth(1);

        group.setTitle(CPText.getString("Settings.Account.personal.title"));
        Label nameLabel = personalForm.createLabel("Settings.Account.personal.name");
        // Top alignment keeps the label level with the top of the name sub-form rather than
        // centred against it.
        personalForm.layout(nameLabel).size(LABEL_WIDTH, -1).align(-1, SWT.TOP);

        // A two-column sub-form holds first and last name side by side; span(2) lets it fill the
        // remaining two of the personal form's three columns.
        nameForm = (CPGridFormBuilder) personalForm.createForm(2);
        nameForm.addListeners(l);
        nameForm.layout().compact();
        personalForm.layout(nameForm).fill(true, false).span(2);

        firstName = nameForm.createLabeledText("Settings.Account.personal.firstName");
        nameForm.layout(firstName).fill(true, false);
        lastName = nameForm.createLabeledText("Settings.Account.personal.lastName");
        nameForm.layout(lastName).fill(true, false);

        // The same username field is labelled as the email in non-enterprise installs, because
        // there the login is the email address.
        personalForm.createLabel(AppModel.getInstance().isEnterprise() ? "Settings.Account.personal.username" : "Settings.Account.personal.email");
        username = personalForm.createTextInput();
        personalForm.layout(username).align(SWT.FILL, -1).span(2);

        // This row is shown or hidden by handleModelUpdate(LicenseModel), so it only appears when
        // the username is not itself an email.
        emailLabel = personalForm.createLabel("Settings.Account.personal.email");
        email = personalForm.createTextInput();
        personalForm.layout(email).align(SWT.FILL, -1).span(2);

        // Leaving the first column empty puts the button under the inputs, with the account link
        // in the third column.
        personalForm.skip();
        changePassword = personalForm.createButton("Settings.Account.personal.changePassword");
        changePassword.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Goes to the listeners registered through addListeners.
                sendEvent(new Event.ChangePasswordEvent(SettingsAccountTab.this));
            }
        });

        accountLink = personalForm.createLink("Settings.Account.url");
        accountLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                boolean secure = true;
                // event.text carries the target of the clicked anchor in the link text, which is
                // opened through ActionManager.
                ActionManager.run(new LaunchBrowserAction(event.text, true, true));
            }
        });
        accountLink.setBackground(CPColor._CommonColor.WHITE);
        personalForm.layout(accountLink).align(SWT.RIGHT, SWT.CENTER);

        // License
        if (!AppModel.getInstance().isBusiness()) {
            licensePortlet = new SettingsAccountLicensePortlet(form.getComposite(), this, true);
            licensePortlet.addListeners(l);
            form.layout(licensePortlet).fill(true, false);
        }

        // Other
        otherForm = form.createForm(2);
        otherForm.layout().margin(18, 10, 0, 0);

        Label lbl = otherForm.createLabel("Settings.Account.license.version");
        otherForm.layout(lbl).size(LABEL_WIDTH, -1);

        lbl = otherForm.createLabel();
        String version = CPVersion.getProductVersionAndBuildVersion();
        lbl.setText(version);

        lbl = otherForm.createLabel("Settings.Account.license.guid");
        otherForm.layout(lbl).size(LABEL_WIDTH, -1);
        guid = otherForm.createTextInputReadOnly();

        // On Mac the read-only GUID box gets the settings background colour.
        if (SystemProperties.isOs(Os.Macintosh)) {
            guid.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        AppTimer.end(this.getClass().getSimpleName());
    }

    /**
     * Only the model for this machine updates the GUID field; concatenating with "" turns the GUID
     * into text whatever its type.
     */
    public void handleModelUpdate(ComputerModel model) {
        if (model.isSelf()) {
            String name = "" + model.getGuid();
            SWTUtil.setText(this.guid, name);
        }
    }

    /**
     * The email row is shown only in enterprise installs where the username is not an email. The
     * username stays editable and the password button visible only when login is neither LDAP nor
     * SSO, and the re-layout makes the include changes take effect.
     */
    public void handleModelUpdate(LicenseModel model) {
        boolean includeEmail = !licenseModel.isUsernameIsAnEmail() && AppModel.getInstance().isEnterprise();
        personalForm.layout(emailLabel).include(includeEmail);
        personalForm.layout(email).include(includeEmail);

        boolean allow = !model.isLdap() && !user.isSsoAuthEnabled();
        username.setEnabled(allow);
        changePassword.setVisible(allow);

        layout(true, true);
    }

    public void handleModelUpdate(UserModel model) {
        // An empty model would blank the fields, so updates are ignored until a user is loaded.
        if (user.isEmpty()) {
            return;
        }

        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        SWTUtil.setText(username, user.getUsername());
        SWTUtil.setText(email, user.getEmail());
    }

    /**
     * Account settings never put backup data at risk, so this is always false.
     */
    @Override
    public boolean isBackupDataLost() {
        return false;
    }

    @Override
    public boolean isModified() {
        // OR-ing collects every source of change, and the portlet counts only when it exists.
        boolean modified = false;

        modified |= isUserModified();
        if (licensePortlet != null) {
            modified |= licensePortlet.isModified();
        }

        return modified;
    }

    /**
     * Blank names become null before comparing, so an empty field against a null model name counts
     * as unchanged. Names are not trimmed here, so " Bob" against "Bob" counts as modified and
     * save then stores "Bob". Username and email are lowered before a case-sensitive compare, so
     * they match only model values already in lower case.
     */
    private boolean isUserModified() {
        boolean modified = false;

        String fname = firstName.getText();
        if (!LangUtils.hasValue(fname)) {
            fname = null;
        }
        modified |= !LangUtils.equals(fname, user.getFirstName());

        String lname = lastName.getText();
        if (!LangUtils.hasValue(lname)) {
            lname = null;
        }
        modified |= !LangUtils.equals(lname, user.getLastName());

        String un = SWTUtil.getTextToLower(username);
        modified |= !LangUtils.equals(un, user.getUsername());

        String em = SWTUtil.getTextToLower(email);
        modified |= !LangUtils.equals(em, user.getEmail());

        if (modified && log.isTraceEnabled()) {
            log.trace("User modifed");
        }

        return modified;
    }

    @Override
    public void revert() {
        if (licensePortlet != null) {
            licensePortlet.revert();
        }

        // Reloads the fields from the user, then reapplies the license-driven visibility and
        // enabled states.
        handleModelUpdate(user);
        handleModelUpdate(licenseModel);
    }

    @Override
    public void reset() {
        // NA
    }

    @Override
    public void save(SettingsPanel.Event.SettingsSubmitEvent event) {
        if (user == null || user.isEmpty()) {
            // The assertion fires only with assertions enabled; otherwise the save is silently
            // skipped.
            assert false : "Can't save until we have a user object.";
            return;
        }

        if (!isModified()) {
            return;
        }

        if (isUserModified()) {
            // Changes go only into the User object the submit event creates, not into the
            // UserModel.
            User u = event.createUser();

            // Names are trimmed on save, and a null text stays null.
            String fname = (firstName.getText() != null) ? firstName.getText().trim() : null;
            u.setFirstName(fname);
            String lname = (lastName.getText() != null) ? lastName.getText().trim() : null;
            u.setLastName(lname);

            String un = SWTUtil.getTextToLower(username);
            u.setUsername(un);
            // When the username is an email, the email is set to the username so the two stay the
            // same and the hidden email field is ignored.
            if (!licenseModel.isUsernameIsAnEmail()) {
                String em = SWTUtil.getTextToLower(email);
                u.setEmail(em);
            } else {
                u.setEmail(un);
            }
        }

        if (licensePortlet != null) {
            if (licensePortlet.isKeyModified()) {
                String licKey = licensePortlet.getKey();
                // The license key is passed on only when the portlet reports it changed.
                event.setLicense(licKey);
            }
            if (licensePortlet.isConfigModified()) {
                ServiceConfig sc = event.createConfig();
                // A locked authority setting is left untouched.
                if (!sc.servicePeer.authority.isLocked()) {
                    AuthorityLocation oldLoc = sc.servicePeer.authority.getValue();
                    // Changes go into a copy of the current location, so only the addresses change
                    // and the other location fields are kept.
                    AuthorityLocation newLoc = AuthorityLocation.copy(oldLoc);

                    String primaryAddress = licensePortlet.getServerPrimaryAddress();
                    primaryAddress = InetAddressUtil.getTrimmedHostPort(primaryAddress);
                    newLoc.setAddress(primaryAddress);
                    // The secondary address is set only when the trimmed primary has a value;
                    // otherwise the secondary keeps whatever the copy carried.
                    if (LangUtils.hasValue(primaryAddress)) {
                        String secondaryAddress = licensePortlet.getServerSecondaryAddress();
                        secondaryAddress = InetAddressUtil.getTrimmedHostPort(secondaryAddress);
                        newLoc.setSecondaryAddress(secondaryAddress);
                    }
                    sc.servicePeer.authority.setValue(newLoc);
                }
            }
        }

    }

    @Override
    public void validate(Set<CPErrors.Error> errors) {
        if (user == null || user.isEmpty()) {
            assert false : "Can't save until we have a user object.";
            return;
        }

        String un = SWTUtil.getTextToLower(username);
        final boolean usernameIsAnEmail = licenseModel.isUsernameIsAnEmail();
        // When the username must be an email, a blank or malformed value adds USERNAME_IS_AN_EMAIL
        // in enterprise installs and INVALID_EMAIL otherwise. Otherwise a blank username adds
        // BLANK_USERNAME, and the email is checked only when its text is non-null.
        if (usernameIsAnEmail) {
            if (!LangUtils.hasValue(un) || !EmailRule.isValidEmail(un)) {
                CPErrors.Login error = AppModel.getInstance().isEnterprise() ? CPErrors.Login.USERNAME_IS_AN_EMAIL : CPErrors.Login.INVALID_EMAIL;
                errors.add(new CPErrors.Error(error));
            }
        } else {
            if (!LangUtils.hasValue(un)) {
                errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_USERNAME));
            }

            String em = SWTUtil.getTextToLower(email);
            if (em != null && !EmailRule.isValidEmail(em)) {
                errors.add(new CPErrors.Error(CPErrors.Login.INVALID_EMAIL));
            }
        }

        // The portlet adds its own errors to the same set.
        if (licensePortlet != null) {
            licensePortlet.validate(errors);
        }
    }

    //
    // Events
    //
    public interface Event {
        // //////
        // Event Classes
        // //////
        public static class ChangePasswordEvent extends com.renrilin.event.Event {
            /**
             * Fixed serial version for this serializable event class.
             */
            private static final long serialVersionUID = 687381027496378732L;

            public ChangePasswordEvent(Object src) {
                super(src);
            }
        }

        // //////
        // Listener Interface
        // //////
        public static interface Listener {
            /**
             * Receives the event the tab sends when the change-password button is pressed.
             */
            void handleEvent(ChangePasswordEvent event);
        }

    }

    /**
     * Registers each listener for ChangePasswordEvent only, not for other event types.
     */
    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            addListener(l, Event.ChangePasswordEvent.class);
        }
    }

}
