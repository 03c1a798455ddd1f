/*
 * Holds alerts keyed by guid in an LRICache of size 100, with two flags telling whether an alert,
 * and one with flag bit 1, arrived since the flags were last cleared. add skips a guid whose
 * current alert has not expired; otherwise it stores the alert, sets the flags and may write a
 * history entry. cleanup drops expired alerts and update-available alerts no newer than the
 * running version, and list runs cleanup before copying values out. Removing the last alert
 * through remove, cleanup or removeType clears both flags.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LRICache;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlertModel extends Model implements Serializable {
    private static final long serialVersionUID = -7065600987568480434L;
    private static final Logger log = LoggerFactory.getLogger(AlertModel.class);

    private final LRICache<String, IAlert> alerts = new LRICache<String, IAlert>(100);
    private boolean newAlert = false;
    private boolean newDesktopAlert = false;

    public AlertModel() {
    }

    public void clear() {
        alerts.clear();
        newAlert = false;
        newDesktopAlert = false;
    }

    public List<IAlert> list() {
        cleanup();

        final List<IAlert> list = new ArrayList<IAlert>();
        final Iterator iter = alerts.values().iterator();
        while (iter.hasNext()) {
            final IAlert a = (IAlert) iter.next();
            list.add(a);
        }
        return list;
    }

    public IAlert get(String guid) {
        return alerts.get(guid);
    }

    //
    // Add unless there is an un-expired alert currently.
    //
    public boolean add(IAlert alert) {
        final IAlert existing = get(alert.getGuid());
        // Example: an unexpired alert with the same guid makes add return false with the flags
        // untouched, while an expired one is overwritten.
        if (existing != null && !existing.isExpired()) {
            return false;
        } else {
            alerts.put(alert.getGuid(), alert);

            newAlert = true;
            // The |= keeps a pending desktop flag set when a later alert lacks flag 1.
            newDesktopAlert |= alert.isFlags(1);

            if (LangUtils.hasValue(alert.getHistoryMessage())) {
                final String appName = CPText.getAppName();
                final Object[] objectArray = alert.getHistoryMessageObjects();
                final List<Object> objectList = new ArrayList<Object>();
                // The app name goes first, so the history message sees it before the alert's own
                // objects; alert objects [a, b] become [appName, a, b].
                objectList.add(appName);
                for (Object o : objectArray) {
                    objectList.add(o);
                }

                // Flag 2 selects warning level for the history entry; otherwise it is logged as
                // info.
                if (alert.isFlags(2)) {
                    HistoryLogger.warning(alert.getHistoryMessage(), objectList.toArray());
                } else {
                    HistoryLogger.info(alert.getHistoryMessage(), objectList.toArray());
                }
            }

            return true;
        }
    }

    //
    // Removes any existing alert(s), then adds the supplied
    // alert.
    //
    public boolean addReplace(IAlert alert) {
        // After the removal add finds no existing entry, so it stores the alert and the result is
        // true.
        boolean changed = remove(alert.getGuid());
        changed |= add(alert);
        return changed;
    }

    public boolean remove(String guid) {
        final IAlert alert = alerts.remove(guid);
        if (alerts.isEmpty()) {
            // Both flags reset only when the cache becomes empty, not on every removal.
            clearNewAlert();
        }
        return (alert != null);
    }

    public boolean cleanup() {
        boolean removed = false;
        boolean desktopAlertExists = false;

        synchronized (alerts) {
            final Iterator iter = alerts.keySet().iterator();
            while (iter.hasNext()) {
                final String key = (String) iter.next();
                final IAlert a = alerts.get(key);

                if (isCleanupAlert(a)) {
                    iter.remove();
                    removed = true;
                } else {
                    // Only alerts that survive cleanup count toward the desktop flag, and any flag
                    // 1 bit is enough.
                    desktopAlertExists |= a.isAnyFlags(1);
                }
            }
            if (alerts.isEmpty()) {
                clearNewAlert();
            }
        }

        if (!desktopAlertExists) {
            // newDesktopAlert is cleared when no remaining alert has flag 1, while newAlert keeps
            // its value unless the cache is empty.
            newDesktopAlert = false;
        }

        return removed;
    }

    private boolean isCleanupAlert(IAlert a) {
        if (a.isExpired()) {
            return true;
        }
        if (a instanceof UpdateAvailableAlert) {
            final UpdateAvailableAlert uaa = (UpdateAvailableAlert) a;
            // Example: an available version equal to the running version counts as not newer, so
            // the alert is removed.
            if (uaa.getAvailableVersion() <= CPVersion.getVersion()) {
                return true;
            }
        }
        return false;
    }

    public void clearNewAlert() {
        newAlert = false;
        newDesktopAlert = false;
    }

    public boolean isNewAlert() {
        return newAlert;
    }

    public boolean isNewDesktopAlert() {
        return newDesktopAlert;
    }

    public boolean removeType(Class<?> type) {
        boolean removed = false;

        synchronized (alerts) {
            final Iterator iter = alerts.keySet().iterator();
            while (iter.hasNext()) {
                final String key = (String) iter.next();
                final IAlert a = alerts.get(key);

                // isInstance also matches subclasses of type.
                if (type.isInstance(a)) {
                    iter.remove();
                    removed = true;
                }
            }
            if (alerts.isEmpty()) {
                clearNewAlert();
            }
        }

        return removed;
    }

    public void log() {
        try {
            log.info("AlertModel.newAlert=" + newAlert);
            log.info("AlertModel.newDesktopAlert=" + newDesktopAlert);
            // list() runs cleanup first, so logging can remove expired alerts.
            for (IAlert a : list()) {
                log.info("AlertModel.alert=" + a);
            }
        } catch (Throwable t) {
            log.warn(t.toString(), t);
        }
    }

    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("AlertModel[ ");
        buf.append(alerts);
        buf.append(" ]");
        return buf.toString();
    }
}
