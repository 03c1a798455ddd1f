/*
 * Builds and runs an SWT panel where a user either registers a new account or signs in to an
 * existing one, optionally through single sign-on. The constructor reads the service config's
 * authority location and the app edition (consumer, business or enterprise) to decide which
 * widgets exist at all. Widgets that are not built stay null, which is why later methods
 * null-check them. reset() recomputes visibility, titles, prefilled values and the submit button
 * state from the license model; it runs on radio changes, model updates and construction.
 * Submitting builds a LoginRequestMessage from whichever form is visible, validates it locally and
 * sends it through Services with responseProxy, and the replies arrive in the receiveMessage
 * overloads. Single sign-on first sends an initiate request and shows the identity provider page;
 * finalizeSsoAuth then stores the token and credentials that the next submit sends.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.components.CPInputDialog;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.KeyText;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.desktop.utils.SkinProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateRequestMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateResponseMessage;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.view.HideablePanel;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Pair;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class LoginPanel extends HideablePanel implements IModelObserver, FormEvent.Listener {

    //
    // CONSTANTS
    //

    /** standard width for fields with slightly less than standard amount of text to display */
    private static final int FIELD_WIDTH = 250;

    private static final Logger log = LoggerFactory.getLogger(LoginPanel.class);

    /**
     * Upper bound on automatic resubmits from showErrors after REATTEMPT_LOGIN or SLAVE_CLUSTER
     * errors. reattemptTries is compared against it and reset to zero on every non-retry submit.
     * With 3, one click can produce at most four requests: the first attempt plus retries at
     * counts 0, 1 and 2, after which the errors are shown.
     */
    private static final int MAX_REATTEMPTS = 3;

    /**
     * Fallback password that getPassword and getNewPassword substitute only when SystemProperties
     * reports a development environment and the entered password is empty, so dev runs can submit
     * without typing one.
     */
    private interface DevAutoForm {
        String PASSWORD = "asdfasdf";
    }

    //
    // INTERFACES
    //
    public interface Event {

        /**
         * Fired by receiveMessage(LoginResponseMessage) when the server accepts the login.
         * addListener registers listeners for this class when the caller names no event types.
         */
        class LoginSuccessEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 838994937412281649L;

            public LoginSuccessEvent(Object source) {
                super(source);
            }
        }

        public static interface Listener {
            void handleEvent(LoginSuccessEvent event);
        }
    }

    /**
     * Passed as the reply target of every request this panel sends through Services. It is built
     * from this panel and its display, and replies come back to the matching receiveMessage
     * overload.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private final UserModel user;

    private final LicenseModel license;
    /**
     * Config flag read once at construction. Combined with a license that is authenticated but not
     * yet authorized, it makes reset disable the password field and put the submit row into
     * loading while the model decides.
     */
    private final boolean autoLogin;
    /**
     * Supplies the default server address, registration key, and the hide and lock flags. It is
     * read in the constructor and again whenever reset or clearFields refill fields.
     */
    private final AuthorityLocation authority;
    private final CPGridFormBuilder form;
    private final Label headerTitleLabel;
    private final Label headerMessageLabel;
    private final CPGridFormBuilder actionForm;
    /**
     * Selecting this radio and having an unauthenticated license together form the "new account"
     * test that reset, setFocus, handleSsoAuthChecked and finalizeSsoAuth each repeat. An
     * authenticated license therefore always means login mode.
     */
    private final Button newRadio;
    private final Button existingRadio;

    private final CPGridFormBuilder newAccountForm;
    private final Text firstName;

    private final Text lastName;

    private final Text newUsername;

    private final PasswordPrompt newPassword;

    /**
     * Null unless the edition is enterprise and the key must be shown. isFormReady validates the
     * key only when this field exists.
     */
    private final KeyText registrationKey;

    /**
     * The login form's address label, field and trailing skip cell are either all built or all
     * null, and reset includes or excludes them together.
     */
    private final Label serverAddressLabel;

    /**
     * Address field of the new-account form. It is null when the address is hidden, and then
     * isFormReady and validateLoginForm skip the address check entirely.
     */
    private final Text serverAddress;

    private final Label serverAddressSkipLabel;

    private final GridFormBuilder loginForm;
    private final Text loginUsername;

    private final Text loginPassword;

    private final Text loginServerAddress;

    /**
     * Built only in the consumer edition and shown or hidden together with the new-account form.
     */
    private final GridFormBuilder comfortForm;

    /**
     * Null when SSO is off or when SSO is required and the authority already has a full address.
     * handleSsoAuthChecked treats a missing checkbox as checked.
     */
    private final Button ssoButton;

    /**
     * Null unless SSO is enabled in the enterprise edition. Its visibility is what
     * isSsoAuthFormVisible reports, and that switches every credential getter over to the SSO
     * values.
     */
    private final CPGridFormBuilder ssoBrowserForm;

    /**
     * Embedded browser used when AppModel reports one is available. Otherwise it is null, and
     * ssoLoginLink shows the URL that was opened in an external browser.
     */
    private final Browser ssoBrowser;

    private final Label ssoRegistrationKeyLabel;

    private final KeyText ssoRegistrationKey;
    private final SubmitForm submitForm;
    /**
     * Number of automatic resubmits made since the last user-initiated submit; only showErrors
     * increments it.
     */
    private int reattemptTries = 0;

    /**
     * Credentials filled by finalizeSsoAuth and cleared by reset. Until finalize runs, ssoUserName
     * is null, so isFormReady keeps the submit button disabled while the SSO form is showing.
     */
    private String ssoUserName;
    private String ssoPassword;
    private String ssoFirstName;
    private String ssoLastName;
    /**
     * True while the SSO flow is active. submit then restarts SSO initiation instead of sending a
     * login, and modify events keep the submit button disabled.
     */
    private boolean ssoRetrying;

    private Link ssoLoginLink;

    //
    // MEMBERS

    /** the auth token received when the sso auth completes */
    private String ssoAuthToken;

    /**
     * Single permit. receiveMessage(SsoAuthInitiateResponseMessage) takes it with tryAcquire, so a
     * response arriving while an earlier one is still inside that handler is dropped rather than
     * queued.
     */
    private final Semaphore ssoInitiateResponseSem = new Semaphore(1);

    /**
     * Builds every widget once, choosing which exist from the config and edition; later code only
     * toggles inclusion, visibility and text. It ends with handleModelUpdate, reset and loadState
     * in that order, so values saved before an upgrade overwrite the defaults that reset has just
     * filled in.
     */
    public LoginPanel(Composite parent) {
        super(parent);
        // Anonymous listeners call reset and handleSsoAuthChecked through this reference.
        final LoginPanel self = this;
        // The proxy is created before any request can be sent, because reset may already start SSO
        // initiation during construction.
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

        final AppModel appModel = AppModel.getInstance();
        final ServiceConfig sc = appModel.getConfigModel().getConfig();
        final boolean lAutoLogin = sc.serviceUI.autoLogin.getValue();
        final AuthorityLocation lAuth = sc.servicePeer.authority.getValue();
        boolean showAddress;
        boolean lockedAddress;
        boolean showRegKey;
        this.authority = lAuth;
        // The address is shown when the authority has no address, or in the enterprise edition
        // unless the authority hides it. For example, an enterprise edition with an address set
        // and hideAddress false shows the field, while a consumer edition with an address set
        // hides it.
        showAddress = !LangUtils.hasValue(authority.getAddress()) || AppModel.getInstance().isEnterprise() && !authority.isHideAddress();
        lockedAddress = authority.isLocked();
        // The registration key is needed when the authority does not supply one; development
        // environments always show it.
        showRegKey = !LangUtils.hasValue(authority.getRegistrationKey()) || SystemProperties.isDevEnv();

        final Color themeFontColor = SkinProperties.getInstance().getThemeFontColor();

        this.autoLogin = lAutoLogin;
        this.user = appModel.getUser();
        this.license = appModel.getLicenseModel();
        license.addObserver(this);
        form = new CPGridFormBuilder(this);
        // Linux gets tighter spacing and a smaller top margin than other systems.
        if (SystemProperties.isOs(Os.Linux)) {
            //       L  T R  B
            form.layout().columns(2).spacing(4).margin(75, 10, 75, 0);
        } else {
            //       L   T  R  B
            form.layout().columns(2).margin(76, 40, 75, 0).spacing(8);
        }

        // Headers
        headerTitleLabel = form.createLabel();
        headerTitleLabel.setFont(CPFont.LOGIN_TITLE);
        headerTitleLabel.setForeground(themeFontColor);
        form.layout(headerTitleLabel).fill(true, false).span(2);

        headerMessageLabel = form.createLabel();
        headerMessageLabel.setFont(CPFont.LOGIN_SAFE_HEADER);
        form.layout(headerMessageLabel).fill(true, false).span(2).indent(2, 0);

        // Shared left indent for the three stacked forms and the submit row, so their fields line
        // up.
        int INDENT = 6;
        // ROW: radio buttons for New/Existing
        actionForm = (CPGridFormBuilder) form.createForm(4);
        form.layout(actionForm).span(2).compact().fill(true, false).indent(21, 10);
        actionForm.layout().spacing(0, 0).margin(0, 0, 1, 1);

        // New and Existing
        newRadio = actionForm.createRadioButton();
        actionForm.layout(newRadio).indent(0, 0);
        newRadio.setText(getString("option.register"));
        // Registration is the default; the business edition switches to the existing-account radio
        // further down.
        newRadio.setSelection(true);
        newRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // SWT sends selection events to both the radio being deselected and the one being
                // selected, so the check makes reset run once per switch.
                if (newRadio.getSelection()) {
                    self.reset();
                }
            }
        });

        existingRadio = actionForm.createRadioButton();
        actionForm.layout(existingRadio).indent(10, 0);
        existingRadio.setText(getString("option.login"));
        existingRadio.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (existingRadio.getSelection()) {
                    self.reset();
                }
            }
        });

        Label lbl = actionForm.skip();
        actionForm.layout(lbl).fill(true, false);

        if (appModel.isSsoEnabled() && appModel.isEnterprise()) {
            // When SSO is required and the authority has a full address, no checkbox is built; the
            // skip fills its column.
            if (appModel.isSsoRequired() && LangUtils.hasValue(authority.getFullAddress())) {
                this.ssoButton = null;
                actionForm.skip();
            } else {
                this.ssoButton = actionForm.createCheckbox("LoginPanel.sso.login", appModel.getSsoProvider());
                ssoButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        self.handleSsoAuthChecked(false, false);
                    }
                });
            }
            // The SSO form is created excluded from layout and is only included when the panel
            // switches into SSO mode.
            ssoBrowserForm = (CPGridFormBuilder) form.createForm(2);
            ssoBrowserForm.layout().spacing(6).margin(0, 0);
            if (appModel.isBrowserAvailable()) {
                this.ssoBrowser = ssoBrowserForm.createBrowser(SWT.BORDER);
                ssoBrowser.setJavascriptEnabled(true);
                ssoBrowserForm.layout(ssoBrowser).fill(true, true).span(2);
            } else {
                this.ssoLoginLink = ssoBrowserForm.createLink();
                ssoLoginLink.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // The link's anchor href arrives as e.text and is opened with the system's
                        // default program.
                        Program.launch(e.text);
                    }
                });
                ssoBrowserForm.layout(ssoLoginLink).span(2).indent(0, 20).fill(true, false);
                ssoBrowser = null;

                lbl = ssoBrowserForm.skip();
                ssoBrowserForm.layout(lbl).span(2).indent(15, 15);
            }

            // A registration key in the SSO form only makes sense for enterprise registrations
            // before the license is authenticated.
            if (AppModel.getInstance().isEnterprise() && showRegKey && !license.isAuthenticated()) {
                this.ssoRegistrationKeyLabel = ssoBrowserForm.createLabel("registrationKey");
                this.ssoRegistrationKey = new KeyText(ssoBrowserForm.getComposite());
                if (LangUtils.hasValue(authority.getRegistrationKey())) {
                    ssoRegistrationKey.setKey(authority.getRegistrationKey());
                }
                // Key edits reach this panel as form events, so the submit button's enabled state
                // is recomputed as the user types.
                ssoRegistrationKey.addListeners(this);
            } else {
                ssoRegistrationKeyLabel = null;
                ssoRegistrationKey = null;
            }
            form.layout(ssoBrowserForm).indent(6, 0).span(2).fill(true, true).include(false);
        } else {
            actionForm.skip();
            this.ssoButton = null;
            this.ssoBrowserForm = null;
            this.ssoBrowser = null;
            this.ssoRegistrationKeyLabel = null;
            this.ssoRegistrationKey = null;
        }

        // FORM: new account
        newAccountForm = (CPGridFormBuilder) form.createForm(2);
        newAccountForm.layout().spacing(4).margin(15, 15, 15, 0);
        form.layout(newAccountForm).indent(INDENT, 0).span(2);

        // First and Last name
        newAccountForm.createLabel("firstName");
        firstName = newAccountForm.createTextInput(FIELD_WIDTH);

        newAccountForm.createLabel("lastName");
        lastName = newAccountForm.createTextInput(FIELD_WIDTH);

        // username
        newAccountForm.createLabel(getUsernameLabel());
        newUsername = newAccountForm.createTextInput(FIELD_WIDTH);

        // new Password
        Label passwd = newAccountForm.createLabel("password");
        newAccountForm.layout(passwd).align(SWT.DEFAULT, SWT.TOP);
        // Caps the new password at 128 characters in the prompt.
        int maxChars = 128;
        newPassword = newAccountForm.createPasswordPrompt();
        newPassword.setMaxChars(maxChars);
        newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        newAccountForm.layout(newPassword).size(FIELD_WIDTH, -1);

        // Registration Key
        if (AppModel.getInstance().isEnterprise() && showRegKey) {
            newAccountForm.createLabel("registrationKey");
            registrationKey = new KeyText(newAccountForm.getComposite());
            if (LangUtils.hasValue(authority.getRegistrationKey())) {
                registrationKey.setKey(authority.getRegistrationKey());
            }
            registrationKey.addListeners(this);
        } else {
            registrationKey = null;
        }

        // server address
        if (showAddress) {
            newAccountForm.createLabel("serverAddress");
            serverAddress = newAccountForm.createTextInput(FIELD_WIDTH);
            // When the authority has an address, the field is prefilled with the authority's full
            // address rather than the bare address.
            if (LangUtils.hasValue(authority.getAddress())) {
                SWTUtil.setText(serverAddress, authority.getFullAddress());
            }
        } else {
            serverAddress = null;
        }
        // A locked authority makes the address read-only but still visible.
        if (lockedAddress && serverAddress != null) {
            serverAddress.setEditable(false);
        }
        // Modify and submit events from the new-account form are delivered to this panel's
        // handleEvent methods.
        newAccountForm.addListeners(this);

        // FORM: existing account form
        loginForm = form.createForm(3);
        loginForm.layout().spacing(4).margin(15, 15, 15, 0);
        form.layout(loginForm).indent(INDENT, 0).span(2);

        // username
        loginForm.createLabel(getUsernameLabel());
        loginUsername = loginForm.createTextInput(FIELD_WIDTH);
        loginForm.layout(loginUsername);
        loginForm.skip();

        // password
        loginForm.createLabel("password");
        loginPassword = loginForm.createPasswordInput();
        loginForm.layout(loginPassword).fill(true, false);

        // Only non-enterprise editions get the forgot-password link; its URL comes from the config
        // model with the secure flag set, and clicking it opens the system browser.
        if (AppModel.getInstance().isEnterprise() == false) {
            boolean secure = true;
            String passwordUrl = appModel.getConfigModel().getUrl("url.recoverPassword", secure);
            Link forgotPassword = loginForm.createLink("forgotPassword", passwordUrl);
            forgotPassword.setForeground(CPColor.FADED_TEXT);
            forgotPassword.setFont(CPFont.SMALL);
            forgotPassword.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Handle the web browser link.
                    Program.launch(e.text);
                }
            });
        } else {
            loginForm.skip();
        }

        // server address
        if (showAddress) {
            serverAddressLabel = loginForm.createLabel("serverAddress");
            loginServerAddress = loginForm.createTextInput();
            if (LangUtils.hasValue(authority.getAddress())) {
                SWTUtil.setText(loginServerAddress, authority.getFullAddress());
            }
            loginForm.layout(loginServerAddress).fill(true, false);
            serverAddressSkipLabel = loginForm.skip();
        } else {
            this.serverAddressLabel = null;
            this.loginServerAddress = null;
            this.serverAddressSkipLabel = null;
        }
        if (lockedAddress && loginServerAddress != null) {
            loginServerAddress.setEditable(false);
        }

        // Shows the organization name read-only when the enterprise user model has one.
        if (AppModel.getInstance().isEnterprise() && LangUtils.hasValue(user.getOrgName())) {
            loginForm.createLabel("licensedTo");
            lbl = loginForm.createLabel();
            lbl.setText(user.getOrgName());
            loginForm.layout(lbl).span(2);
        }

        loginForm.addListeners(this);

        if (AppModel.getInstance().isConsumer()) {
            comfortForm = form.createForm("comfortHelp", 1);
            newAccountForm.layout(comfortForm).span(2).indent(2, 6).fill(true, false);
            comfortForm.layout().compact().spacing(8, 8);

            lbl = comfortForm.createLabel("title");
            lbl.setFont(CPFont.getBold("font.login.safeHeader"));
            lbl.setForeground(themeFontColor);

            TextComposite txt = comfortForm.createTextComposite("line1");
            comfortForm.layout(txt).fill(true, false);

            txt = comfortForm.createTextComposite("line2");
            comfortForm.layout(txt).fill(true, false);

            txt = comfortForm.createTextComposite("line3");
            comfortForm.layout(txt).fill(true, false);

        } else {
            comfortForm = null;
        }

        // ROW3: buttons
        submitForm = form.createSubmitRow("submit", SubmitForm.CancelMode.NONE);
        form.layout(submitForm).fill(true, false).indent(INDENT, 0).span(2);
        submitForm.addListeners(this);

        updateReauthorizeError();

        // The business edition starts on the existing-account radio; reset later hides the radio
        // row for business anyway.
        if (AppModel.getInstance().isBusiness()) {
            newRadio.setSelection(false);
            existingRadio.setSelection(true);
        }

        // During construction the submit form is not loading, so this call always reaches reset.
        handleModelUpdate(license);

        // The SSO form opens immediately when the user has SSO enabled on an authenticated
        // license, or when SSO is both enabled and required. The checkbox is ticked before reset
        // so that reset starts SSO initiation.
        boolean displaySsoForm = (user.isSsoAuthEnabled()
                && license.isAuthenticated()) || (AppModel.getInstance().isSsoEnabled() & AppModel.getInstance().isSsoRequired());
        if (displaySsoForm && ssoButton != null) {
            ssoButton.setSelection(true);
        }
        reset();

        // Swaps the password forms for the SSO form and relayouts. This mirrors what the SSO
        // initiate response does once a URL is known.
        if (displaySsoForm) {
            form.layout(newAccountForm).include(false);
            form.layout(loginForm).include(false);
            form.layout(ssoBrowserForm).include(true);
            form.layout(true, true);
        }

        // Runs last so that state saved by saveState during an upgrade replaces the freshly reset
        // values.
        loadState();
    }

    /**
     * Central switch for SSO mode. If the checkbox is unticked and SSO is not required, it
     * restores the submit label, hides the SSO form and resets. Otherwise it optionally clears
     * browser sessions, shows a retry label, requires a server address and sends
     * SsoAuthInitiateRequestMessage, whose reply goes to
     * receiveMessage(SsoAuthInitiateResponseMessage). The failure path in receiveMessage passes
     * error as true, so the submit form is not put into loading after errors were shown.
     */
    private void handleSsoAuthChecked(boolean clearCookies, boolean error) {
        if (ssoBrowserForm == null) {
            assert (false);
            return;
        }
        // Any earlier token is discarded, so a submit made before finalizeSsoAuth runs again sends
        // a null token.
        ssoAuthToken = null;
        final boolean checked = ssoButton == null || ssoButton.getSelection();
        final boolean ssoRequired = AppModel.getInstance().isSsoEnabled() && AppModel.getInstance().isSsoRequired();
        if (!checked && !ssoRequired) {
            final boolean newAccount = newRadio.getSelection() && !license.isAuthenticated();
            if (newAccount) {
                submitForm.setSubmitButtonName("LoginPanel.submit.newAccount");
            } else {
                submitForm.setSubmitButtonName("LoginPanel.submit.signin");
            }
            ssoRetrying = false;
            form.layout(ssoBrowserForm).include(false);
            reset();
        } else {
            // Browser.clearSessions drops session cookies, so the identity provider cannot reuse
            // the previous session after a failed SSO login.
            if (clearCookies && AppModel.getInstance().isBrowserAvailable()) {
                Browser.clearSessions();
            }
            submitForm.setSubmitButtonName("button.retry");
            ssoRetrying = true;
            submitForm.setEnabled(true);
            form.layout(true, true);

            // The address is only demanded when the new-account address field exists.
            // getServerAddress still reads the field that matches the selected radio. A blank
            // address shows an error, unticks the checkbox and sends nothing.
            boolean serverAddressEntered = serverAddress != null ? LangUtils.hasValue(getServerAddress()) : true;
            if (!serverAddressEntered) {
                final Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
                errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_SERVER_ADDRESS));
                showErrors(errors, new Properties());
                if (ssoButton != null) {
                    ssoButton.setSelection(false);
                }
                return;
            }

            final boolean newAccount = newRadio.getSelection() && !license.isAuthenticated();
            if (ssoRegistrationKey != null) {
                // The SSO registration key and its label are visible only when registering.
                ssoBrowserForm.layout(ssoRegistrationKey).include(newAccount);
                ssoBrowserForm.layout(ssoRegistrationKeyLabel).include(newAccount);
            }
            final SsoAuthInitiateRequestMessage msg = new SsoAuthInitiateRequestMessage();
            msg.setServerAddress(getServerAddress());
            // The register flag tells the server whether this SSO flow creates a new account.
            msg.setRegister(newAccount);
            log.info("SsoAuth:: initiate request to " + msg.getServerAddress() + ", newAccount:" + newAccount);
            Services.getInstance().sendRequest(msg, responseProxy);
            if (!error) {
                this.submitForm.setLoading();
            }
        }
    }

    /**
     * Ignores the reply if the panel is disposed or the license is already logged in, and drops it
     * if another reply is still being handled. On failure it shows the server errors and stops.
     * Otherwise it picks a URL: with several providers a selection dialog decides, with one
     * provider its pair's second value is used, and with an empty list the single getSsoLoginUrl
     * is used. It then loads that URL and switches the visible form to SSO.
     */
    public void receiveMessage(SsoAuthInitiateResponseMessage msg) {
        if (isDisposed()) {
            return;
        }
        if (license.isAuthenticated() && license.isLoggedIn()) {
            return;
        }

        if (!ssoInitiateResponseSem.tryAcquire()) {
            return;
        }
        try {
        log.info("SsoAuth:: initiate response", msg);
        this.submitForm.clearLoading();
        if (!msg.isSuccess()) {
            this.submitForm.showErrors(msg.getErrors());
            return;
        }
        this.submitForm.setEnabled(true);
        if (ssoBrowserForm == null) {
            log.warn("Ignoring SsoAuthInitiateResponseMessage, sso auth form not available.");
            return;
        }

        List<Pair<String, String>> idpUrls = msg.getSsoLoginUrls();
        // If there is neither a provider list nor a single URL, a message box explains it and the
        // submit row resets, leaving the password forms in place.
        if (!LangUtils.hasElements(idpUrls) && !LangUtils.hasValue(msg.getSsoLoginUrl())) {
            CPMessageBox cpmb = new CPMessageBox(getShell());
            cpmb.setText(CPText.getString("LoginPanel.sso.title"));
            cpmb.setMessage(CPText.getString("LoginPanel.sso.emptySsoIdpList"));
            cpmb.open();
            this.submitForm.reset();
            return;
        }

        String url = null;
        if (LangUtils.hasElements(idpUrls)) {
            if (idpUrls.size() > 1) {
                SSOIDPSelectionDialog ssodg = new SSOIDPSelectionDialog(getShell(), msg.getSsoLoginUrls());
                ssodg.open();
                url = ssodg.getSelectedUrl();
            } else {
                url = idpUrls.get(0).getTwo();
            }
        } else {
            url = msg.getSsoLoginUrl();
        }

        // An empty choice sends nothing and leaves the forms unchanged.
        if (!LangUtils.hasValue(url)) {
            return;
        }
        if (ssoBrowser != null) {
            ssoBrowser.setUrl(url);
        } else {
            // Without an embedded browser, the URL opens externally with the secure flag off, and
            // the link text names the provider and the URL so the user can reopen it.
            boolean secure = false;
            // We'll launch a native browser to handle SSO authentication
            ActionManager.run(new LaunchBrowserAction(url, secure, false));
            if (ssoLoginLink != null) {
                String txt = CPText.getString("LoginPanel.sso.externalBrowser", AppModel.getInstance().getSsoProvider(), url);
                SWTUtil.setText(ssoLoginLink, txt);
            }

        }
        // Hides both password forms so only the SSO form remains; the credential getters then
        // switch to the SSO fields.
        form.layout(newAccountForm).include(false);
        form.layout(loginForm).include(false);
        form.layout(ssoBrowserForm).include(true);
        form.layout(true, true);

        } finally {
            // Released in finally so that every early return inside the try frees the permit for
            // the next reply.
            ssoInitiateResponseSem.release();
        }
    }

    /**
     * Builds the key from the enum constant's name: a constant X gives "Error.Reauthorize.X". It
     * is shown as a warning together with the app name. Called from the constructor and from every
     * reset.
     */
    private void updateReauthorizeError() {
        final Enum reauthorizeError = AppModel.getInstance().getReauthorizeError();
        if (reauthorizeError != null) {
            final String appName = CPText.getAppName();
            final String error = CPText.getString("Error.Reauthorize." + reauthorizeError.name());
            submitForm.showWarning("Error.Reauthorize", appName, error);
        }
    }

    private String getUsernameLabel() {
        return AppModel.getInstance().isEnterprise() ? "username" : "email";
    }

    //
    // PUBLIC METHODS
    //

    @Override
    public String getString(String key, Object... objects) {
        // A blank key is returned in the same '!'-wrapped form used for missing keys.
        if (!LangUtils.hasValue(key)) {
            return '!' + key + '!';
        }
        // A leading '!' marks literal text, which is returned without that character.
        if (key.startsWith("!")) {
            return key.substring(1);
        }
        com.renrilin.i18n.Text txt = com.renrilin.i18n.Text.getInstance();
        if (!AppModel.getInstance().isConsumer()) {
            if (AppModel.getInstance().isBusiness()) {
                String str = txt.getString(getId() + "." + CPText.OrgTypeCode.BUSINESS + "." + key, objects);
                if (!(str.startsWith("!") && str.endsWith("!"))) {
                    return str;
                }
            } else if (AppModel.getInstance().isEnterprise()) {
                String str = txt.getString(getId() + "." + CPText.OrgTypeCode.ENTERPRISE + "." + key, objects);
                if (!(str.startsWith("!") && str.endsWith("!"))) {
                    return str;
                }
            }
            String str = txt.getString((getId() + ".") + "proClient" + "." + key, objects);
            if (!(str.startsWith("!") && str.endsWith("!"))) {
                return str;
            }
        }
        String result = txt.getString((getId() + ".") + key, objects);
        if (result.startsWith("!") && result.endsWith("!")) {
            result = txt.getString(key, objects);
        }
        return result;
    }

    /**
     * Reset runs when nothing is loading, or when a login is loading and the license is logged in
     * with models loaded. Any other update during loading is ignored.
     */
    public void handleModelUpdate(LicenseModel model) {
        if (this.submitForm.isLoading() && (!license.isLoggedIn() || !AppModel.getInstance().isModelsLoaded())) {
            // still logging in/get models after already checked credentials, so ignore, otherwise
            // you will return login screen with blank fields
            return;
        }
        reset();
    }

    /**
     * Recomputes the whole panel from the license model. It clears inputs and SSO credentials,
     * restarts SSO initiation when SSO is active, settles new versus existing mode, and sets
     * titles, visibility, prefills, enabled states and the submit label before relaying out and
     * focusing. Note that handleSsoAuthChecked can call back into reset when SSO turns off.
     */
    public void reset() {
        clearFields();
        this.ssoUserName = null;
        this.ssoPassword = null;
        this.ssoFirstName = null;
        this.ssoLastName = null;
        this.ssoRetrying = false;
        this.ssoAuthToken = null;

        // SSO is still active when the browser is showing or the checkbox is ticked. Because the
        // token was just cleared, initiation must run again.
        if (ssoBrowser != null && ssoBrowser.isVisible()) {
            handleSsoAuthChecked(false, false);
        } else if (ssoButton != null && ssoButton.getSelection() == true) {
            handleSsoAuthChecked(false, false);
        }

        // An authenticated license with autoLogin on but not yet authorized means the model is
        // still deciding. The password is disabled and the submit row shows loading until the next
        // model update.
        boolean waitingForModel = license.isAuthenticated() && autoLogin && !license.isAuthorized();
        boolean newAccount = newRadio.getSelection() && !license.isAuthenticated();

        // The new/existing radio row is hidden in the business edition and once the license is
        // authenticated.
        final boolean show = !AppModel.getInstance().isBusiness() && !license.isAuthenticated();

        existingRadio.setSelection(!newAccount);
        form.layout(actionForm).include(show);

        newRadio.setSelection(newAccount);
        // With the radio row hidden and SSO enabled, required SSO starts initiation directly.
        // Otherwise the row comes back showing only the SSO checkbox.
        if (AppModel.getInstance().isSsoEnabled() && !show) {
            if (AppModel.getInstance().isSsoRequired()) {
                handleSsoAuthChecked(false, false);
            } else {
                actionForm.layout(newRadio).include(false);
                actionForm.layout(existingRadio).include(false);
                actionForm.layout(ssoButton).include(true);
                form.layout(actionForm).include(true);
            }
        }

        // update labels
        String appName = CPText.getAppName();
        String title;
        // The title uses the login text for authenticated licenses and otherwise the setup text
        // for the selected radio. Each is formatted with the app name.
        if (license.isAuthenticated()) {
            title = getString("title.login", appName);
        } else if (existingRadio.getSelection()) {
            title = getString("title.setup.existing", appName);
        } else {
            title = getString("title.setup.register", appName);
        }
        headerTitleLabel.setText(title);
        String message = form.getString(license.isAuthenticated() ? "message.login" : "message.setup", appName);
        headerMessageLabel.setText(message);

        // The password forms are toggled only while the SSO form is hidden, so SSO mode keeps them
        // out of view.
        if (!isSsoAuthFormVisible()) {
            // update display
            SWTUtil.setVisible(newAccountForm.getComposite(), newAccount);
            SWTUtil.setVisible(loginForm.getComposite(), !newAccount);
            if (comfortForm != null) {
                SWTUtil.setVisible(comfortForm.getComposite(), newAccount);
            }
        }
        if (ssoRegistrationKey != null) {
            ssoBrowserForm.layout(ssoRegistrationKey).include(newAccount);
            ssoBrowserForm.layout(ssoRegistrationKeyLabel).include(newAccount);
        }

        // prefill email
        String username = license.getUsername();
        if (!LangUtils.hasValue(username)) {
            username = user.getUsername();
        }
        if (AuthorityLocation.isMissingParam(username)) {
            username = null;
        }
        if (LangUtils.hasValue(username)) {
            // A username taken from the authority config fills both forms; otherwise only the
            // login form is filled.
            if (user.isUsernameFromAuthorityLocationConfig()) {
                SWTUtil.setText(newUsername, username);
                SWTUtil.setText(loginUsername, username);
            } else {
                SWTUtil.setText(loginUsername, username); // in enterprise mode, the existing login form contains the "email" as the
                                                          // business username
            }
        }

        // prefill registration key
        if (LangUtils.hasValue(authority.getRegistrationKey())) {
            String regKey = authority.getRegistrationKey();
            if (registrationKey != null) {
                registrationKey.setKey(regKey);
            }
            if (ssoRegistrationKey != null) {
                ssoRegistrationKey.setKey(regKey);
            }
        }

        // Once authenticated, the username is fixed, and only the password can be entered.
        loginUsername.setEnabled(!license.isAuthenticated());

        // now layout the proper portion of the existing vs. new form
        if (serverAddress != null) {
            loginForm.layout(serverAddress).include(!license.isAuthenticated());
        }
        if (serverAddressLabel != null) {
            loginForm.layout(serverAddressLabel).include(!license.isAuthenticated());
            loginForm.layout(loginServerAddress).include(!license.isAuthenticated());
            loginForm.layout(serverAddressSkipLabel).include(!license.isAuthenticated());
        }
        loginPassword.setEnabled(!waitingForModel);
        if (loginServerAddress != null) {
            loginServerAddress.setEnabled(!license.isAuthenticated());
        }

        if (newAccount) {
            submitForm.setSubmitButtonName("LoginPanel.submit.newAccount"); // override the default of "button.login"
        } else {
            submitForm.setSubmitButtonName("LoginPanel.submit.signin"); // reset the default
        }
        // Clearing the submit row first lets the enabled flag and the loading state below take
        // effect. The button is enabled only when the form is complete, the model is not pending
        // and no SSO retry is active.
        submitForm.reset();
        submitForm.setEnabled(isFormReady() && !waitingForModel && !ssoRetrying);
        updateReauthorizeError();

        // If we're waiting on the model to decide if this user is logged in or not, set the form to waiting (disabled)
        if (waitingForModel) {
            // Set after the reset above so the waiting state is not cleared again.
            submitForm.setLoading();
        }

        layoutParent();

        // focus at end as it depends on the visible form
        setFocus();
    }

    @Override
    public boolean setFocus() {
        boolean newAccount = newRadio.getSelection() && !license.isAuthenticated();
        if (newAccount) {
            return firstName.setFocus();
        }

        // login
        if (!license.isAuthenticated() && !LangUtils.hasValue(loginUsername.getText())) {
            return loginUsername.setFocus();
        }
        return loginPassword.setFocus();
    }

    /**
     * Reads the SSO key while the SSO form is visible, otherwise the registration form's key. It
     * returns an empty string when that field was never built, and CPValidation then judges the
     * empty string.
     */
    private String getRegistrationKey() {
        String key;
        if (isSsoAuthFormVisible()) {
            key = ssoRegistrationKey != null ? ssoRegistrationKey.getKey() : "";
        } else {
            key = registrationKey != null ? registrationKey.getKey() : "";
        }
        return key;
    }

    private boolean isLoginSelected() {
        return existingRadio == null || existingRadio.getSelection();
    }

    /**
     * Writes the same address into both forms, so switching radios keeps the entered address.
     */
    public void setServerAddress(String addressHost) {
        SWTUtil.setText(serverAddress, addressHost);
        SWTUtil.setText(loginServerAddress, addressHost);
    }

    //
    // PRIVATE METHODS
    //

    public void clearFields() {
        SWTUtil.setText(firstName, "");
        SWTUtil.setText(lastName, "");
        SWTUtil.setText(newUsername, "");
        newPassword.clear();
        SWTUtil.setText(loginPassword, "");
        if (registrationKey != null) {
            registrationKey.setKey("");
        }
        if (ssoRegistrationKey != null) {
            ssoRegistrationKey.setKey("");
        }
        // Set Server Address.
        if (serverAddress != null && loginServerAddress != null) {
            if (LangUtils.hasValue(serverAddress.getText())) {
                setServerAddress(serverAddress.getText());
            } else if (LangUtils.hasValue(loginServerAddress.getText())) {
                setServerAddress(loginServerAddress.getText());
            } else if (LangUtils.hasValue(authority.getFullAddress())) {
                setServerAddress(authority.getFullAddress());
            }
        } else {
            if (serverAddress != null) {
                if (LangUtils.hasValue(serverAddress.getText())) {
                    SWTUtil.setText(serverAddress, serverAddress.getText());
                } else if (LangUtils.hasValue(authority.getAddress())) {
                    SWTUtil.setText(serverAddress, authority.getFullAddress());
                }
            }
            if (loginServerAddress != null) {
                if (LangUtils.hasValue(loginServerAddress.getText())) {
                    SWTUtil.setText(loginServerAddress, loginServerAddress.getText());
                } else if (LangUtils.hasValue(authority.getAddress())) {
                    SWTUtil.setText(loginServerAddress, authority.getFullAddress());
                }
            }
        }
    }

    /**
     * While the SSO form shows for an unauthenticated license, the username is the one from
     * finalizeSsoAuth, which is null before it runs. Otherwise the username comes from the field
     * of the selected mode.
     */
    private String getUsername() {
        if (isSsoAuthFormVisible() && !license.isAuthenticated()) {
            return ssoUserName;
        } else if (isLoginSelected()) {
            return SWTUtil.getText(loginUsername);
        } else {
            return SWTUtil.getText(newUsername);
        }
    }

    /**
     * In SSO mode this returns the generated password from finalizeSsoAuth. Otherwise the login
     * password is trimmed and the new password is read from the prompt. The development fallback
     * applies only when the chosen input is empty.
     */
    private String getPassword() {
        if (isSsoAuthFormVisible()) {
            return ssoPassword;
        } else {
            String password;
            boolean empty;
            if (isLoginSelected()) {
                password = loginPassword.getText().trim();
                empty = password.length() == 0;
            } else {
                password = newPassword.getPassword();
                empty = newPassword.isEmpty();
            }

            if (!LangUtils.hasValue(password)) {
                if (SystemProperties.isDevEnv() && empty) {
                    password = DevAutoForm.PASSWORD;
                }
            }
            return password;
        }
    }

    /**
     * The same source as getPassword in registration mode. validateLoginForm compares the two when
     * registering.
     */
    private String getNewPassword() {
        if (isSsoAuthFormVisible()) {
            return ssoPassword;
        } else {
            String password = newPassword.getPassword();
            if (!LangUtils.hasValue(password)) {
                if (SystemProperties.isDevEnv()) {
                    password = DevAutoForm.PASSWORD;
                }
            }
            return password;
        }
    }

    /**
     * Returns the address field for the selected mode, or null when that field was never built.
     * Callers treat null as blank.
     */
    private String getServerAddress() {
        if (isLoginSelected()) {
            if (loginServerAddress != null) {
                return SWTUtil.getText(loginServerAddress);
            }
        } else if (serverAddress != null) {
            return SWTUtil.getText(serverAddress);
        }

        return null;
    }

    private boolean isSsoAuthFormVisible() {
        return ssoBrowserForm != null && ssoBrowserForm.isVisible();
    }

    private String getFirstName() {
        if (isSsoAuthFormVisible()) {
            return ssoFirstName;
        }
        return SWTUtil.getText(firstName);
    }

    private String getLastName() {
        if (isSsoAuthFormVisible()) {
            return ssoLastName;
        }
        return SWTUtil.getText(lastName);
    }

    /**
     * Drives the submit button's enabled state. Names are required only in the consumer edition.
     * Login needs a username, a password, an address (when the new-account address field exists)
     * and, in SSO mode, a finalized SSO username; registration additionally needs names and a
     * valid key. For example, in SSO mode before finalize, ssoUserName is null, so the result is
     * false.
     */
    private boolean isFormReady() {
        boolean firstNameEntered = !AppModel.getInstance().isConsumer() || LangUtils.hasValue(firstName.getText());
        boolean lastNameEntered = !AppModel.getInstance().isConsumer() || LangUtils.hasValue(lastName.getText());
        boolean usernameEntered = LangUtils.hasValue(getUsername());
        boolean passwordEntered = LangUtils.hasValue(getPassword());
        boolean registrationKeyEntered = registrationKey != null ? CPValidation.isValidRegistrationKey(getRegistrationKey()) : true;
        boolean serverAddressEntered = serverAddress != null ? LangUtils.hasValue(getServerAddress()) : true;
        boolean ssoLoggedIn = isSsoAuthFormVisible() ? LangUtils.hasValue(ssoUserName) : true;

        if (isLoginSelected()) {
            return usernameEntered && passwordEntered && serverAddressEntered && ssoLoggedIn;
        } else {
            return firstNameEntered && lastNameEntered && usernameEntered && passwordEntered && registrationKeyEntered && serverAddressEntered
                    && ssoLoggedIn;
        }
    }

    @Override
    public boolean hide() {
        return true;
    }

    /**
     * While an SSO retry is active, this restarts SSO initiation instead of logging in. Otherwise
     * it builds the request from the getters, sets the register flag from the radio, and validates
     * locally. Validation errors are shown without sending anything; otherwise the row is set to
     * loading and the request goes out, with its reply going to
     * receiveMessage(LoginResponseMessage).
     */
    private void submit(boolean retry, String challengeResponse, String externalAuthenticatorSessionId) {
        if (ssoRetrying) {
            // for sso we retry if there is an error from server
            handleSsoAuthChecked(false, false);
            return;
        }

        if (!retry) {
            // A non-retry submit starts a new retry budget; showErrors' automatic resubmits pass
            // true and keep counting.
            reattemptTries = 0; // first attempt
        }

        LoginRequestMessage request = new LoginRequestMessage(getFirstName(), getLastName(), getUsername(), getPassword(), !isLoginSelected(),
                getRegistrationKey(), getServerAddress(), ssoAuthToken);
        // Both values are null on ordinary submits and are only set when answering a second-factor
        // challenge.
        request.setExternalAuthenticatorSessionId(externalAuthenticatorSessionId);
        request.setChallengeResponse(challengeResponse);
        Set<CPErrors.Error> errors = validateLoginForm(request);
        if (!errors.isEmpty()) {
            this.showErrors(errors, new Properties());
            return;
        }

        submitForm.setLoading();

        log.info("LOGIN REQUEST: " + request);
        Services.getInstance().sendRequest(request, responseProxy);
        layout(true, true);
    }

    /**
     * Runs when the server reports UPGRADING. It stores the register flag plus the non-blank
     * names, username, key and address as login properties, so the next construction's loadState
     * can restore them.
     */
    private void saveState() {
        log.info("Login - save state for better upgrade experience.");
        Properties props = new Properties();
        props.setProperty("register", "" + !isLoginSelected());
        if (LangUtils.hasValue(firstName.getText())) {
            props.setProperty("firstName", firstName.getText());
        }
        if (LangUtils.hasValue(lastName.getText())) {
            props.setProperty("lastName", lastName.getText());
        }
        if (LangUtils.hasValue(getUsername())) {
            props.setProperty("username", getUsername());
        }
        if (LangUtils.hasValue(getRegistrationKey())) {
            props.setProperty("regKey", getRegistrationKey());
        }
        if (LangUtils.hasValue(getServerAddress())) {
            props.setProperty("serverAddress", getServerAddress());
        }

        DesktopProperties.getInstance().setLogin(props);
    }

    /**
     * Does nothing when no login properties are stored. It restores the radio choice and only the
     * fields of the saved mode, then clears the stored properties with setLogin(null) so they
     * apply once.
     */
    private void loadState() {
        PropertiesUtil props = DesktopProperties.getInstance().getLogin();
        if (props.getProperties().isEmpty()) {
            return;
        }

        log.info("Login - load state following upgrade.");
        // saveState always writes this key, so a stored set of properties always has it.
        boolean register = props.getRequiredBoolean("register");
        existingRadio.setSelection(!register);
        newRadio.setSelection(register);

        String username = props.getOptional("username");
        String serverAddressValue = props.getOptional("serverAddress");

        if (register) {
            String v = props.getOptional("firstName");
            if (LangUtils.hasValue(v)) {
                SWTUtil.setText(firstName, v);
            }
            v = props.getOptional("lastName");
            if (LangUtils.hasValue(v)) {
                SWTUtil.setText(lastName, v);
            }
            if (LangUtils.hasValue(username)) {
                SWTUtil.setText(newUsername, username);
            }
            v = props.getOptional("regKey");
            if (LangUtils.hasValue(v)) {
                registrationKey.setKey(v);
            }
            if (LangUtils.hasValue(serverAddressValue) && serverAddress != null) {
                SWTUtil.setText(serverAddress, serverAddressValue);
            }

        } else {
            if (LangUtils.hasValue(username)) {
                SWTUtil.setText(loginUsername, username);
            }
            if (LangUtils.hasValue(serverAddressValue) && loginServerAddress != null) {
                SWTUtil.setText(loginServerAddress, serverAddressValue);
            }
        }
        DesktopProperties.getInstance().setLogin(null);
    }

    //
    // MESSAGING
    //

    public void receiveMessage(LoginResponseMessage msg) {
        log.info("LOGIN RESPONSE: " + msg);
        if (msg.isSuccess()) {
            sendEvent(new Event.LoginSuccessEvent(this));
        } else {
            if (msg.getErrors().contains(new CPErrors.Error(CPErrors.Login.ADDITIONAL_AUTH_FACTOR_REQUIRED)) &&
                    msg.getExternalAuthenticatorSessionKey() != null) {
                String prompt = msg.getProperties().getProperty(LoginResponseMessage.Property.TWO_FACTOR_PROMPT.name());
                if (prompt == null) {
                    prompt = CPText.getString("LoginPanel.message.challengResponse");
                }
                CPInputDialog dlg = new CPInputDialog(this.getShell());
                dlg.setName(prompt);
                dlg.open();
                String challengeResponse = dlg.getResult();
                if (challengeResponse != null) {
                    this.submit(true, challengeResponse, msg.getExternalAuthenticatorSessionKey());
                    msg.clearErrors();
                    return;
                } else {
                    this.submitForm.reset();
                }
            }

            this.showErrors(msg.getErrors(), msg.getProperties());
            if (LangUtils.hasValue(ssoAuthToken)) {
                // reinitialize the sso auth after a failed sso login
                this.handleSsoAuthChecked(true, true);
            }
        }
    }

    /**
     * Returns early if the panel is disposed. For SLAVE_CLUSTER errors it first switches both
     * address fields to the master's host and port from the reply properties. Then, while retries
     * remain, REATTEMPT_LOGIN or SLAVE_CLUSTER trigger an automatic resubmit instead of showing
     * the errors. An UPGRADING error saves the form and keeps submit disabled.
     */
    private void showErrors(final Collection<CPErrors.Error> errors, final Properties props) {
        if (isDisposed()) {
            return;
        }

        // Modify Server Address before we reauth.
        final boolean slaveCluster = errors.contains(new CPErrors.Error(CPErrors.Login.SLAVE_CLUSTER));
        if (slaveCluster) {
            final String masterHostPort = props.getProperty("cpc.masterHostPort");
            if (LangUtils.hasValue(masterHostPort)) {
                setServerAddress(masterHostPort);
            }
        }

        // Attempt Reauth.
        if (reattemptTries < MAX_REATTEMPTS) {
            final boolean relogin = errors.contains(new CPErrors.Error(CPErrors.Login.REATTEMPT_LOGIN));
            if (relogin || slaveCluster) {
                final LoginPanel self = this;
                // The worker thread only posts back to the display thread with asyncExec. submit
                // therefore runs on the UI thread after the current handler has returned, and both
                // steps check for disposal.
                final Thread worker = new Thread("LoginWorker") {
                    @Override
                    public void run() {
                        if (self.isDisposed()) {
                            return;
                        }
                        self.getDisplay().asyncExec(new Runnable() {

                            @Override
                            public void run() {
                                if (self.isDisposed()) {
                                    return;
                                }
                                // Incremented before submitting, so the showErrors call for that
                                // attempt already sees the new count.
                                reattemptTries++;
                                submit(true, null, null);
                            }
                        });
                    }
                };
                worker.start();
                return;
            }
        }

        boolean upgrading = errors.contains(new CPErrors.Error(CPErrors.Global.UPGRADING));
        if (upgrading) {
            saveState();
        }
        submitForm.showErrors(errors);
        // The button is re-enabled only if the form is complete, no upgrade is under way and no
        // SSO retry is active.
        submitForm.setEnabled(!upgrading && isFormReady() && !ssoRetrying);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // A user click always counts as a fresh attempt and resets the retry budget.
        submit(false, null, null);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Every edit re-evaluates completeness, so the button tracks the fields as they change.
        submitForm.setEnabled(isFormReady() && !ssoRetrying);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    /**
     * Collects every local problem so they are shown together. A blank username gives
     * BLANK_USERNAME outside the enterprise edition and BLANK_EMAIL inside it. The password is
     * checked through getPassword, and a mismatch with getNewPassword counts only when
     * registering. The address is required only when the new-account address field exists. Each
     * error's text is logged.
     */
    private Set<CPErrors.Error> validateLoginForm(LoginRequestMessage request) {
        Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

        if (!LangUtils.hasValue(request.getUsername())) {
            if (!AppModel.getInstance().isEnterprise()) {
                errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_USERNAME));
            } else {
                errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_EMAIL));
            }
        }

        boolean passwordEntered = LangUtils.hasValue(getPassword());
        String repeat = getNewPassword();
        if (!passwordEntered) {
            errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_PASSWORD));
        } else if (request.isRegister() && !request.getPassword().equals(repeat)) {
            errors.add(new CPErrors.Error(Errors.DesktopError.PASSWORD_MISMATCH));
        }
        if (serverAddress != null && !LangUtils.hasValue(getServerAddress())) {
            errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_SERVER_ADDRESS));
        }

        // required fields
        if (request.isRegister()) {
            // Registration checks email format and first and last names only in the consumer
            // edition.
            if (AppModel.getInstance().isConsumer() && LangUtils.hasValue(request.getUsername()) && !EmailRule.isValidEmail(request.getUsername())) {
                errors.add(new CPErrors.Error(Errors.DesktopError.INVALID_EMAIL));
            }
            if (AppModel.getInstance().isConsumer() && !LangUtils.hasValue(request.getFirstName())) {
                errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_NAME));
            }
            if (AppModel.getInstance().isConsumer() && !LangUtils.hasValue(request.getLastName())) {
                errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_NAME));
            }
            // The key is validated when either key field exists; the request's key comes from
            // whichever field is currently visible.
            if ((registrationKey != null || ssoRegistrationKey != null) && !CPValidation.isValidRegistrationKey(request.getRegistrationKey())) {
                errors.add(new CPErrors.Error(CPErrors.Login.INVALID_REGISTRATION_KEY));
            }
        }

        if (!errors.isEmpty()) {
            log.info("Log in validation failed:");
        }
        for (CPErrors.Error error : errors) {
            String msg = Errors.get(error.getId());
            log.info("  " + msg);
        }
        return errors;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addListener(IListener l, Class... eventClassTypes) {
        if (eventClassTypes.length > 0) {
            super.addListener(l, eventClassTypes);
        } else {
            super.addListener(l, Event.LoginSuccessEvent.class);
        }
    }

    @SuppressWarnings("null")
    public void finalizeSsoAuth(String authToken, String username, String firstName, String lastName) {
        if (!isSsoAuthFormVisible()) {
            log.warn("Ignore finalizeSsoAuth, sso auth form not visible.");
            return;
        }
        log.info("SsoAuth:: finalize", username, firstName, lastName);
        this.ssoRetrying = false;
        this.ssoAuthToken = authToken;
        this.ssoUserName = username;
        this.ssoPassword = PasswordUtil.generatePassword(); // randomly generate a password that is unlikely to be used
        this.ssoFirstName = firstName;
        this.ssoLastName = lastName;
        final boolean newAccount = newRadio.getSelection() && !license.isAuthenticated();
        if (newAccount) {
            submitForm.setSubmitButtonName("LoginPanel.submit.newAccount");
        } else {
            submitForm.setSubmitButtonName("LoginPanel.submit.signin");
        }
        submitForm.setEnabled(isFormReady());
        // if enterprise and no reg key, then automatically continue with credentials retrieved from sso. Otherwise
        // wait for the user to fill in the registration key and manually click the "create account" button.
        if (license.isAuthenticated() || ssoRegistrationKey == null) {
            log.info("SsoAuth:: auto submit");
            submit(false, null, null); // auto authenticate
        }
    }

    /**
     * Standalone preview: sets the text instance, creates an app and loads fonts, creates an
     * AppModel from empty properties, then shows the panel filling a 700 by 600 shell and runs the
     * event loop.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        User user = new User();
        user.setUserId(1);
        user.setUsername("test@company.example");
        user.setOrgName("Sample Org");
        new AppModel(new Properties());

        LoginPanel lp = new LoginPanel(app);
        new GridLayoutDataBuilder(lp).fill(true, true);

        app.getShell().setSize(700, 600);
        app.run();
    }

}
