/*
 * Logs this computer in to its authority server (the CPC), registers it, or reauthorizes it, each
 * attempt on its own worker thread. Static entry points check the inputs and start a worker. The
 * worker takes a shared lock, connects, asks for password rules (manual logins only), sends a
 * login message and reads the reply's error codes in a fixed order. On success it reconciles
 * config dates, stores credentials, keys and alerts, and releases waiting latches; finish then
 * answers the UI and may retry auto register. setApp must run before anything else, because every
 * path reads the static app.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.CPErrors.Error;
import com.ixlatra.common.CPErrors.Global;
import com.ixlatra.common.CPErrors.Login;
import com.ixlatra.common.CPErrors.Reauthorize;
import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.ComputerType;
import com.ixlatra.common.MigrationToolType;
import com.ixlatra.common.OrgType;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.DuplicateIdentityAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.common.config.HelpNovice;
import com.ixlatra.common.config.ServiceUIConfig;
import com.ixlatra.common.cpc.message.CPCAuthRulesRequestMessage;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.filetransfer.FileTransferException;
import com.ixlatra.common.languageupdate.LanguageUpdateClient;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.event.PeerReadyEvent;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.AppState;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.http.HttpSession;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.renrilin.auth.PasswordUtil;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.ClientStringHasher;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SaltStrategy;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.net.InetAddressUtil;
import com.renrilin.peer.PeerLocation;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.service.peer.PeerConnectInfo;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.validation.rules.EmailRule;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each instance is one attempt and is started as soon as it is built. The regular constructor
 * covers login, register and reauthorize; the message constructor covers a reauthorize forced by
 * the server. Instances are only created by the static methods below.
 */
public class Authorizer extends AWorker {

    private static final Logger log = LoggerFactory.getLogger(Authorizer.class, "AUTH:: ");

    /**
     * Wait used for the CPC connection and for each blocking request when the model is in
     * reauthorize mode: 2 * 60 * 1000 = 120000 ms, twice the 60000 ms used otherwise.
     */
    private static final long REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN = 2 * 60 * 1000; // 2 min
    /**
     * Written into AppState as the reauthorize interval when a request times out or the server
     * says it is busy or blocks clients: 15 * 60 * 1000 = 900000 ms.
     */
    private static final long REAUTH_RETRY_INTERVAL = 15 * 60 * 1000; // 15 min

    /**
     * Shared by all instances and static helpers; every path dereferences it, so setApp must have
     * run first.
     */
    private static CPService app;

    /**
     * finish reports its elapsed time as the duration of the whole attempt in the END log line.
     */
    private final Stopwatch sw = new Stopwatch();

    /**
     * True when no clear text password was given, and always true for a forced reauthorize. The
     * worker then skips the auth rules request and sends an AUTO login with the stored login key.
     */
    private final boolean autoAuthorize;

    /**
     * Only true when a password is present, so a register request without a password runs as a
     * reauthorize.
     */
    private final boolean register;
    /**
     * True only for a registration with no UI request that has username, password and registration
     * key, which is the shape autoRegister() produces. It allows an LDAP ${deferred} password to
     * skip validation and counts as a manual login for app.authorize.
     */
    private final boolean autoRegister;

    // All
    private final String username;
    // Login && Auth Rules
    private final String clearTextPassword;

    // Register
    private final String firstName;
    private final String lastName;

    /**
     * Sent both in the auth rules request and in the MANUAL login message; the static authorize
     * requires it for enterprise registration.
     */
    private final String regKey;

    /**
     * Null for reauthorize, auto register and forced reauthorize. When set, finish answers it
     * directly, and its SSO token, challenge response and authenticator session id are copied into
     * a manual login.
     */
    private final LoginRequestMessage uiRequest;

    /**
     * Starts as the peer the app holds, or the sender of a forced response, and connectCPC
     * replaces it before any request. It carries every request, and its session is the one marked
     * logged in.
     */
    private RemotePeer cpcPeer;

    /**
     * When non-null, doWork skips building and sending a login and processes this response as if
     * it had just arrived.
     */
    private final CPCLoginResponseMessage cpcForceLoginResponse; // Used to process a force reauthorize
    /**
     * Milliseconds to wait for the CPC connection, the auth rules, the login and the config push.
     */
    private final long waitTime;
    /**
     * Applied to the login request only when both this and the authenticator session id are
     * non-null; it then overrides the values copied from the UI request.
     */
    private final String challengeResponse;
    private final String externalAuthenticatorSessionId;

    // From Server
    private final LoginResponseMessage uiResponse = new LoginResponseMessage();
    /**
     * Set to false when the social update in a login response changes the authority GUID. It then
     * suppresses config reconciliation, the config push to the UI and language updates, and makes
     * finish hold back an HTTP login reply.
     */
    private boolean cpcStillConnected = true;

    // Strategic rate limiting of AutoRegister
    private static Stopwatch lastAutoRegister = null;
    /**
     * Reported through isAttemptingInitialAutoRegister. Cleared by a successful attempt, by finish
     * when no retry is started, and by autoRegister when auto register does not apply.
     */
    private static boolean attemptingInitialAutoRegister = true;
    /**
     * Static lock that keeps workers from running at the same time as each other or as the
     * reconnectAll thread; doWork holds it for all of its work once acquired.
     */
    private static final ReentrantLock inprogress = new ReentrantLock();

    /**
     * Cached local language version, read lazily from the text resources and replaced by the
     * server's version after a successful download; shared by all workers.
     */
    private static String localLangVersion;
    /**
     * Numbers worker thread names AUTH-1, AUTH-2 and so on.
     */
    private static AtomicInteger threadCount = new AtomicInteger(1);
    /**
     * Latches handed out by getLatch. A successful authorization counts down and removes every
     * one; failed attempts leave them waiting for a later success.
     */
    private static List<CountDownLatch> latches = Collections.synchronizedList(new ArrayList<CountDownLatch>());

    /**
     * Set when an HTTP UI login could not be answered because the authority changed mid-login. The
     * next worker without a UI request broadcasts its own response and clears the flag.
     */
    private static AtomicBoolean waitForReauthorizeToSendLoginResponse = new AtomicBoolean(false);

    // Regular Login
    private Authorizer(boolean register, String username, String clearTextPassword, String regKey, String firstName, String lastName,
        LoginRequestMessage requestMessage, CPService app, long waitTime, String challengeResponse, String externalAuthenticatorSessionId) {
        // Each worker thread gets a unique name from the shared counter.
        super("AUTH-" + threadCount.getAndIncrement());
        // Auto mode comes only from the password: null or empty means logging in with the stored
        // login key.
        this.autoAuthorize = !LangUtils.hasValue(clearTextPassword);
        this.username = username;
        this.clearTextPassword = clearTextPassword;
        this.uiRequest = requestMessage;

        //
        // This can be true, but still be a reauthorize. If cleartext password is not present
        // then the user is doing a reauthorize from the ui but wants to register
        // a new computer.
        //
        this.register = register && LangUtils.hasValue(clearTextPassword);
        this.firstName = firstName;
        this.lastName = lastName;

        this.regKey = regKey;
        // Initial peer is whatever the app holds now; doWork reconnects and replaces it before
        // sending anything.
        cpcPeer = app.getPeer().getCPC();
        this.waitTime = waitTime;
        // Null marks a normal attempt, so doWork builds and sends its own login.
        this.cpcForceLoginResponse = null;
        // Example: autoRegister() passes a null request, register true and the authority's
        // username, password and key, giving true. Any UI login gives false because its request is
        // set.
        this.autoRegister = uiRequest == null && this.register && LangUtils.hasValue(this.clearTextPassword) && LangUtils.hasValue(this.username)
            && LangUtils.hasValue(this.regKey);

        this.challengeResponse = challengeResponse;
        this.externalAuthenticatorSessionId = externalAuthenticatorSessionId;

    }

    // Reauthorization Forced by a cpcPeer based on a user management action
    private Authorizer(CPCLoginResponseMessage msg) {
        super("AUTH-" + threadCount.getAndIncrement());
        this.autoAuthorize = true; // Force uses Login Key

        // The forced response names the user by id. The username comes from the social network in
        // the message, or from the local model when the message carries none.
        int userId = msg.getUserId();
        CPCSocialNetworkChangedMessage social = msg.getSocial();
        if (social != null) {
            username = social.getUser(userId).getUsername();
        } else {
            username = app.getModel().getSocial().getUser(userId).getUsername();
        }

        clearTextPassword = null;
        uiRequest = null;
        register = false;
        this.firstName = null;
        this.lastName = null;
        regKey = null;
        // Replies and later requests go back to the peer that forced the reauthorize.
        cpcPeer = msg.getRemotePeer();
        this.cpcForceLoginResponse = msg;
        this.autoRegister = false;
        // A forced reauthorize always waits one minute, whatever the reauthorize mode.
        this.waitTime = 1000 * 60;
        this.externalAuthenticatorSessionId = msg.getExternalAuthenticatorSessionKey();
        this.challengeResponse = null; // TODO: Is it useful to update this for 2-factor auth based on external authenticator session id? This only matters for a forced reauth

    }

    /**
     * Must be called once before any other use; every static method and both constructors read
     * this field.
     */
    public static void setApp(CPService a) {
        app = a;
    }

    /**
     * Unpacks a UI login request. The returned error covers only parameter checks; the outcome of
     * the login itself reaches the UI later through finish.
     */
    public static CPErrors.Error authorize(LoginRequestMessage msg) {
        return authorize(msg.getUsername(), msg.getPassword(), msg, msg.isRegister(), msg.getFirstName(), msg.getLastName(), msg.getRegistrationKey(),
            msg.getChallengeResponse(), msg.getExternalAuthenticatorSessionId());
    }

    /**
     * A caller awaits the returned latch to block until the next successful authorization. Only a
     * worker that reaches the success branch of doWork counts latches down.
     */
    public static CountDownLatch getLatch() {
        CountDownLatch latch = new CountDownLatch(1);
        latches.add(latch);
        return latch;
    }

    /**
     * Reauthorizes with the stored login key. The username comes from the current user, falling
     * back to identity info. If neither has one, or the authority has no address, the app is
     * deauthorized with INVALID_MODEL instead.
     */
    public static void reauthorize() {
        if (!app.getModel().isReauthorize()) {
            log.info("REAUTH - SKIP reauthorize");
            return; // reauthorize has been disabled
        }

        User user = app.getMyUser();
        String username = user != null ? user.getUsername() : null;
        if (!LangUtils.hasValue(username)) {
            log.info("REAUTH - username NOT FOUND from model, trying identity");
            username = app.getIdentityInfo().getUsername();
        }
        log.info("REAUTH - username=" + username);
        if (!LangUtils.hasValue(username)) {
            // TODO Login required if this happens
            log.warn("REAUTH - Unable to reauth user, missing username. Deauthorizing!");
            app.deauthorize(Reauthorize.INVALID_MODEL, "Attempt to authorize without an username.");
            return;
        }

        Computer cpc = app.getCPC();
        if (!LangUtils.hasValue(cpc.getAddress())) {
            // TODO Login required if this happens
            log.warn("REAUTH - Unable to reauth user, missing cpc address. Deauthorizing!");
            app.deauthorize(Reauthorize.INVALID_MODEL, "Attempt to authorize without a cpc address.");
            return;
        }

        // A null password makes the worker auto-authorize, and register false keeps it from
        // registering.
        authorize(username, null, null, false, null, null, null, null, null);
    }

    /**
     * Skips validation and the login request: the worker applies the server's response directly.
     */
    public static void forceAuthorize(CPCLoginResponseMessage msg) {
        log.info("FORCE AUTH");
        Authorizer loginWorker = new Authorizer(msg);
        loginWorker.start();
    }

    /**
     * Auto register applies only to an enterprise org whose authority config allows it, that has
     * never authorized (last authorized time 0), and that has neither a login key nor a local
     * license.
     */
    public static boolean isAutoRegister() {
        boolean key = app.getModel().isAuthenticated();
        boolean ll = app.getModel().isLocalLicense();
        if (key || ll) // We already have a key, should just login
            return false;

        boolean enterprise = app.getConfig().orgType.isEnterprise();
        AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        boolean authValid = auth.isAutoRegister();
        long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();

        return enterprise && authValid && lastAuthTime == 0;
    }

    /**
     * Credentials come from the authority config. If a parameter is still missing, the call
     * returns without resetting the timer, so the next call can try at once.
     */
    public static void autoRegister() {
        log.info("AUTO REGISTER");
        // Rate limit: example, a call 12 s after the last reset is skipped, while one 31 s after
        // proceeds.
        if (lastAutoRegister != null && lastAutoRegister.getElapsed() < 30000) {
            log.info("  SKIP AutoRegister, already attempting to auto register.");
            return; // Already attempting to register from a moment ago...
        }
        if (!isAutoRegister()) {
            // Auto register does not apply here, so no initial attempt is pending anymore.
            attemptingInitialAutoRegister = false;
            boolean key = app.getModel().isAuthenticated();
            boolean ll = app.getModel().isLocalLicense();
            long lastAuthTime = app.getModel().getAppState().getLastAuthorizedTime();
            String orgType = app.getConfig().orgType.getValue();
            AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
            log.info("  SKIP AutoRegister, not necessary or available  (orgType={0}, authenticated={1}, auth={2}, lastAuthTime={3}).", orgType, (key || ll),
                auth.toString(), lastAuthTime > 0);
            return; // Not required, not available, not enterprise, already authenticated
        }
        AuthorityLocation auth = app.getConfig().servicePeer.authority.getValue();
        if (auth.isMissingParam()) {
            log.info("  SKIP AutoRegister, must wait for a param (likely username from CPD). auth={}", auth);
            return; // Missing parameters from CPD, qualifies for AutoRegister but username is missing, must skip
        } else {
            // The timer is created on first use and reset only when an attempt is about to start.
            if (lastAutoRegister == null) {
                lastAutoRegister = new Stopwatch();
            }
            lastAutoRegister.reset();
        }

        String username = auth.getUsername();
        String clearTextPassword = auth.getPassword();
        String regKey = auth.getRegistrationKey();

        //
        // Adjust reauthorize with the password strategy
        //
        // important! check so we don't send config events multiple times which is fairly expensive
        if (auth.isPasswordDeferred() && !app.getModel().isLoginDeferred()) {
            app.getModel().setLoginDeferred(true);
            app.getModel().save();
            log.info("ServiceModel.loginDeferred=true  (auto register)");
        }

        log.info("  AutoRegister based on authority config (username={}, password=****, regKey={}).", username, regKey);
        // register true with a null request makes the worker's autoRegister field true.
        authorize(username, clearTextPassword, null, true, null, null, regKey, null, null);
    }

    public static boolean isAttemptingInitialAutoRegister() {
        boolean auto = isAutoRegister();
        return auto && attemptingInitialAutoRegister;
    }

    /**
     * Checks the inputs synchronously, then hands the attempt to a new worker thread and returns
     * at once. A null return means the worker was started, not that login succeeded.
     */
    private static CPErrors.Error authorize(String username, String clearTextPassword, LoginRequestMessage requestMessage, boolean register,
        String firstName, String lastName, String registrationKey, String challengeResponse, String externalAuthenticatorSessionId) {

        // This timeout has to change depending on whether we are in reauthorize mode
        // Reauthorize mode will wait for the CPC to auto-connect and complete handshake
        long waitTime;
        // Reauthorize mode allows 120000 ms because the CPC may still be connecting and
        // handshaking; otherwise 60000 ms.
        if (!app.getModel().isReauthorize()) {
            waitTime = 60 * 1000; // 1min
        } else {
            waitTime = REAUTH_WAIT_FOR_CPC_TO_CONNECT_AND_LOGIN;
        }

        // The password appears in logs only as a presence flag.
        Object[] params =
            { "username=" + username, "passwordExists=" + LangUtils.hasValue(clearTextPassword), "requestMessage=" + requestMessage,
                    "register=" + register, "firstName=" + firstName, "lastName=" + lastName, "registrationKey=" + registrationKey,
                    "waitTime=" + waitTime };
        log.trace("Authorizer", "authorize", params);

        //
        // Validate our params
        //
        if (register)
            log.info("REGISTER", params);
        else if (LangUtils.hasValue(clearTextPassword))
            log.info("LOGIN", params);
        else
            log.info("REAUTH", params);

        Error error = null;
        try {
            // A missing username cannot be recovered, so the app is deauthorized before SYSTEM is
            // returned.
            if (!LangUtils.hasValue(username)) {
                DebugException e = new DebugException("Unable to auth user, missing username. Deauthorizing! ", params);

                // TODO Login required if this happens
                log.warn(e.getMessage(), e);
                app.deauthorize(Reauthorize.INVALID_MODEL, "Attempt to authorize without an username.");
                error = new Error(Global.SYSTEM);
                return error;
            }
            // Registration needs a password. The literal ${deferred} is accepted only when the
            // model is already in deferred login mode, business orgs cannot register here, and
            // enterprise needs a registration key. Each failure returns SYSTEM without starting a
            // worker.
            if (register) {
                if (!LangUtils.hasValue(clearTextPassword)) {
                    DebugException e = new DebugException("Unable to register, missing password. ", params);
                    log.warn("" + e.getMessage(), e);
                    error = new Error(Global.SYSTEM);
                    return error;
                }

                if (LangUtils.equals("${deferred}", clearTextPassword) && !app.getModel().isLoginDeferred()) {
                    DebugException e = new DebugException("Unable to register, password may not be ${deferred}.", params);
                    log.warn("" + e.getMessage(), e);
                    error = new Error(Global.SYSTEM);
                    return error;
                }
                if (app.getConfig().orgType.isBusiness()) {
                    DebugException e = new DebugException("Unable to register, business can't register via client. ", params);
                    log.warn("" + e.getMessage(), e);
                    error = new Error(Global.SYSTEM);
                    return error;
                }
                if (app.getConfig().orgType.isEnterprise() && !LangUtils.hasValue(registrationKey)) {
                    DebugException e = new DebugException("Unable to register, missing registration key. ", params);
                    log.warn("" + e.getMessage(), e);
                    error = new Error(Global.SYSTEM);
                    return error;
                }
            }

            Authorizer loginWorker = new Authorizer(register, username, clearTextPassword, registrationKey, firstName, lastName, requestMessage, app,
                waitTime, challengeResponse, externalAuthenticatorSessionId);
            loginWorker.start();
        } finally {
            // Only a validation failure is logged; this runs for the early returns and for the
            // normal path.
            if (error != null) {
                log.info("" + error);
            }
        }
        return error;
    }

    /**
     * Blocks up to waitTime for the connection. On failure it records either the peer layer's
     * disconnect error or CPC_UNAVAILABLE with the address in uiResponse, and returns false, which
     * ends doWork.
     */
    private boolean connectCPC() {
        cpcPeer = app.getPeer().connectCPC(true, waitTime); // Block so we monitor the future
        logCPCAddress();
        if (cpcPeer == null) {
            Error error = app.getPeer().getDisconnectedError(app.getCPC().getGuid(), app.getCPC().getFullAddress());
            if (error != null) {
                // For a manual attempt told that the server version is newer, waits 2000 ms for an
                // upgrade to begin. If one has begun, UPGRADING is recorded instead of the
                // disconnect error.
                if (!autoAuthorize && CPErrors.Login.CPC_VERSION_NEW.equals(error.getId())) {
                    log.debug("OLD VERSION, delaying 2 seconds...");
                    ThreadUtils.delay(2000);
                    if (app.isUpgrading()) {
                        log.debug("Upgrades found.");
                        uiResponse.addError(Global.UPGRADING);
                        return false;
                    }
                }
                log.debug("Unable to login/register, disconnect error=" + error);
            } else {
                log.debug("Unable to login/register, failed to connect to CPC.");
                error = new Error(Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            }

            uiResponse.addError(error);
            return false;
        }
        return true;
    }

    /**
     * Only for logging: resolves the authority host to log its IP, and reports a failure as a
     * warning without affecting the attempt.
     */
    private void logCPCAddress() {
        RemotePeer cpc = app.getPeer().getCPC();
        if (cpc != null) {
            PeerLocation loc = cpc.getLocation();
            if (loc != null) {
                try {
                    // Resolving a host name can do a DNS lookup and fail, which is why every
                    // exception is caught here.
                    InetAddress inetAddr = InetAddress.getByName(loc.getAddress());
                    log.info("Authority address: " + inetAddr);
                } catch (Exception e) {
                    if (e instanceof UnknownHostException) {
                        log.warn("UnknownHostException getting authority address=" + loc.getAddress());
                    } else {
                        DebugException d = new DebugException("Exception getting authority address=" + loc.getAddress() + ", " + e, e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }
        }
    }

    /**
     * Runs the attempt under the shared lock. The order matters: connect, fetch auth rules (manual
     * only), send the login, check error codes by priority, reconcile config, store credentials
     * and keys through app.authorize, mark the session logged in, update alerts, then release
     * latches. Any early return leaves uiResponse as it is for finish to report.
     */
    @Override
    protected void doWork() throws Throwable {

        // Automatic Authorizes can occur simultaneously, an InProgress lock is implemented to servialize these and handle overlaps
        //
        // AutoAuthorize are generated by:
        // 1. CPCConnector (Duplicate Node GUID)
        // 2. Authorizer (Midway via the forceAuthorize)
        // 3. Authenticate (initial),
        // 4. Reconfig (restart sending service),
        // 5. AutoUpgradeService (TBD cancel failed..)
        // 6. Controller (Web New)
        // 7. Client (Web Update)
        // 8. WebClient (redirects)
        // 9. Firewall (on enabled)
        //
        boolean locked = inprogress.tryLock(30, TimeUnit.SECONDS);
        // If another worker or reconnectAll still holds the lock after 30 s, this attempt gives up
        // with SYSTEM instead of running alongside it. It returns before the try, so the finally
        // never unlocks a lock it did not take.
        if (!locked) {
            log.warn("Another auth is already in progress.");
            uiResponse.addError(Global.SYSTEM);
            return;
        }

        try {
            log.info("*** START *** with " + this);
            boolean connected = connectCPC();
            if (connected == false)
                return;

            // Deferred means the password is the placeholder ${deferred} in any letter case; a
            // random password then protects the new data key.
            boolean deferred = LangUtils.hasValue(clearTextPassword) && clearTextPassword.equalsIgnoreCase("${deferred}");
            AuthorizeRules rules = null;
            // Manual logins and registrations first ask the server for its password rules; the
            // request's first flag is the inverse of register.
            if (!autoAuthorize) {
                CPCAuthRulesRequestMessage cpcRequest = new CPCAuthRulesRequestMessage(!register, username, regKey);
                log.info("Getting auth rules. " + cpcRequest);

                BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage> requester =
                    new BlockingRequester<CPCAuthRulesRequestMessage, CPCAuthRulesResponseMessage>(cpcPeer, cpcRequest).setWaitTime(waitTime);
                // Null means timeout. handleResponse then records CPC_UNAVAILABLE, so the success
                // check below returns.
                CPCAuthRulesResponseMessage resp = requester.sendAndBlock();
                handleResponse(resp);

                // Allow this to timeout client side?
                if (resp == null) {
                    // A timeout also sets the next reauthorize for 15 minutes later.
                    setReauthorizeInterval("Auth rules request timed out.");
                }

                // Allow the server to send this back
                // TODO: Could check for
                // cpc.errors.Login.CLIENTS_BLOCKED
                // cpc.errors.Login.DEFERRED_PASSWORD_REQUIRES_EXISTING_USER
                if (!uiResponse.isSuccess())
                    return;

                // TODO reauthorizeInterval 0; disable reauthorize on client or set at interval

                rules = resp.getRules();
                // Reached only after a successful rules response, so resp and rules are non-null
                // here.
                log.info("" + rules);

                // important! check so we don't send config events multiple times
                if (!rules.isDeferredAllowed() && app.getModel().isLoginDeferred()) {
                    // Deferred login mode is switched off once the server does not allow deferred
                    // passwords.
                    log.info("ServiceModel.loginDeferred=false  (not ldap)");
                    app.getModel().setLoginDeferred(false);
                    app.getModel().save();
                }

                if (register) {
                    if (!LangUtils.hasValue(clearTextPassword)) {
                        uiResponse.addError(Global.SYSTEM);
                        return;
                    }

                    //
                    // Ldap can auto register with the password ${deferred}.
                    // In this case allow this.
                    //
                    if (rules.isLdap() && autoRegister && deferred) {
                        // LDAP auto register with ${deferred} skips the email and password checks,
                        // since there is no real password to check.
                        ; // Allowed
                    } else {
                        // When usernames must be emails, enterprise orgs get USERNAME_IS_AN_EMAIL
                        // and others INVALID_EMAIL.
                        if (rules.isUsernameIsAnEmail() && !EmailRule.isValidEmail(username)) {
                            Login error;
                            boolean enterprise = app.getConfig().orgType.isEnterprise();
                            error = enterprise ? Login.USERNAME_IS_AN_EMAIL : Login.INVALID_EMAIL;
                            uiResponse.addError(error);
                            return;
                        }

                        // Checks the clear password against the rules from the server.
                        boolean validPass = CPValidation.isValidPassword(clearTextPassword, rules);
                        if (!validPass) {
                            uiResponse.addError(Login.INVALID_PASSWORD);
                            return;
                        }
                    }

                }
            }

            // First holds the password sent on the wire; after a successful login it is replaced
            // by the client-side hash handed to app.authorize.
            String passwordHashv1 = null;
            CPCLoginMessage request = null;
            // A forced reauthorize brings its own response, so the build-and-send block is
            // skipped.
            CPCLoginResponseMessage msg = cpcForceLoginResponse;
            // Taken before the login, so reassigned or duplicate GUIDs can be logged against it.
            long oldGuid = app.getMyGuid();
            if (msg == null) {
                // Prepare our login request
                long myGuid = app.getMyGuid();
                Computer c = app.getModel().getSocial().getComputer(myGuid);
                assert c != null;
                int port = app.getPeer().getPeer().getLocation().getPort();
                // May be null when neither the listen address nor the session's local address is
                // usable.
                String address = getLocalAddress();
                OrgType orgType = app.getConfig().orgType.get();
                IdentityInfo identityInfo = app.getIdentityInfo();
                Long ourConfigDate = app.getConfig().configDateMs.getValue();
                long ourSocialNetworkDate = app.getModel().getSocial().getSocialNetworkDate();
                DataKey loginKey = app.getDataKeyStorage().getLoginKey();

                // A manual login creates a fresh data key, wraps it with the clear password (or a
                // random one when deferred), and sends both with the wire password and the current
                // login key.
                if (!autoAuthorize) {
                    // DataKeys
                    DataKey dataKey = new DataKey();
                    String dataKeyPassword = deferred ? PasswordUtil.generatePassword() : clearTextPassword;
                    SecureDataKey secureDataKey = SecureDataKey.create(dataKey, dataKeyPassword);
                    // rules is non-null here because the manual branch above loaded them before
                    // continuing.
                    passwordHashv1 = getAuthorizePassword(clearTextPassword, rules);
                    MD5Value checksum = dataKey.getChecksum();

                    // SSO token, challenge response and authenticator session id come only from a
                    // UI request.
                    String ssoAuthToken = (uiRequest != null) ? uiRequest.getSsoAuthToken() : null;

                    // These locals shadow the fields; the field values are applied later on the
                    // built request.
                    String challengeResponse = (uiRequest != null) ? uiRequest.getChallengeResponse() : null;
                    String externalAuthenticatorSessionId = (uiRequest != null) ? uiRequest.getExternalAuthenticatorSessionId() : null;


                    CPCLoginMessage.Builder loginMsgBuilder = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.MANUAL);
                    loginMsgBuilder.username(username);
                    loginMsgBuilder.password(passwordHashv1);
                    loginMsgBuilder.guid(myGuid);
                    loginMsgBuilder.appCode(app.getAppCode());
                    loginMsgBuilder.register(register);
                    loginMsgBuilder.firstName(firstName);
                    loginMsgBuilder.lastName(lastName);
                    loginMsgBuilder.registrationKey(regKey);
                    loginMsgBuilder.computerName(c.getName());
                    loginMsgBuilder.adddress(address);
                    loginMsgBuilder.port(port);
                    loginMsgBuilder.orgType(orgType);
                    loginMsgBuilder.computerType(ComputerType.COMPUTER);
                    loginMsgBuilder.dataKey(dataKey);
                    loginMsgBuilder.secureDataKey(secureDataKey);
                    loginMsgBuilder.dataKeyChecksum(checksum);
                    loginMsgBuilder.productVersion(CPVersion.getProductVersion());
                    loginMsgBuilder.configDate(ourConfigDate);
                    loginMsgBuilder.socialNetworkDate(ourSocialNetworkDate);
                    loginMsgBuilder.ssoAuthToken(ssoAuthToken);
                    loginMsgBuilder.challengeResponse(challengeResponse);
                    loginMsgBuilder.externalAuthenticatorSessionId(externalAuthenticatorSessionId);
                    loginMsgBuilder.loginKey(loginKey);
                    request = loginMsgBuilder.build();
                } else {
                    // Auto login needs a stored login key; without one the attempt ends without
                    // sending anything, leaving a password login as the way in.
                    if (loginKey == null || loginKey.length() == 0)
                        return; // Use a normal login

                    MD5Value checksum;
                    // The checksum lets the server compare the data key held locally; null when
                    // none is stored.
                    if (app.getModel().dataKeyExists()) {
                        checksum = app.getModel().getDataKey().getChecksum();
                    } else {
                        checksum = null;
                    }
                    Long authDate = app.getIdentityInfo().getAuthDate();
                    // AUTO login sends the login key and auth date in place of a password and data
                    // keys.
                    CPCLoginMessage.Builder loginMsgBuilder = new CPCLoginMessage.Builder(CPCLoginMessage.LoginType.AUTO);
                    loginMsgBuilder.username(username);
                    loginMsgBuilder.loginKey(loginKey);
                    loginMsgBuilder.guid(myGuid);
                    loginMsgBuilder.appCode(app.getAppCode());
                    loginMsgBuilder.computerName(c.getName());
                    loginMsgBuilder.adddress(address);
                    loginMsgBuilder.port(port);
                    loginMsgBuilder.orgType(orgType);
                    loginMsgBuilder.computerType(ComputerType.COMPUTER);
                    loginMsgBuilder.dataKeyChecksum(checksum);
                    loginMsgBuilder.authDate(authDate);
                    loginMsgBuilder.productVersion(CPVersion.getProductVersion());
                    loginMsgBuilder.configDate(ourConfigDate);
                    loginMsgBuilder.socialNetworkDate(ourSocialNetworkDate);
                    request = loginMsgBuilder.build();

                }
                // Both login types carry the transport public key and the computer properties.
                request.setTransportPublicKey(new X509PublicKey(identityInfo.getTransportKeyPair().getPublic()));

                Properties props = new Properties();
                app.addComputerProperties(props);
                request.setProperties(props);

                // Values from the constructor are set on the request only when both are present,
                // replacing what the builder took from the UI request.
                if (externalAuthenticatorSessionId != null && challengeResponse != null) {
                    request.setChallengeResponse(challengeResponse);
                    request.setExternalAuthenticatorSessionId(externalAuthenticatorSessionId);
                }

                log.info("" + request);
                BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage> requester =
                    new BlockingRequester<CPCLoginMessage, CPCLoginResponseMessage>(cpcPeer, request).setWaitTime(waitTime);
                // Blocks up to waitTime; null on timeout.
                msg = requester.sendAndBlock();
                handleResponse(msg);
                // Allow this to timeout client/server side?
                if (msg == null) {
                    // handleResponse has already recorded CPC_UNAVAILABLE; the timeout also
                    // schedules a retry in 15 minutes.
                    setReauthorizeInterval("Login request timed out.");
                    return;
                }

                log.info("" + msg);
            }

            //
            // Access the login response
            //

            Set<Enum<?>> errors = msg.errorSet();
            assert !msg.isSuccess() || msg.getLicense() != null; // All success messages should have a valid license

            // Error checks run in this order and the first match ends the attempt. For a sent
            // login, handleResponse has already copied every error into uiResponse; a forced
            // response skips that step, so only the errors added below reach the UI.
            if (errors.contains(Login.BLOCKED_REGISTRATION)) {
                log.warn("Unable to register, cpc blocked registration.");
                return;
            }

            // A busy server ends the attempt and schedules a retry in 15 minutes.
            if (errors.contains(Login.TOO_BUSY)) {
                setReauthorizeInterval("Server too busy during login.");
                return;
            }

            if (errors.contains(Login.DEFERRED_PASSWORD_REQUIRES_EXISTING_USER)) {
                DebugException e = new DebugException("*** CONFIGURATION ERROR ***  Using a deferred password requires an existing user! "
                    + "config.servicePeerConfig.authority.password=${deferred}");
                log.error("*** CONFIGURATION ERROR ***  Using a deferred password requires an existing user!", e);
                return;
            }

            // Blocked clients end the attempt and schedule a retry in 15 minutes.
            if (errors.contains(Login.CLIENTS_BLOCKED)) {
                setReauthorizeInterval("Unable to reauthorize, cpc blocked auto reauthorization until DB reload.");
                return;
            }

            // Check for Reauthorize Errors (missing/bad guid, username, password, license)
            // and Duplicate Guid
            CPErrors.Reauthorize reauthError = CPErrors.Error.getReauthorizeError(errors);
            // A reauthorize error deauthorizes the app. If the server also assigned a new GUID,
            // the app is deauthorized onto it and the UI errors are replaced by REATTEMPT_LOGIN so
            // the UI logs in again.
            if (reauthError != null) {
                if (msg.getNewGuid() != null) {
                    log.info("REASSIGN IDENTITY from " + oldGuid + " to " + msg.getNewGuid());
                    app.deauthorize(msg.getNewGuid(), false, reauthError, "Failed to reauthorize, " + reauthError.toString());
                    uiResponse.clearErrors();
                    uiResponse.addError(Login.REATTEMPT_LOGIN); // Force the UI to attempt another login
                } else {
                    app.deauthorize(reauthError, "Failed to reauthorize, " + reauthError.toString());
                }
                log.warn("Unable to reauthorize, invalid reauthorization. Might be hitting wrong server. DEAUTHORIZED!");
                return;
            }

            // TODO: Ask user for permission to force
            // 1. register, 2. force login
            if (errors.contains(Login.DUPLICATE_GUID)) {
                // A duplicate GUID is handled locally: a fresh GUID is generated, the app is
                // deauthorized onto it, and the UI is told to reattempt the login.
                long newGuid = Computer.generateId();
                app.deauthorize(newGuid, true, null, Login.DUPLICATE_GUID.name() + " NEW");
                uiResponse.clearErrors();
                uiResponse.addError(Login.REATTEMPT_LOGIN); // Force the UI to attempt another login
                log.info("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
                return;
            }

            // Two-factor: the UI gets only this error, the server's session key, and the prompt
            // text when the server sent one, so it can resend with a challenge response.
            if (errors.contains(Login.ADDITIONAL_AUTH_FACTOR_REQUIRED)) {
                if (msg.getProperty(CPCLoginResponseMessage.Property.TWO_FACTOR_PROMPT.name()) != null) {
                    uiResponse.setProperty(LoginResponseMessage.Property.TWO_FACTOR_PROMPT.name(),
                        msg.getProperty(CPCLoginResponseMessage.Property.TWO_FACTOR_PROMPT.name()));
                }
                uiResponse.clearErrors();
                uiResponse.setExternalAuthenticatorSessionKey(msg.getExternalAuthenticatorSessionKey());
                uiResponse.addError(Login.ADDITIONAL_AUTH_FACTOR_REQUIRED);
                log.info("Server requested a two factor auth code. externalAuthenticatorSessionId={}", msg.getExternalAuthenticatorSessionKey());
                return;
            }

            // A slave cluster reply sends the UI the master address from the reply's properties.
            // Without that property the check falls through and the success check below ends the
            // attempt.
            if (errors.contains(Login.SLAVE_CLUSTER)) {
                String masterPrimaryAddress = msg.getProperty("cpc.masterHostPort");
                if (LangUtils.hasValue(masterPrimaryAddress)) {
                    uiResponse.clearErrors();
                    uiResponse.addError(new Error(Login.SLAVE_CLUSTER));
                    uiResponse.getProperties().setProperty("cpc.masterHostPort", masterPrimaryAddress);
                    log.info("Connected to Slave cluster. Reattempt CPC login to masterPrimaryAddress=" + masterPrimaryAddress);
                    return;
                }
            }
            // END of errors

            if (!msg.isSuccess())
                return;

            // Handle Reassign Identity
            if (msg.getNewGuid() != null) {
                // On success with a new GUID, the identity is reassigned before anything else is
                // stored.
                log.info("REASSIGN IDENTITY from " + oldGuid + " to " + msg.getNewGuid() + ".");
                app.deauthorize(msg.getNewGuid(), false, null, "REASSIGN IDENTITY from " + oldGuid + " to " + msg.getNewGuid() + ".");
            }

            // Handle Social Update
            CPCSocialNetworkChangedMessage socialMsg = msg.getSocial();
            if (socialMsg != null) {
                // Compares the authority GUID before and after applying the social network, to
                // detect that a different server is now the authority.
                long oldCpcGuid = app.getCPC().getGuid();
                app.updateSocialNetwork(msg.getUserId(), Long.valueOf(socialMsg.getSocialNetworkDate()), socialMsg.getUsers(), socialMsg.getComputers(),
                    socialMsg.getTargetComputerUsages(), socialMsg.isReset(), false);
                if (oldCpcGuid != app.getCPC().getGuid()) {
                    // Cpc has changed, the current connection is no longer the authority
                    cpcStillConnected = false;
                    long newCpcGuid = app.getCPC().getGuid();
                    log.info("AUTH: Authority GUID changed. oldCpcGuid={}, newCpcGuid={}", oldCpcGuid, newCpcGuid);
                }
            }

            // Config reconciliation runs only while the connected peer is still the authority; the
            // side with the newer config date wins.
            if (cpcStillConnected) {
                // Resolve Server Configs
                Long ourConfigDate = app.getConfig().configDateMs.getValue();
                Long cpcConfigDate = msg.getConfigDate();
                Stopwatch sw = new Stopwatch();
                log.info("Begin resolving config - ourConfigDate={}, cpcConfigDate={}", ourConfigDate, cpcConfigDate);
                // With no config at the CPC, a brand new client first applies the server's default
                // XML when one came, then pushes its own config.
                if (cpcConfigDate == null) {
                    // CPC doesn't have a config
                    logConfig("Config: No CPC config; store ours at CPC", ourConfigDate, cpcConfigDate);
                    String defaultConfigXml = msg.getConfigXml();
                    if (ourConfigDate == null && defaultConfigXml != null) {

                        app.getConfigUpdater().applyDefaultConfigFromAuthority(defaultConfigXml, "AUTH_APPLY_DEFAULT_CPC_CONFIG");
                        log.trace("Config: Finished saving config");
                    }

                    // Send our default or defaults updates to the authority
                    sendStoreConfig();
                    log.trace("Config: Finished sending config to CPC");
                } else if (ourConfigDate == null) {
                    // Apply CPC Existing Config
                    logConfig("Config: New local config and CPC config exists; apply CPC config", ourConfigDate, cpcConfigDate);
                    // A new client cannot go on without the server's existing config, so a missing
                    // XML throws and ends the attempt; the finally below still releases the lock.
                    if (msg.getConfigXml() == null)
                        throw new Exception("Required config xml from server is MISSING! cpcConfigDate=" + cpcConfigDate + ", autoAuthorize="
                            + autoAuthorize);
                    app.getConfigUpdater().applyConfigFromAuthority(msg.getConfigXml(), cpcConfigDate, false, true, "AUTH_APPLY_EXISTING_CPC_CONFIG");
                } else {
                    // Example: ours 2000 and CPC 1000 gives a negative result and sends ours; ours
                    // 1000 and CPC 2000 applies the CPC XML; equal dates change nothing.
                    int compareTo = cpcConfigDate.compareTo(ourConfigDate);
                    if (compareTo < 0) {
                        logConfig("Config: CPC config is OLDER; store at CPC", ourConfigDate, cpcConfigDate);
                        sendStoreConfig();
                    } else if (compareTo > 0) {
                        logConfig("Config: CPC config is NEWER; apply CPC config", ourConfigDate, cpcConfigDate);
                        app.getConfigUpdater().applyConfigFromAuthority(msg.getConfigXml(), cpcConfigDate, false, false, "AUTH_APPLY_NEWER_CPC_CONFIG");
                    } else {
                        log.info("Configs match.");
                    }
                }
                log.info("Done resolving config after {}", sw);
            }

            // Continue on if we had success
            if (msg.isSuccess() && !PeerController.validateSocialNetwork(msg.getSocial(), app.getConfig()))
                // TODO this error message isn't very user friendly?
                uiResponse.addError(Global.SYSTEM);
            else {

                //
                // Hash the password to something that can be stored on the client.
                // Note: this must always be hashed whether or not we are online or offline.
                //
                String offlinePasswordHash = app.getIdentityInfo().getOfflinePasswordHash();
                byte[] salt;
                // Auto logins reuse the stored offline hash. Manual logins hash the wire password
                // with C42V2, reusing the stored hash's salt when that hash is valid C42V2,
                // otherwise using a new salt.
                if (autoAuthorize) {
                    passwordHashv1 = offlinePasswordHash;
                } else {
                    if (LangUtils.hasValue(offlinePasswordHash) && ClientStringHasher.C42V2.isValidHash(offlinePasswordHash)) {

                        // Reuse the existing salt
                        salt = ClientStringHasher.C42V2.getSalt(app.getIdentityInfo().getOfflinePasswordHash());
                    } else {
                        salt = SaltStrategy.buildC42().generateSalt();
                    }
                    // passwordHashv1 enters here as the wire value, so when the server asked for
                    // hashing, this hashes the already hashed form.
                    passwordHashv1 = ClientStringHasher.C42V2.hash(passwordHashv1, salt);
                }

                //
                // Change configuration from CPC
                //
                boolean configChanged = false;

                AppState appState = app.getModel().getAppState();
                // The server's interval replaces any 15 minute retry set earlier in this attempt.
                long reauthorizeInterval = msg.getReauthorizeInterval();
                log.info(" AppState.reauthorizeInterval=" + reauthorizeInterval);
                appState.setReauthorizeInterval(reauthorizeInterval);
                app.getModel().setAdFeedUrl(msg.getProperty("cpc.adFeedUrl"));
                app.getModel().setTwitterConsumer(msg.getProperty("cpc.twitterConsumerKey"),
                    msg.getProperty("cpc.twitterConsumerSecret"));
                app.getModel().setSenderEmail(msg.getProperty("cpc.senderEmail"));
                app.getModel().save();

                // A websiteHost from the server updates the config, which is saved once near the
                // end only if something changed.
                Properties cpcProps = msg.getProperties();
                String websiteHost = cpcProps.getProperty("cpc.websiteHost");
                if (websiteHost != null) {
                    app.getConfig().servicePeer.centralConfig.websiteHost.setValue(websiteHost);
                    configChanged = true;
                }

                // A missing property reads as false. A change takes effect at once: turning it off
                // restarts the app and ends the attempt before app.authorize, and turning it on
                // removes the restrictions and reconnects peers on a separate thread.
                boolean originalValue = app.getModel().isRemoveCryptoRestrictions();
                boolean newValue = Boolean.valueOf(cpcProps.getProperty("cpc.removeCryptoRestrictions")).booleanValue();
                app.getModel().setRemoveCryptoRestrictions(newValue);
                app.getModel().save();

                if (originalValue != newValue) {
                    log.info("Crypto restrictions changed. original={}, new={}", originalValue, newValue);
                    if (!newValue) {
                        // if the value went from true to false, we must restart in order to add crypto restrictions
                        log.info("Restarting to re-add crypto restrictions...");
                        app.restart();
                        return;
                    } else {
                        // if the value was switched from false to true then reconnect all peers
                        // this is necessary on these connections to remove the crypto restrictions
                        app.checkAndRemoveCryptoRestrictions();
                        log.info("Reconnect all after crypto restrictions removed...");
                        reconnectAll();
                    }
                }

                // Rules exist only for manual attempts; auto attempts keep the stored rules.
                if (rules != null)
                    app.getModel().setAuthRules(rules);

                //
                // DataKey Password Handling
                //

                // Grab the previous key for this user
                SecureDataKey prevClientSecureDataKey = app.getModel().getSecureDataKey();
                // When the model holds no key yet, the key just sent in a manual login counts as
                // the previous one.
                if (prevClientSecureDataKey == null && request != null) {
                    prevClientSecureDataKey = request.getSecureDataKey();
                }

                // Actual password changed requests from the UI
                boolean manual = uiRequest != null || autoRegister;

                // Stores the login result, identity and client-side hash; request is null for a
                // forced reauthorize.
                app.authorize(request, msg, passwordHashv1, manual, autoAuthorize, deferred);

                //
                // CREATE_ARCHIVE_KEY logic follows
                //
                try {
                    if (log.isTraceEnabled())
                        log.trace("CREATE_ARCHIVE_KEY:: autoAuthorize={}, deferred={}, messageSecureDataKey={}, prevClientSecureDataKey={}, dataKeyExists={}",
                            autoAuthorize, deferred, prevClientSecureDataKey, msg.getSecureDataKey(), app.getModel().dataKeyExists(), msg);
                    // A lost data key drops the archive key mark. A deferred manual login whose
                    // reply returns our same secure key without a plain key leaves the data key
                    // under this login's random password, so the model is marked to prompt for an
                    // archive password. A later auto login that sees a different secure key clears
                    // the mark.
                    if (app.getModel().isSecureDataKeyBad() && !app.getModel().dataKeyExists()) {
                        log.info("CREATE_ARCHIVE_KEY:: DISABLE. We lost our data key so we can't create an archive password.");
                        app.getModel().setSecureDataKeyBad(false);
                        app.getModel().save();
                    } else if (!autoAuthorize && deferred && msg.getDataKey() == null && msg.getSecureDataKey() != null) {

                        // Grab the key before it's udpated (unchanged if reset)
                        DataKey prevClientDataKey = null;
                        if (request != null) {
                            assert request.getDataKey() != null;
                            prevClientDataKey = request.getDataKey();
                        }

                        // Not autoAuthorize, unchanged keys are the data key only
                        boolean unchanged = LangUtils.equals(msg.getSecureDataKey(), prevClientSecureDataKey);
                        if (unchanged) {
                            log.info("CREATE_ARCHIVE_KEY:: ENABLE. Need to prompt user to create an archive password.");
                            // only by marking this in the model will we know to prompt the ui
                            app.getModel().setKeys(SecurityKeyType.PrivatePassword, prevClientDataKey, msg.getSecureDataKey(), msg.getSecureDataKeyQA());
                            app.getModel().setSecureDataKeyBad(true);
                            app.getModel().save();
                            // Pushes the license view to the UI after the flag changes.
                            app.getUI().sendComputerLicense(false);
                        } else if (log.isTraceEnabled()) {
                            log.trace("CREATE_ARCHIVE_KEY:: Not enabling prompt, key changed. User already existed.");
                        }
                    }
                    else if (autoAuthorize && app.getModel().isSecureDataKeyBad()) {
                        // If user changed their password then disable the warning
                        boolean changed = !LangUtils.equals(msg.getSecureDataKey(), prevClientSecureDataKey);
                        if (changed) {
                            log.info("CREATE_ARCHIVE_KEY:: DISABLE. User has created an archive password.");
                            app.getModel().setSecureDataKeyBad(false);
                            app.getModel().save();
                            app.getUI().sendComputerLicense(false);
                        } else if (log.isTraceEnabled()) {
                            log.trace("CREATE_ARCHIVE_KEY:: Not disabling, key didn't change. Still waiting for user to create.");
                        }
                    }
                } catch (Throwable e) {
                    log.warn("CREATE_ARCHIVE_KEY:: Unexpected exception.", e);
                }

                // Any later auto register is no longer the initial one.
                attemptingInitialAutoRegister = false; // Future intermittent Auto-Registers
                // With a live session, the session is marked logged in and a PeerReadyEvent
                // announces the authority to listeners; migration config is requested only in that
                // case.
                Session s = cpcPeer.getSession();
                if (s != null) {
                    log.info("CPC session is LOGGED_IN");
                    s.put("PAC.LOGGED_IN", Boolean.TRUE);
                    PeerConnectInfo authorityInfo = app.getModel().getPeerNetwork().getAuthority();
                    app.getEventBus().post(new PeerReadyEvent(cpcPeer, authorityInfo));

                    // Request the migration config files from the authority
                    if (app.getConfig().migrationConfig.migrationEnabled.getValue().booleanValue()) {
                        requestMigrationConfigFiles();
                    }
                }

                //
                // Change any alerts from CPC
                //
                boolean alertsChanged = false;
                AlertModel alerts = app.getModel().getAlerts();
                // Welcome alert handling applies to manual attempts only; the WELCOME flag in
                // config keeps the alert from being added more than once.
                if (!autoAuthorize) {
                    if (msg.isShowWelcomeAlert()) {
                        if (!app.getConfig().helpNovice.is(HelpNovice.WELCOME)) {
                            alertsChanged |= alerts.addReplace(new HelpWelcomeAlert());
                            app.getConfig().helpNovice.add(HelpNovice.WELCOME);
                            configChanged = true;
                        }
                    } else {
                        alertsChanged |= alerts.remove(HelpWelcomeAlert.GUID);
                    }
                }

                // The reassign alert also makes the replace-device option available.
                if (msg.isShowReassignIdentityAlert()) {
                    log.info("Add {}", ReassignIdentityAlert.class.getSimpleName());
                    alertsChanged |= alerts.addReplace(new ReassignIdentityAlert());
                    app.getModel().getReplaceDeviceModel().setAvailable(true);
                }

                if (msg.isShowDuplicateIdentityAlert()) {
                    alertsChanged |= alerts.addReplace(new DuplicateIdentityAlert());
                } else {
                    alertsChanged |= alerts.remove(DuplicateIdentityAlert.GUID);
                }

                // Add the replace done alert if this was a reassign identity.
                if (msg.getNewGuid() != null) {
                    // After a reassignment the pending reassign alert is swapped for the done
                    // alert, and replacing the device is marked unavailable.
                    alertsChanged |= app.getModel().getAlerts().remove(ReassignIdentityAlert.GUID);
                    alertsChanged |= app.getModel().getAlerts().addReplace(new ReassignIdentityDoneAlert());
                    app.getModel().getReplaceDeviceModel().setAvailable(false);
                }
                // The model is saved and observers are notified once, and only when an alert
                // actually changed.
                if (alertsChanged) {
                    app.getModel().save();
                    app.getModel().getAlerts().notifyObservers();
                    app.getModel().getReplaceDeviceModel().notifyObservers();
                }

                // Save the config if it changed
                if (configChanged) {
                    app.getConfig().save();
                }

                // Wakes the backup connector and starts peer discovery now that the computer is
                // authorized.
                app.getBackupController().wakeupConnector(true);
                app.getPeer().startConnectionDiscovery();
                // let the ui know the config is updated
                if (cpcStillConnected)
                    app.getUI().sendConfigResponse(null);

                if (cpcStillConnected) {
                    checkForLanguageUpdates(msg);
                }

                // Release everyone waiting for this authorization to complete
                while (!latches.isEmpty()) {
                    // Each waiter is released once and removed, so a latch handed out later waits
                    // for the next success.
                    CountDownLatch latch = latches.remove(0);
                    latch.countDown();
                }
            }
        } finally {
            // Unlocking lets the next waiting worker or reconnectAll thread go on; stop runs on
            // every path that got the lock.
            inprogress.unlock();
            stop();
        }
    }

    private static void logConfig(String str, Long ourConfigDate, Long cpcConfigDate) {
        log.info("{} - ourConfigDate={}, cpcConfigDate={}", str, ourConfigDate, cpcConfigDate);
    }

    /**
     * Downloads language files from the authority when its .languageVersion property differs from
     * ours. Nothing happens when the server sends no version or the local text has none. The
     * cached version changes only after a successful transfer, so a failed one is tried again at
     * the next login.
     */
    private void checkForLanguageUpdates(CPCLoginResponseMessage msg) {
        // Check for language updates
        String cpcLangVersion = msg.getProperty(".languageVersion");
        if (LangUtils.hasValue(cpcLangVersion)) {

            if (!LangUtils.hasValue(localLangVersion)) {
                localLangVersion = CPText.getString(".languageVersion");
            }
            if (LangUtils.hasValue(localLangVersion)) {

                boolean match = cpcLangVersion.equals(localLangVersion);
                if (!match) {
                    log.info("Language versions differ, requesting languages. cpcLangVersion=" + cpcLangVersion + ", localLangVersion=" + localLangVersion);
                    try {
                        LanguageUpdateClient luc = new LanguageUpdateClient(cpcPeer, "lang");
                        luc.execute();
                        localLangVersion = cpcLangVersion;
                        log.info("Language versions exchange DONE. localLangVersion=" + localLangVersion);
                    } catch (FileTransferException e) {
                        DebugException d = new DebugException("Exception transferring languages files! " + e, e);
                        log.warn(d.getMessage(), d);
                    }
                } else {
                    log.info("Language versions match. langVersion=" + localLangVersion);
                }
            }
        }
    }

    /**
     * Sets the AppState reauthorize interval to 900000 ms and logs the reason.
     */
    private void setReauthorizeInterval(String msg) {
        app.getModel().getAppState().setReauthorizeInterval(REAUTH_RETRY_INTERVAL); // Retry after 15 min
        log.warn(" " + msg + "; Reauthorization interval set to 15 minutes.");
    }

    /**
     * Turns any exception from doWork into a SYSTEM error, so finish reports the attempt as
     * failed.
     */
    @Override
    protected boolean handleException(Throwable e) {
        log.warn(e.getMessage(), e);
        uiResponse.addError(Global.SYSTEM);
        return false;
    }

    /**
     * Reports the result after doWork. A failed auto attempt refreshes the UI's license and config
     * views. A UI request gets its reply, or the reply is held back when the authority changed
     * under an HTTP session. A held-back reply is broadcast by the next worker that has no UI
     * request.
     */
    @Override
    protected void finish() throws Exception {
        try {

            for (Error e : uiResponse.getErrors()) {
                log.info("Error = " + e);
            }

            //
            // Locate the appropriate response observer
            //
            if (autoAuthorize && !uiResponse.isSuccess()) {
                app.getUI().sendComputerLicense(false);

                // TODO: This doesn't seem right or here. Leaving for now, not sure the scenario
                // where a failed reauthorize still needs the config.
                app.getUI().sendConfigResponse(null);
            }

            // On a successful UI login, leaves deferred mode and, when auto login is on, stores
            // the offline hash in the UI config.
            if (uiRequest != null) {
                if (uiResponse.isSuccess()) {
                    log.trace("LoginRequest: SUCCESS");
                    // important! check so we don't send config events multiple times
                    if (app.getModel().isLoginDeferred()) {
                        log.info("ServiceModel.loginDeferred=false  (user login success)");
                        app.getModel().setLoginDeferred(false);
                        app.getModel().save();
                    }
                    ServiceUIConfig config = app.getConfig().serviceUI;
                    if (config.autoLogin.getValue()) {
                        log.trace("LoginRequest: Store password hash in config.");
                        config.autoLoginPasswordHash.setValue(app.getIdentityInfo().getOfflinePasswordHash());
                        app.getConfig().save();
                    }
                }
                boolean isHttpMessage = uiRequest.getSession() instanceof HttpSession;
                // The HTTP reply waits because the authority changed; the follow-up reauthorize
                // sends it as a broadcast.
                if (!cpcStillConnected && isHttpMessage) {
                    waitForReauthorizeToSendLoginResponse.set(true);
                    log.info("WAIT for reauthorize to send login response.");
                } else {
                    app.getUI().sendMessage(uiRequest, uiResponse);
                    log.info("Send login response to the UI. " + uiResponse);
                    UIController.logUserActionResponse(uiResponse);
                }
            } else if (waitForReauthorizeToSendLoginResponse.get()) {
                // The broadcast carries this worker's response, not the response to the original
                // request.
                log.info("DONE waiting for reauthorize to send login response.");
                app.getUI().sendBroadcast(uiResponse);
                waitForReauthorizeToSendLoginResponse.set(false);
                log.info("Send login response to the UI. " + uiResponse);
                UIController.logUserActionResponse(uiResponse);
            }

        } finally {
            String result = uiResponse.isSuccess() ? "Success" : "Failed";
            log.info("*** END *** " + result + " after " + Formatter.getDurationString(sw.getElapsed()));

            //
            // Check to see if our auto-register may need to retry
            //
            if (autoRegister && lastAutoRegister == null) {
                // The retry goes through autoRegister, which applies its own checks and rate
                // limit.
                attemptingInitialAutoRegister = true;
                autoRegister();
            } else {
                attemptingInitialAutoRegister = false;
            }
        }
    }

    /**
     * Pushes our config and blocks up to waitTime. NOT_AUTHORIZED errors are ignored, other errors
     * go into the UI response, and a timeout schedules a retry in 15 minutes.
     */
    private void sendStoreConfig() throws Exception {
        log.info("Sending client config to server.");
        ConfigUpdater.Result sendResult = app.getConfigUpdater().sendAndBlock(waitTime);
        if (!sendResult.isSuccess()) {
            for (Enum e : sendResult.getErrors()) {
                if (e == Global.NOT_AUTHORIZED) {
                    log.debug("Ignoring NOT_AUTHORIZED error updating config: error={}", e);
                } else {
                    log.info("Error encountered when updating config: error={}", e);
                    uiResponse.addError(e);
                }
            }
            if (sendResult.isTimeout())
                setReauthorizeInterval("Store config timed out.");
        }
    }

    /**
     * Folds a server reply into uiResponse. An upgrade in progress comes first and blocks manual
     * attempts with UPGRADING; otherwise every error of a failed reply is copied, and a null reply
     * (timeout) becomes CPC_UNAVAILABLE with the address.
     */
    private void handleResponse(CPCResponseMessage msg) {
        // Don't start if there are upgrades in progress
        // This takes priority.
        if (app.isUpgrading() && !autoAuthorize)
            uiResponse.addError(Global.UPGRADING);
        else if (msg != null) {
            if (!msg.isSuccess()) {
                for (Enum e : msg.errorSet()) {
                    uiResponse.addError(e);
                }
            }
        } else {
            uiResponse.addError(Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
        }
    }

    /**
     * Chooses the password sent on the wire. Non-LDAP servers that ask for hashing get a C42 hash,
     * salted with the server's salt when one is given; LDAP, or no hashing, sends the clear
     * password.
     */
    private String getAuthorizePassword(String clearTextPassword, AuthorizeRules rules) {
        if (!rules.isLdap() && rules.isHashPassword()) {
            if (rules.getSalt() != null) {
                return StringHasher.C42.hash(clearTextPassword, rules.getSalt());
            } else {
                return StringHasher.C42.hash(clearTextPassword);
            }
        } else {
            // Sending the password on the wire.
            return clearTextPassword;
        }
    }

    /**
     * Finds an address to advertise: the listen address unless empty or wildcard, else the local
     * side of the CPC session unless loopback, else null.
     */
    private String getLocalAddress() {
        if (app.getPeer().getPeer() != null) {
            // Try the local address specified first
            String address = app.getPeer().getPeer().getLocation().getAddress();
            if (LangUtils.hasValue(address) && !InetAddressUtil.isWildcardAddress(address)) {
                return address;
            }

            // Sending a wildcard address to the authority is problematic,
            // so get the local address from the session instead.
            if (cpcPeer != null) {
                Session session = cpcPeer.getSession();
                if (session != null) {
                    Location localLocation = session.getLocalLocation();
                    if (localLocation != null) {
                        String localAddress = localLocation.getAddress();
                        if (LangUtils.hasValue(localAddress) && !InetAddressUtil.isLoopbackAddress(localAddress))
                            return localAddress;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles only USMT on Windows. The request carries the timestamp of the latest stored file
     * when the model has one; a send failure is only logged.
     */
    private void requestMigrationConfigFiles() {
        log.debug("Requesting migration config files from authority");
        MigrationToolType type = MigrationToolType.valueOf(app.getConfig().migrationConfig.migrationToolType.getValue());
        if (type == MigrationToolType.USMT && SystemProperties.isOs(Os.Windows)) {
            SystemMigrationMessages.UsmtFilesRequestMessage.Builder builder = SystemMigrationMessages.UsmtFilesRequestMessage.newBuilder();
            Long lastRequestMs = app.getModel().getMigrationLatestStoredFileTimestamp();
            if (lastRequestMs != null) {
                builder.setLatestStoredFileTimestamp(lastRequestMs);
            }

            try {
                app.getPeer().getCPC().getSession().sendMessage(ProtoFactory.wrapMessage(builder.build()));
            } catch (MessageException e) {
                log.warn("Failed to request USMT config files from authority", e);
            }
        }
    }

    /**
     * Runs on a daemon thread so the caller, which may be the worker holding the lock, is not
     * blocked. It waits up to 60 s for the lock so peers reconnect after the running
     * authorization; after that it reconnects without the lock.
     */
    public static void reconnectAll() {
        log.debug("Spawn thread to async reconnect all peers.");
        Thread thread = new Thread("ReconnectAll") {

            @Override
            public void run() {
                try {
                    // Wait for a running authorization to finish first
                    boolean locked = inprogress.tryLock(60, TimeUnit.SECONDS);
                    if (!locked) {
                        log.warn("Reconnecting all peers, failed to wait for Authorizer to finish. "
                            + "Reconnecting during auth could cause unpredictable results. Going ahead anyhow.");
                        app.getPeer().reconnectAll();
                        return;
                    }

                    try {
                        app.getPeer().reconnectAll();
                    } finally {
                        inprogress.unlock();
                    }
                } catch (Throwable e) {
                    log.warn("Failed to reconnect all peers", e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The label follows the same order as doWork: REGISTER, then LOGIN for a password login, else
     * REAUTH; the password shows only as present or absent.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");

        if (register) {
            builder.append("REGISTER");
            builder.append(", username=").append(username);
            builder.append(", passwordExists=").append(LangUtils.hasValue(clearTextPassword));
            builder.append(", regKey=").append(regKey);
            builder.append(", autoRegister=").append(autoRegister);
            builder.append(", firstName=").append(firstName);
            builder.append(", lastName=").append(lastName);
        } else if (!autoAuthorize) {
            builder.append("LOGIN");
            builder.append(", username=").append(username);
            builder.append(", passwordExists=").append(LangUtils.hasValue(clearTextPassword));
        } else {
            builder.append("REAUTH");
            builder.append(", username=").append(username);
        }
        builder.append("]");

        return builder.toString();
    }

}
