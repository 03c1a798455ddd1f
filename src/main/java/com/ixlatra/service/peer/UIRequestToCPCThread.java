/*
 * Runs one UI request against the CPC peer on its own thread and, in the finally block of run,
 * sends the UI response back however run ends. run connects or reuses a connection and, if
 * required, waits for the login flag in the peer session. It then sends the CPC request with this
 * object as the reply receiver and blocks on a condition for up to 30 seconds. The peer calls the
 * receiveMessage overload that matches the reply type. The typed overloads copy data into
 * uiResponse and then pass the reply to the generic overload, which records errors and wakes run.
 * The lock and condition are the only state shared between the sending thread and the callback
 * thread.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.cpc.message.CPCAddFriendResponseMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCSsoAuthInitiateResponseMessage;
import com.ixlatra.common.cpc.message.CPCUserComputerUsagesResponseMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.AddFriendResponseMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.IServiceResponseMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateResponseMessage;
import com.ixlatra.service.ui.message.UserComputerUsagesResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyTrayResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.LangUtils;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class UIRequestToCPCThread extends Thread implements IMessageReceiverProxyTarget {
    private static final Logger log = LoggerFactory.getLogger(UIRequestToCPCThread.class);

    /**
     * Milliseconds run waits for a signal after sending (30000). The security-key overload waits
     * 200 ms less so that it can still signal before run gives up.
     */
    private static final long WAIT_FOR_CPC = 30 * 1000;
    private final CPService app;
    private final CPCRequestMessage cpcRequest;
    private final IMessage uiRequest;
    private final IServiceResponseMessage uiResponse;

    /**
     * Default of 60000 ms, used both as the connectCPC timeout and as the total budget, counted
     * from the start of run, for polling the login flag.
     */
    private long cpcWaitToConnect = 60 * 1000;
    /**
     * When true (the default), connectCPC is allowed to use a deauthorized connection, and run
     * skips the login check entirely.
     */
    private boolean evenIfDeauthorized = true;

    /**
     * run holds this lock from before sendRequest until await releases it, so a reply arriving on
     * another thread blocks in receiveMessage until run is waiting and its signal is not lost.
     */
    private final transient ReentrantLock waitForCpcLock = new ReentrantLock();
    final transient Condition waitCondition = waitForCpcLock.newCondition();

    /**
     * uiResponse is filled in by the callbacks and is sent as the reply to uiRequest when run
     * finishes.
     */
    public UIRequestToCPCThread(final CPService app, final CPCRequestMessage cpcRequest, final IMessage uiRequest,
            final IServiceResponseMessage uiResponse) {
        this.app = app;
        this.cpcRequest = cpcRequest;
        this.uiRequest = uiRequest;
        this.uiResponse = uiResponse;
    }

    /**
     * Fluent setter; it only has an effect if called before start(), because run reads the field.
     */
    public UIRequestToCPCThread setCpcWaitToConnectAndLogin(final long millis) {
        this.cpcWaitToConnect = millis;
        return this;
    }

    public UIRequestToCPCThread setCpcConnectEvenIfDeauthorized(final boolean connectIfDeauthorized) {
        this.evenIfDeauthorized = connectIfDeauthorized;
        return this;
    }

    @Override
    public void run() {
        try {
            log.trace("CONNECT to CPC");
            final long start = System.currentTimeMillis();
            // Sampled before connectCPC, because after that call the peer may be connected either
            // way; only a connection that already existed triggers Authorizer.reauthorize below.
            final boolean alreadyConnected = this.app.getPeer().isConnected(this.app.getCPC().getGuid());
            final RemotePeer cpc = this.app.getPeer().connectCPC(this.evenIfDeauthorized, this.cpcWaitToConnect);
            // A null peer means no connection within cpcWaitToConnect. An upgrade is reported as
            // UPGRADING instead of CPC_UNAVAILABLE, and the return still reaches the finally block
            // that sends the UI response.
            if (cpc == null) {
                if (this.app.isUpgrading()) {
                    log.debug("Upgrading.");
                    this.uiResponse.addError(CPErrors.Global.UPGRADING);
                }
                else {
                    log.trace("Unable to connect to CPC.");
                    this.uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, this.app.getCPC().getFullAddress());
                }
                return;
            }
            if (!this.evenIfDeauthorized && !isLoggedIn(cpc)) {
                if (alreadyConnected) {
                    Authorizer.reauthorize();
                }
                // Polls every 100 ms against the same start time as the connect step; if
                // connecting took 45 s of a 60 s budget, at most about 15 s of polling remain.
                while (!isLoggedIn(cpc) && (System.currentTimeMillis() - start < this.cpcWaitToConnect)) {
                    ThreadUtils.delay(100);
                }
                if (!isLoggedIn(cpc)) {
                    // Caught by the outer catch below and turned into a SYSTEM error.
                    throw new DebugException("Unable to send request to CPC, connected but not authorized. "
                            + this.cpcRequest);
                }
            }
            boolean signaled = false;
            try {
                this.waitForCpcLock.lockInterruptibly();
                log.trace("SEND " + this.cpcRequest);
                // Passes this object as the receiver, so the peer's reply comes back through one
                // of the receiveMessage overloads.
                final boolean sent = this.app.getPeer().sendRequest(cpc, this.cpcRequest, this);
                if (!sent) {
                    log.trace("Unable to send, probably not connected to CPC.");
                    this.uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, this.app.getCPC().getFullAddress());
                    return;
                }
                else {
                    log.trace("WAIT for CPC response.");
                    // Returns true if a callback signals, or false once WAIT_FOR_CPC elapses.
                    signaled = this.waitCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
                }
            }
            catch (final InterruptedException e) {
                // Treated as no response below
            }
            finally {
                this.waitForCpcLock.unlock();
            }
            // Still false after a timeout or an interrupt while waiting; both are reported to the
            // UI as CPC_UNAVAILABLE.
            if (!signaled) {
                log.trace("No CPC response, done waiting for response.");
                this.uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, this.app.getCPC().getFullAddress());
            }
        }
        catch (final Throwable e) {
            // Any failure, including the authorization DebugException, becomes a SYSTEM error on
            // the UI response.
            log.warn(e.toString(), e);
            this.uiResponse.addError(CPErrors.Global.SYSTEM);
        }
        finally {
            log.trace("SEND UI response - " + this.uiResponse);
            // Runs on every path, including the early returns, so the UI always receives a reply
            // to uiRequest.
            this.app.getUI().sendResponse(this.uiRequest, this.uiResponse);
            UIController.logUserActionResponse(this.uiResponse);
        }
    }

    /**
     * Reads the Boolean stored under "PAC.LOGGED_IN" in the peer session; a missing session or key
     * counts as not logged in.
     */
    private boolean isLoggedIn(final RemotePeer cpc) {
        if (cpc.getSession() != null) {
            final Boolean connected = (Boolean) cpc.getSession().get("PAC.LOGGED_IN");
            if (connected != null) {
                return connected;
            }
        }
        return false;
    }

    /**
     * Copies every error enum from a failed reply onto uiResponse and then wakes run. The typed
     * overloads call this last so their data is set before run resumes and sends the response.
     */
    public void receiveMessage(final CPCResponseMessage cpcResponse) {
        log.trace("RECEIVE - " + cpcResponse);
        if (!cpcResponse.isSuccess()) {
            final Set<Enum<?>> errors = cpcResponse.errorSet();
            for (final Enum e : errors) {
                this.uiResponse.addError(e);
            }
        }
        try {
            this.waitForCpcLock.lockInterruptibly();
            this.waitCondition.signalAll();
        }
        catch (final InterruptedException e1) {
            return;
        }
        finally {
            this.waitForCpcLock.unlock();
        }
    }

    /**
     * A successful key goes straight into a WebLoginKeyResponseMessage, or is built into a full
     * login URL for the tray response; a failed reply only falls through to the error handling.
     */
    public void receiveMessage(final CPCWebLoginKeyResponseMessage msg) {
        if (msg.isSuccess()) {
            if (this.uiResponse instanceof WebLoginKeyResponseMessage) {
                final WebLoginKeyResponseMessage myResponse = (WebLoginKeyResponseMessage) this.uiResponse;
                myResponse.setKey(msg.getKey());
            }
            else if (this.uiResponse instanceof WebLoginKeyTrayResponseMessage) {
                final WebLoginKeyTrayResponseMessage myResponse = (WebLoginKeyTrayResponseMessage) this.uiResponse;
                String host = this.app.getConfig().servicePeer.centralConfig.websiteHost.getValue();
                if (!LangUtils.hasValue(host)) {
                    host = CPText.getString("url.defaultWebsiteHost");
                    if (!LangUtils.hasValue(host)) {
                        host = "http://www." + CPService.getAppBaseName().toLowerCase() + ".com";
                    }
                }
                String autoLoginString;
                String url;
                // Consumer builds use the cid/user query, while business and other builds use tt.
                // Only consumer and business URLs go through toSecureUrl.
                if (this.app.getConfig().orgType.isConsumer()) {
                    autoLoginString = "?cid=app.loginForm&user=" + msg.getKey() + "&computer=" + this.uiRequest.getRemoteId();
                    url = CPText.getString("url.account", host);
                    url = UrlUtil.toSecureUrl(url);
                }
                else if (this.app.getConfig().orgType.isBusiness()) {
                    autoLoginString = "?tt=" + msg.getKey() + "&computer=" + this.uiRequest.getRemoteId();
                    url = CPText.getString("url.account", host);
                    url = UrlUtil.toSecureUrl(url);
                } else {
                    // Pro client: the account url is used as-is, not switched to https
                    autoLoginString = "?tt=" + msg.getKey() + "&computer=" + this.uiRequest.getRemoteId();
                    url = CPText.getString("url.account.proClient", host);
                }
                // For example, account URL "U", key "K" and remote id 7 give "U?tt=K&computer=7"
                // outside consumer builds.
                myResponse.setValue(url + autoLoginString);
            }
            else {
                log.warn("Unknown WebLoginKey ui request.");
            }
        }
        // Called whether or not the reply succeeded, so errors are recorded and run is woken.
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Dispatches on the UI request type. The create-folder path signals through handleCreateDrive,
     * and the attach path signals itself after finishImport.
     */
    public void receiveMessage(final CPCSaveChildComputerResponseMessage msg) {
        if (this.uiRequest instanceof CreateFolderArchiveRequestMessage) {
            handleCreateDrive(msg);
        }
        else if (this.uiRequest instanceof AttachArchiveRequestMessage) {
            assert this.cpcRequest instanceof CPCSaveChildComputerMessage;
            final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) this.cpcRequest;
            finishImport(msg, lCpcRequest.getChildGuid());
            receiveMessage((CPCResponseMessage) msg);
        }
    }

    /**
     * On success, pushes the config and returns the child guid to the UI. On failure, passes the
     * ComputerConfig found under the child guid to computerConfigs.remove. In both cases it then
     * hands the reply to the generic overload.
     */
    private void handleCreateDrive(final CPCSaveChildComputerResponseMessage msg) {
        assert this.uiRequest instanceof CreateFolderArchiveRequestMessage;
        final CreateFolderArchiveResponseMessage uiDriveResponse = (CreateFolderArchiveResponseMessage) this.uiResponse;
        final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) this.cpcRequest;
        if (msg.isSuccess()) {
            this.app.getConfigUpdater().send();
            uiDriveResponse.setGuid(lCpcRequest.getChildGuid());
        }
        else {
            final ComputerConfig cc = this.app.getConfig().socialNetwork.computerConfigs
                    .get(Long.valueOf(lCpcRequest.getChildGuid()));
            if (log.isTraceEnabled()) {
                log.trace("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            this.app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Attach through network establishment finishes the import keyed by the request's source guid,
     * not a child guid.
     */
    public void receiveMessage(final CPCEstablishNetworkResponseMessage msg) {
        assert this.uiRequest instanceof AttachArchiveRequestMessage;
        assert this.cpcRequest instanceof CPCEstablishNetworkRequestMessage;
        final CPCEstablishNetworkRequestMessage lCpcRequest = (CPCEstablishNetworkRequestMessage) this.cpcRequest;
        finishImport(msg, lCpcRequest.getSrcGuid());
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Copies the friend user id even when the reply failed; the generic overload then adds any
     * errors.
     */
    public void receiveMessage(final CPCAddFriendResponseMessage msg) {
        assert this.uiResponse instanceof AddFriendResponseMessage;
        final AddFriendResponseMessage uiAddFriendResponse = (AddFriendResponseMessage) this.uiResponse;
        uiAddFriendResponse.setFriendUserId(msg.getFriendUserId());
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Copies the usages onto the UI response before run is woken.
     */
    public void receiveMessage(final CPCUserComputerUsagesResponseMessage msg) {
        assert this.uiResponse instanceof UserComputerUsagesResponseMessage;
        final UserComputerUsagesResponseMessage response = (UserComputerUsagesResponseMessage) this.uiResponse;
        response.setUsages(msg.getUsages());

        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Both the single SSO login URL and the list are copied before signaling.
     */
    public void receiveMessage(final CPCSsoAuthInitiateResponseMessage msg) {
        assert this.uiResponse instanceof SsoAuthInitiateResponseMessage;
        final SsoAuthInitiateResponseMessage response = (SsoAuthInitiateResponseMessage) this.uiResponse;
        response.setSsoLoginUrl(msg.getSsoLoginUrl());
        response.setSsoLoginUrls(msg.getSsoLoginUrls());

        receiveMessage((CPCResponseMessage) msg);
    }

    public void receiveMessage(final CPCSecurityKeyTypeResponseMessage msg) {
        // On a separate thread, wait for the Authorizer latch (a little less than WAIT_FOR_CPC)
        // before passing the response on.
        final UIRequestToCPCThread self = this;
        // Returns immediately to the peer. The spawned thread waits on the Authorizer latch for at
        // most 29800 ms, ignores interruption and then signals, so run is woken just before its
        // own 30000 ms timeout even if the latch is never released.
        new Thread(new Runnable() {

            @Override
            public void run() {
                CountDownLatch latch = Authorizer.getLatch();
                try {
                    latch.await(WAIT_FOR_CPC - 200, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {}
                self.receiveMessage((CPCResponseMessage) msg);
            }
        }).start();
    }

    /**
     * Shared by both attach paths. On success it pushes the config; on failure it passes the
     * ComputerConfig found under guid to computerConfigs.remove. It never signals, because its
     * callers do that.
     */
    private void finishImport(final CPCResponseMessage msg, final long guid) {
        if (msg.isSuccess()) {
            this.app.getConfigUpdater().send();
        }
        else {
            final ComputerConfig cc = this.app.getConfig().socialNetwork.computerConfigs.get(Long.valueOf(guid));
            if (log.isTraceEnabled()) {
                log.trace("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            this.app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
    }

}
