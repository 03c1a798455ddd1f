/*
 * Serves the login screen's setup request: it applies startup values sent by the client, may start
 * or wait for auto-registration, and returns a JSON snapshot of application, authority and SSO
 * state. post runs its steps in this order: optional alert clearing, storing the user home,
 * defaulting the username and handling auto-register while unauthenticated, one config save if
 * anything changed, and finally building LoginSetupResponse. That response starts from the UI
 * status message and adds authority, organization and SSO fields. TestableAuthorizer lets tests
 * substitute the auto-register check that post consults.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.AuthorityLocationUtil;
import com.ixlatra.service.CPService;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.ui.http.AHttpHandler;
import com.ixlatra.service.ui.http.HttpHandlerException;
import com.ixlatra.service.ui.http.HttpResponse;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.ixlatra.service.ui.http.UnauthorizedException;
import com.ixlatra.service.ui.message.ApplicationStatusMessage;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import javax.servlet.http.HttpServletRequest;

public class LoginSetupRestHandler extends ARestHandler {
    private static final long serialVersionUID = -4699044381917096927L;

    private static final Logger log = LoggerFactory.getLogger(LoginSetupResponse.class);

    private final Gson gson;
    /**
     * Consulted for the auto-register flag and supplied by tests through the second constructor;
     * the default constructor creates one that forwards to the static Authorizer.
     */
    private final TestableAuthorizer testableAuthorizer;

    public LoginSetupRestHandler(CPService app, HttpTokenAuthorizer httpAuth) {
        this(app, httpAuth, new TestableAuthorizer());
    }

    @VisibleForTesting
    public LoginSetupRestHandler(CPService app, HttpTokenAuthorizer httpAuth, TestableAuthorizer auth) {
        super(app, httpAuth, true);
        this.testableAuthorizer = auth;
        this.gson = new RestJsonBuilder().create();
    }

    @Override
    protected void checkAuthorized(HttpServletRequest request) throws UnauthorizedException {
        // Always authorized.
    }

    @Override
    public HttpResponse post(BodyParams params, HttpServletRequest request) throws HttpHandlerException, JsonParseException {
        // Only clear the new system message when the call comes from CPD.
        String appCode = params.getStringOptional("appCode");
        // Only the exact value CPD clears the alert; an absent or different appCode leaves the
        // alert and the model unchanged.
        if (appCode != null && "CPD".equals(appCode)) {
            // Clear the "new system" message.
            app.getModel().getAlerts().clearNewAlert();
            app.getModel().save();
        }

        ServiceConfig conf = app.getConfig();

        // Collects whether any step changed the configuration, so the config is written once after
        // all updates rather than once per change.
        boolean saveConfig = false;

        //  Set User Home Path value, if applicable.
        String userHome = params.getStringOptional("userHome");
        if ((userHome != null) && LangUtils.hasValue(userHome)) {
            // storeUserHome reports whether it changed anything; OR-ing keeps an earlier true from
            // being overwritten by a later false.
            saveConfig |= app.storeUserHome(userHome);
        }

        // if CPW is not logged in...
        if (!app.getModel().isAuthenticated()) {
            User user = app.getMyUser();
            // Only use the OS username when no username is saved yet.
            if (AuthorityLocation.isMissingParam(user.getUsername())) {
                String userName = params.getStringOptional("userName");
                AuthorityLocation authLocation = conf.servicePeer.authority.getValue();
                // useMachineUsername works on authLocation and returns true when it changed it.
                // The user and model are then updated from that location, and the config is
                // flagged for saving.
                boolean changed = AuthorityLocationUtil.useMachineUsername(authLocation, userName);
                if (changed) {
                    saveConfig = true;
                    app.getMyUser().setUsername(authLocation.getUsername());
                    app.getModel().save();
                }

                if (testableAuthorizer.isAutoRegister()) {
                    log.info("AutoRegister at CPD launch...");
                    // Starts registration from this request; a later setup request, now with a
                    // username stored, takes the waiting branch below instead.
                    Authorizer.autoRegister();
                }
            } else if (testableAuthorizer.isAutoRegister()) {
                // Wait for the initial auto-register to finish, up to maxWait.
                final long maxWait = 30000;
                // Polls once a second and stops as soon as login succeeds, the initial
                // auto-register is no longer running, or the stopwatch passes maxWait; the request
                // thread blocks for that time.
                Stopwatch sw = new Stopwatch();
                while (!app.getModel().isAuthenticated() && Authorizer.isAttemptingInitialAutoRegister()
                        && sw.getElapsed() < maxWait) {
                    try {
                        log.info("CPD waiting for AutoRegister.");
                        // An interrupt only cuts this sleep short; the loop condition is checked
                        // again either way.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        if (saveConfig) {
            app.saveConfig();
        }

        ApplicationStatusMessage applicationStatusMessage = app.getUI().buildApplicationStatusMessage();
        LoginSetupResponse response = new LoginSetupResponse(applicationStatusMessage);

        AuthorityLocation authorityLocation = conf.servicePeer.authority.getValue();
        // With no authority configured, the authority fields keep their Java defaults: null
        // strings, port 0 and false flags.
        if (authorityLocation != null) {
            response.authorityAddress = authorityLocation.getAddress();
            response.authorityPort = authorityLocation.getPort();
            response.hideAuthorityAddress = authorityLocation.isHideAddress();
            response.authorityLocked = authorityLocation.isLocked();
            response.registrationKey = authorityLocation.getRegistrationKey();
        }

        response.orgName = app.getIdentityInfo().getOrgName();
        // Starts from the application-wide setting; once authorized, the user's own SSO flag
        // replaces it, so a user with SSO disabled sees false even when the app requires it.
        boolean ssoRequired = app.isSsoRequired();
        if (app.getModel().isAuthorized()) {
            // use the logged-in user's SSO setting instead
            User user = app.getMyUser();
            ssoRequired = user.isSsoAuthEnabled();
        }
        response.ssoEnabled = app.isSsoEnabled();
        response.ssoProvider = app.getSsoProvider();
        response.ssoRequired = ssoRequired;

        Enum reauthorizeError = app.getModel().getAppState().getReauthorizeError();
        if (reauthorizeError != null) {
            response.reauthorizeError = reauthorizeError;
        }

        // Tells the client whether the request came through a remote UI session, as judged by the
        // shared HTTP handler check.
        response.remoteUI = AHttpHandler.isRemoteUISession(request);

        String jsonResponse = gson.toJson(response, LoginSetupResponse.class);
        return new HttpResponse(jsonResponse);
    }

    /**
     * Serialized with the handler's Gson, so these field names become the JSON keys the client
     * reads, and renaming one changes the response.
     */
    private static final class LoginSetupResponse extends ARestResponse {

        private long guid;
        private String productVersion;
        private String buildNumber;
        private String locale;

        // Authentication Info
        private boolean authenticated;
        private String username;
        private String firstName;
        private String lastName;
        private String orgName;
        private OrgType orgType;

        // Authority Location Info
        private String authorityAddress;
        private int authorityPort;
        private boolean hideAuthorityAddress;
        private boolean authorityLocked;
        private boolean ssoEnabled;
        private boolean ssoRequired;
        private String ssoProvider;
        private String registrationKey;

        // Errors
        private Enum reauthorizeError;

        private boolean remoteUI;

        public LoginSetupResponse(ApplicationStatusMessage status) {
            this.guid = status.getGuid();
            this.productVersion = status.getProductVersion();
            this.buildNumber = status.getBuildNumber();
            this.locale = status.getLocale();

            // The authenticated field is filled from the status message's authorized flag.
            this.authenticated = status.isAuthorized();
            this.username = status.getUsername();
            this.firstName = status.getFirstName();
            this.lastName = status.getLastName();
            this.orgType = status.getOrgType();
        }

    }

    /**
     * A slim interface of only the auto-register methods in the Authorizer so that tests can verify that auto register was
     * called.
     */
    @VisibleForTesting
    static class TestableAuthorizer {
        /**
         * Private, so the enclosing handler's default constructor is where the real instance is
         * made; each method forwards to the static Authorizer method of the same name.
         */
        private TestableAuthorizer() {
        }

        public boolean isAutoRegister() {
            return Authorizer.isAutoRegister();
        }

        public void autoRegister() {
            Authorizer.autoRegister();
        }

        public boolean isAttemptingInitialAutoRegister() {
            return Authorizer.isAttemptingInitialAutoRegister();
        }
    }
}
