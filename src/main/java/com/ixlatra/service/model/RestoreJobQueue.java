/*
 * Keeps restore jobs keyed by restore id in insertion order, plus the id of one requested job. Map
 * access is synchronized on the queue, while add and remove notify observers after the lock is
 * released. The requested id is transient, so a deserialized queue keeps its jobs but has no
 * request.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RestoreJobQueue extends Model implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(RestoreJobQueue.class);

    private static final long serialVersionUID = -5585551359928346827L;

    private final LinkedHashMap<Long, RestoreJob> items = new LinkedHashMap<>();
    /**
     * 0 means no request; getRequested treats any id at or below 0 as none.
     */
    private transient long requestedRestoreId = 0;

    public synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public synchronized void clear() {
        this.items.clear();
        this.requestedRestoreId = 0;
    }

    public synchronized RestoreJob getRequested() {
        if (requestedRestoreId > 0) {
            return this.items.get(requestedRestoreId);
        } else {
            return null;
        }
    }

    public synchronized long getRequestedRestoreId() {
        return requestedRestoreId;
    }

    /**
     * Ignored unless a job with that id is queued: setting 7 with no job 7 keeps the previous
     * request.
     */
    public synchronized void setRequestedRestoreId(long requestedRestoreId) {
        if (this.items.containsKey(requestedRestoreId)) {
            this.requestedRestoreId = requestedRestoreId;
        }
    }

    public synchronized List<RestoreJob> list() {
        return new ArrayList<RestoreJob>(this.items.values());
    }

    public void add(final RestoreJob ri) {
        add(ri, true);
    }

    /**
     * Adding an existing id replaces that job but keeps its original place in the order.
     */
    public void add(final RestoreJob ri, boolean notify) {
        synchronized (this) {
            this.items.put(ri.getRestoreId(), ri);
        }
        if (notify) {
            notifyObservers();
        }
        log.info(getClass().getSimpleName() + ".add()=" + ri);
    }

    /**
     * Removing the requested job also clears the request; an unfinished job is marked canceled; an
     * unknown id returns null without notifying.
     */
    public RestoreJob remove(long id) {
        RestoreJob ri = null;
        synchronized (this) {
            ri = this.items.remove(id);
            if (id == this.requestedRestoreId) {
                this.requestedRestoreId = 0;
            }
        }

        if (ri != null) {
            if (!ri.isCompleted()) {
                ri.setCanceled(true);
            }
            log.info(getClass().getSimpleName() + ".remove()=" + ri);
            notifyObservers();
        }

        return ri;
    }

    public synchronized RestoreJob get(long id) {
        return this.items.get(id);
    }

    /**
     * Catches everything so that logging the queue never throws to the caller.
     */
    public void log() {
        try {
            if (!this.isEmpty()) {
                for (RestoreJob ri : list()) {
                    log.info(getClass().getSimpleName() + "=" + ri);
                }
            } else {
                log.info(getClass().getSimpleName() + "=EMPTY");
            }
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }
}
