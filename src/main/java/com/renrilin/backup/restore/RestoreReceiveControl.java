/*
 * Holds the restore job, the restore environment and the current restore handler for one receiving
 * side, so a caller can set them as a restore begins and tear them down when it ends. Setting a
 * job stamps it with the current time as its session timestamp. Closing the environment also
 * closes and clears the handler, so closeRestoreEnv releases both.
 * applyRemainingDeferredRestoreMetadata does nothing once the environment is null, so it has to
 * run before closeRestoreEnv to have any effect.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.handler.RestoreEnv;
import com.renrilin.backup.handler.RestoreHandler;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.MetadataItem;

import java.util.List;

public class RestoreReceiveControl implements Control {

    private static final Logger log = LoggerFactory.getLogger(RestoreReceiveControl.class);

    private RestoreJob restoreJob;
    private RestoreEnv restoreEnv;
    private RestoreHandler restoreHandler;

    public void setRestoreJob(RestoreJob restoreJob) {
        // The assert only fires when assertions are enabled; otherwise a second call replaces the
        // earlier job and stamps the new one.
        assert (this.restoreJob == null);
        restoreJob.setSessionTimestamp(System.currentTimeMillis());
        this.restoreJob = restoreJob;
    }

    public RestoreJob getRestoreJob() {
        return this.restoreJob;
    }

    public void clearRestoreJob() {
        this.restoreJob = null;
    }

    public RestoreEnv getRestoreEnv() {
        return this.restoreEnv;
    }

    public void setRestoreEnv(RestoreEnv restoreEnv) {
        this.restoreEnv = restoreEnv;
    }

    public RestoreHandler getRestoreHandler() {
        return this.restoreHandler;
    }

    public void setRestoreHandler(RestoreHandler restoreHandler) {
        this.restoreHandler = restoreHandler;
    }

    public void applyRemainingDeferredRestoreMetadata(RestoreJob job) {
        if (this.restoreEnv != null) {
            final List<MetadataItem> allDeferredMetadata = this.restoreEnv.getAllDeferredRestoreMetadata();
            // An empty list skips both the trace and the loop. Items are applied in list order
            // through the static helper, against the job passed in rather than the stored one.
            if (allDeferredMetadata.size() > 0) {
                if (log.isTraceEnabled()) {
                    log.trace("Applying deferred restore metadata - numItems=" + allDeferredMetadata.size() + ", " + this);
                }
                for (MetadataItem metadata : allDeferredMetadata) {
                    RestoreHandler.applyMetadata(job, metadata);
                }
            }
        }
    }

    public void closeRestoreHandler() {
        final RestoreHandler handler = this.restoreHandler;
        if (handler != null) {
            handler.close();
        }
        this.restoreHandler = null;
    }

    /**
     * The environment is closed before the handler, and both fields end up null whether or not
     * they were set.
     */
    public void closeRestoreEnv() {
        final RestoreEnv env = this.restoreEnv;
        if (env != null) {
            env.close();
        }
        // Need to close the restore handler as well
        closeRestoreHandler();
        this.restoreEnv = null;
    }

    /**
     * The body is empty, so this control never throws, and every check made through it passes.
     */
    @Override
    public void check() throws ControlException {

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        sb.append(", hasRestoreEnv=").append(this.restoreEnv != null);
        sb.append(", hasRestoreJob=").append(this.restoreJob != null);
        sb.append(" ]");
        return sb.toString();
    }
}
