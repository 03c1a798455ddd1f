package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCStoreConfigMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.config.ConfigProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bundles up different types of requests to update the authority with the client configuration. These include normally
 * occurring updates (scheduled and explicit), updates as a result of conflicting configs, and updates that arrive after
 * performing auth.
 */
public class ConfigUpdater {
    private static final Logger log = LoggerFactory.getLogger(ConfigUpdater.class, "ConfigUpdater:: ");

    private static final long DEFAULT_JOB_DELAY = 5000;
    private static final long MAX_CONFLICT_REATTEMPTS = 5;

    private final CPService app;
    private final ScheduledExecutorService executor;
    private final AtomicBoolean sendRequested;

    private volatile Future<Result> pendingFuture;
    private volatile Future<Void> scheduledFuture;

    private ReentrantLock inProgressLock;
    private Condition requestComplete;

    // used to support notification of another thread when the requests pending that they are fulfilled
    private static final ThreadLocal<Future<Result>> myInProgressFuture = new ThreadLocal<Future<Result>>();

    // Construction / Initialization

    public ConfigUpdater(CPService app, ScheduledExecutorService executor) {
        this.app = app;
        this.executor = executor;
        this.sendRequested = new AtomicBoolean(false);
        this.inProgressLock = new ReentrantLock();
        this.requestComplete = inProgressLock.newCondition();
    }

    /**
     * A non blocking method that queues up a new send request when one is already in progress. At most only one send is
     * in progress / queued at a time.
     */
    public synchronized void send() {
        log.info("send()");

        // A scheduled send is dropped first so an explicit send never leaves a second, delayed
        // send behind it.
        cancelPendingScheduledRequest();

        // tryLock never waits: if a SendConfigUpdate job holds the lock, the request is only
        // recorded in sendRequested and picked up when the lock holder releases the lock.
        boolean acquired = inProgressLock.tryLock();
        try {
            if (acquired) {
                // Holding the lock means no job is running, so an earlier queued request is
                // covered by this submission and is cleared.
                sendRequested.set(false);
                // pendingFuture is reset to null only under inProgressLock when a job finishes, so
                // a non-null value here means a job is submitted but has not yet taken the lock.
                if (pendingFuture == null) {
                    log.debug("send(): Submitting new SendConfigUpdate job");
                    pendingFuture = executor.submit(new SendConfigUpdate());
                } else {
                    log.debug("send(): SendConfigUpdate job already submitted");
                    // A hold count above one means the running job itself called send(), so a new send is queued.
                    sendRequested.set(inProgressLock.getHoldCount() > 1);
                }
            } else {
                // in progress, we will check if one needs to be submitted when the current one completes
                log.debug("send(): Requesting new SendConfigUpdate job");
                sendRequested.set(true);
            }
        } finally {
            if (acquired) {
                inProgressLock.unlock();
            }
        }
    }

    public Result sendAndBlock(long waitTimeoutMs) {
        log.info("sendAndBlock({})", Formatter.getDurationString(waitTimeoutMs));

        Stopwatch sp = new Stopwatch();

        cancelPendingScheduledRequest();

        boolean acquired = false;
        try {
            // The whole budget may be spent here waiting for a running job; the remaining time is
            // passed on, so for a 10000 ms timeout with 3000 ms spent waiting for the lock,
            // waitForResult gets about 7000 ms.
            acquired = inProgressLock.tryLock(waitTimeoutMs, TimeUnit.MILLISECONDS);
            if (acquired) {
                if (pendingFuture == null) {
                    log.debug("sendAndBlock(): Submitting new SendConfigUpdate job");
                    pendingFuture = executor.submit(new SendConfigUpdate());
                } else {
                    log.debug("sendAndBlock(): SendConfigUpdate job already submitted");
                }

                // waitForResult reads the future from this thread-local, because pendingFuture is
                // set back to null by the job before the waiter wakes.
                myInProgressFuture.set(pendingFuture);

                // waitForResult awaits requestComplete, which releases inProgressLock so the job
                // can take it and finish.
                return waitForResult(waitTimeoutMs - sp.getElapsed());
            } else {
                log.info("Timed out ({}) waiting for previous SendConfigUpdate job to complete", sp.getElapsed());
                return Result.timeout();
            }
        } catch (InterruptedException e) {
            log.info("Thread interrupted waiting for SendConfigUpdate job to complete");
            return Result.timeout();
        } catch (Exception e) {
            log.error("An exception occurred while sending a config update to the authority.", e);
            Enum<?> error = CPErrors.Global.SYSTEM;
            return Result.fail(error);
        } finally {
            if (acquired) {
                inProgressLock.unlock();
                // Cleared only when set in this call, so a later call on this thread cannot see a
                // stale future.
                myInProgressFuture.set(null);
            }

            // Runs whether or not the lock was acquired, so a request queued during this wait is
            // not lost.
            if (sendRequested.get()) {
                log.info("Another send request was queued, submitting");
                send();
            }
        }

    }

    /**
     * A non blocking method that schedules a send request when one is not already scheduled. At most only one send is
     * scheduled at a time.
     */
    public void schedule() {
        schedule(DEFAULT_JOB_DELAY);
    }

    public void schedule(long maxDelayMs) {
        log.info("schedule({})", Formatter.getDurationString(maxDelayMs));

        // Scheduling is skipped only when the lock is free and a job is already pending; if the
        // lock is busy the delayed send is still scheduled.
        boolean acquired = inProgressLock.tryLock();
        try {
            if (acquired && pendingFuture != null) {
                log.debug("ConfigUpdate requested, but one already scheduled, ignoring");
                return;
            }
        } finally {
            if (acquired) {
                inProgressLock.unlock();
            }
        }

        // Synchronized on this, as send() and cancelPendingScheduledRequest() are, so at most one
        // scheduled send exists.
        synchronized (this) {
            if (scheduledFuture == null) {
                scheduledFuture = executor.schedule(new Callable<Void>() {
                    @Override
                    public Void call() {
                        log.info("Sending scheduled update request");
                        // Cleared before send() so that send() does not try to cancel the task
                        // that is currently running.
                        scheduledFuture = null;
                        send();
                        return null;
                    }
                }, maxDelayMs, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Not protected by the <code>inProgressLock</code>. Caller is responsible for acquiring if necessary.
     */
    private void cancelPendingScheduledRequest() {
        synchronized (this) {
            if (scheduledFuture != null) {
                // cancel(false) fails once the task has started; the field is then left for the
                // running task to clear itself.
                if (scheduledFuture.cancel(false)) {
                    log.debug("Cancelled pending scheduled send request");
                    scheduledFuture = null;
                }
            }
        }
    }

    /**
     * Updates the local config. Use with care, because it may stomp on any intermediate changes the client makes to it's
     * config before it is able to push that config back to the authority and resolve any conflicts. It is safe to call
     * this after performing auth, since presumably we have yet to make any changes on the local client.
     * <p>
     * Xml may be null when the authority has determined that the client already has the latest config, and is only
     * returning the latest config date to.
     */
    public void applyConfigFromAuthority(String configXml, Long configDate, boolean conflicting, boolean overwriteDirty,
        String caller) {
        log.info("applyConfigFromAuthority -- configDate={}, conflicting={}, overwriteDirty={}, {}", configDate, conflicting,
            overwriteDirty, caller);
        // Runs on the executor so config changes are applied in the same order as other config
        // messages.
        executor.execute(new UpdateConfigFromXml(configXml, configDate, conflicting, overwriteDirty, caller));
    }

    public void applyDefaultConfigFromAuthority(String defaultConfigXml, String caller) {
        log.info("applyDefaultConfigFromAuthority -- {}", caller);
        executor.execute(new ApplyDefaultConfigFromXml(defaultConfigXml, caller));
    }

    // Internal Implementation

    /**
     * Synchronize (update or overwrite) local config with authority. Expects only a call from the primary executor to
     * ensure proper ordering and timely handling of config change related messages.
     */
    private void updateConfig(String configXml, Long configDate, boolean conflicting, boolean overwriteDirty, String caller) {
        boolean updateXml = false;
        boolean updateDate = false;
        boolean pathVariablesReplaced = false;

        // We either retrieved a new config or only a new config date
        if (configXml != null) {
            // In a dev environment with retainLocation set, the UI port and location are kept
            // across the merge and restored afterwards.
            boolean retainLocation = SystemProperties.isDevEnv() && SystemProperties.getOptionalBoolean("retainLocation", false);
            Integer uiPort = retainLocation ? app.getConfig().serviceUI.servicePort.getValue() : null;
            String location = retainLocation ? app.getConfig().location.getValue() : null;

            String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());

            // the client only updates non dirty fields in it's config unless overwriteDirty is set
            ConfigProperties props = new ConfigProperties();
            props.setClientOnly(true);
            props.setApplyingDefaults(false);
            props.setOverwriteDirtyFields(overwriteDirty);

            app.getConfig().applyConfig(configXml, defaultBackupSetName, props);
            pathVariablesReplaced = app.getConfig().serviceBackup.backup.backupSets.isPathVariablesReplaced();

            // Restore the values retained in a dev environment
            if (uiPort != null) {
                app.getConfig().serviceUI.servicePort.setValue(uiPort);
            }
            if (location != null) {
                app.getConfig().location.setValue(location);
            }

            updateXml = true;
        } else {
            app.getConfig().configDateMs.setValue(configDate);
            updateDate = true;
        }

        // Saved before the resend so the send uses the replaced path variables.
        app.getConfig().save(false);

        if (pathVariablesReplaced) {
            log.info("Sending config back to server, path variables replaced.");
            // send() does not block; if a SendConfigUpdate is already running on this path, the
            // new send is queued.
            send();
        }

        log.info(
            "FINISH Received config from server (configDateMs={}, updateXml={}, pathVariablesReplaced={}, updateDate={}, conflicting={}, caller={}).",
            configDate, updateXml, pathVariablesReplaced, updateDate, conflicting, caller);
        app.getUI().sendConfigResponse(null);
    }

    /**
     * Makes this possible to unit test
     */
    @VisibleForTesting
    protected BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> getBlockingRequester(RemotePeer cpcPeer,
        CPCStoreConfigMessage request) {
        return new BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage>(cpcPeer, request);
    }

    /**
     * Waits more than the remaining time if necessary to receive notification that the state of myInProgressFuture has
     * completed.
     * 
     * @param waitTimeMs
     * @throws InterruptedException
     * @throws ExecutionException
     */
    private Result waitForResult(long waitTimeMs) throws InterruptedException, ExecutionException {
        Result result;
        Stopwatch sp = new Stopwatch();
        boolean complete = false;
        long remainingWait = waitTimeMs;

        // Several threads can share requestComplete, so a signal may belong to another request;
        // the loop checks this thread's own future.
        while (remainingWait > 0 && !myInProgressFuture.get().isDone()) {
            log.trace("Waiting for result, remainingWait={}", remainingWait);

            // may return before the future is done if the condition was signaled for another request
            complete = requestComplete.await(remainingWait, TimeUnit.MILLISECONDS);

            // if the condition was signaled see if there was a race condition and that a signal will come after we wait
            if (complete && !myInProgressFuture.get().isDone()) {
                // A signal may arrive just before isDone() turns true, so the future is polled for
                // at most 50 ms before waiting on the condition again.
                long waitForDone = Math.min(remainingWait, 50);
                try {
                    myInProgressFuture.get().get(waitForDone, TimeUnit.MILLISECONDS);
                    log.debug("Race condition detected and resolved");
                } catch (TimeoutException e) {
                    // ignore, either waitForDone expired before done or something is wrong, lets wait again on the condition
                    log.debug("Spurious wakeup detected, waiting again on condition");
                }
            }

            remainingWait = waitTimeMs - sp.getElapsed();
        }

        // If the loop never waited because the future was already done, complete stays false and a
        // timeout is returned even though a result exists.
        if (complete && myInProgressFuture.get().isDone()) {
            result = myInProgressFuture.get().get();
        } else {
            result = Result.timeout();
        }

        return result;
    }

    /**
     * One send job; it may run several attempts within one call, resubmitting after each conflict.
     */
    private class SendConfigUpdate implements Callable<Result> {

        private int conflictResolutionAttempts;

        private SendConfigUpdate() {
            this.conflictResolutionAttempts = 0;
        }

        @Override
        public Result call() throws Exception {
            log.info("START SendConfigUpdate");

            RemotePeer cpcPeer = null;
            try {
                cpcPeer = app.getPeer().getCPC();
                if (cpcPeer == null || !cpcPeer.isConnected()) {
                    log.warn("ConfigUpdate not sent, not connected to CPC.");

                    Enum<?> error = CPErrors.Global.CPC_UNAVAILABLE;
                    return Result.fail(error);
                }

                if (!app.getModel().isAuthorized()) {
                    log.warn("Unable to send config to CPC, not authorized.");

                    Enum<?> error = CPErrors.Global.NOT_AUTHORIZED;
                    return Result.fail(error);
                }

                // The lock is taken only after the checks, so early failures do not block callers
                // waiting on inProgressLock.
                inProgressLock.lock();

                return syncConfigWithAuthority(cpcPeer);
            } catch (Throwable t) {
                log.error("Exception during authority validation", t.getMessage());
                throw t;
            } finally {
                // the lock is not held yet if we returned before syncing
                if (!inProgressLock.isHeldByCurrentThread()) {
                    inProgressLock.lock();
                }

                pendingFuture = null;

                log.info("COMPLETE SendConfigUpdate");

                requestComplete.signalAll();
                inProgressLock.unlock();

                if (sendRequested.get()) {
                    log.info("Another send request was queued, submitting");
                    send();
                }
            }
        }

        private Result syncConfigWithAuthority(RemotePeer cpcPeer) throws Exception {

            ServiceConfig config = app.getConfig();

            log.info("Connected and sending config (configDateMs={}).", config.configDateMs.getValue());

            Long configDate = app.getConfig().configDateMs.getValue();
            // A null or zero date means no config was ever received from the authority, so nothing
            // is sent.
            if (configDate == null || configDate == 0) {

                log.info("Unable to sync config with authority, no config date. We likely haven't initially negotiated config with server.");

                Enum<?> error = CPErrors.Config.INVALID_CONFIG;
                return Result.fail(error);
            }

            String configXml = config.toXmlString();
            CPCStoreConfigMessage request = new CPCStoreConfigMessage(config.configDateMs.getValue(), configXml);

            BlockingRequester<CPCStoreConfigMessage, CPCConfigResponseMessage> requester = getBlockingRequester(cpcPeer, request);
            CPCConfigResponseMessage response = requester.sendAndBlock();

            if (response == null) {
                boolean disconnected = requester.getResult() == BlockingRequester.Result.DISCONNECT;
                Result result = disconnected ? Result.disconnect() : Result.timeout();

                log.info("Failed sending CPCStoreConfigMessage", result);

                return result;
            }

            // A conflict still carries the authority's config, which is merged before retrying.
            boolean conflicting = response.contains(CPErrors.Config.CONFLICTING_CONFIG);
            if (response.isSuccess() || conflicting) {
                updateConfig(response.getConfigXml(), response.getConfigDate(), conflicting, false, null);

                // At most 5 retries, so a config that keeps conflicting ends as a
                // CONFLICTING_CONFIG failure instead of recursing without end.
                if (conflicting && conflictResolutionAttempts < MAX_CONFLICT_REATTEMPTS) {
                    conflictResolutionAttempts++;

                    log.info("Server returned a conflicting config (configDateMs={}), making resolution attempt {}.",
                        app.getConfig().configDateMs.getValue(), conflictResolutionAttempts);

                    // force that we won't get a conflict, and we'll be sure of stomp the counterpart on the server
                    app.getConfig().incrementConfigDate(1);

                    // update completed. next attempt will tell us if we are in sync
                    return syncConfigWithAuthority(cpcPeer);
                } else if (conflicting) {
                    Enum<?> error = CPErrors.Config.CONFLICTING_CONFIG;
                    return Result.fail(error);
                }

                return Result.success();
            } else {
                return Result.fail(response.errorSet());
            }
        }
    }

    private class UpdateConfigFromXml implements Runnable {
        private final String configXml;
        private final Long configDate;
        private final boolean conflicting;
        private final boolean overwriteDirty;
        private final String caller;

        /**
         * Convenience form that never overwrites dirty fields.
         */
        private UpdateConfigFromXml(String configXml, Long configDate, boolean conflicting, String caller) {
            this(configXml, configDate, conflicting, false, caller);
        }

        private UpdateConfigFromXml(String configXml, Long configDate, boolean conflicting, boolean overwriteDirty, String caller) {
            this.configXml = configXml;
            this.configDate = configDate;
            this.conflicting = conflicting;
            this.overwriteDirty = overwriteDirty;
            this.caller = caller;
        }

        @Override
        public void run() {
            log.info("START UpdateConfigFromXml");

            try {
                updateConfig(configXml, configDate, conflicting, overwriteDirty, caller);
            } catch (Throwable e) {
                log.error("Unable to update config, {}", e.getMessage(), e);
            }

            log.info("COMPLETE UpdateConfigFromXml");
        }
    }

    private class ApplyDefaultConfigFromXml implements Runnable {
        private final String configXml;
        private final String caller;

        private ApplyDefaultConfigFromXml(String configXml, String caller) {
            this.configXml = configXml;
            this.caller = caller;
        }

        @Override
        public void run() {
            log.info("START ApplyDefaultConfigFromXml", caller);

            try {
                String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName", app.getMyComputer().getName());
                app.getConfig().applyConfig(configXml, true, defaultBackupSetName);
                app.getConfig().save();
                app.getUI().sendConfigResponse(null);
            } catch (Throwable e) {
                log.error("Unable to apply config", caller, e.getMessage(), e);
            }

            log.info("COMPLETE ApplyDefaultConfigFromXml", caller);
        }
    }

    public static class Result {
        private enum Status {
            Success, Timeout, Disconnect, Fail
        };

        private final Status status;
        private final Set<Enum<?>> errors;

        /**
         * A null set becomes an empty set, so getErrors() never returns null.
         */
        private Result(Status status, Set<Enum<?>> set) {
            this.status = status;

            if (set == null) {
                this.errors = Collections.emptySet();
            } else {
                this.errors = set;
            }
        }

        public static Result success() {
            return new Result(Status.Success, null);
        }

        public static Result timeout() {
            return new Result(Status.Timeout, null);
        }

        public static Result disconnect() {
            return new Result(Status.Disconnect, null);
        }

        public static Result fail(Enum<?> error) {
            Set<Enum<?>> errors = new HashSet<Enum<?>>();
            errors.add(error);

            return new Result(Status.Fail, errors);
        }

        public static Result fail(Set<Enum<?>> set) {
            return new Result(Status.Fail, set);
        }

        public boolean isSuccess() {
            return Status.Success.equals(status);
        }

        public boolean isTimeout() {
            return Status.Timeout.equals(status);
        }

        public boolean isDisconnect() {
            return Status.Disconnect.equals(status);
        }

        public boolean isFail() {
            return Status.Fail.equals(status);
        }

        public Set<Enum<?>> getErrors() {
            return errors;
        }

        @Override
        public String toString() {
            return "Result [status=" + status + ", errors=" + errors + "]";
        }
    }
}
