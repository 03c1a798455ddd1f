/*
 * Wraps an alert so it can be sorted for display, mapping it to an ordinal of the backup panel's
 * message priority enum.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.alert.HelpWelcomeAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.desktop.interfaces.ISortableElement;
import com.ixlatra.desktop.task.backup.BackupPanel;

/**
 * Works just like an IAlert but also takes care of greater level of ordering than is needed by the service.
 *
 */
public class AlertModel implements ISortableElement {
    private final IAlert alert;

    public AlertModel(IAlert alert) {
        this.alert = alert;
    }

    public IAlert getAlert() {
        return alert;
    }

    @Override
    public int getPriority() {
        // The checks run in order, so an identity-reassignment or welcome alert keeps its own
        // priority even if it also carries the warning flag. The value is the enum ordinal, so
        // reordering the enum changes the sort order.
        if (alert instanceof ReassignIdentityAlert) {
            return BackupPanel.MessagePriority.REASSIGN_IDENTITY.ordinal();
        } else if (alert instanceof HelpWelcomeAlert) {
            return BackupPanel.MessagePriority.WELCOME.ordinal();
        } else if (alert.isFlags(2)) { // warning flag
            return BackupPanel.MessagePriority.ALERT_WARNINGS.ordinal();
        }

        return BackupPanel.MessagePriority.ALERT_GENERAL.ordinal();
    }

    @Override
    public String toString() {
        return alert.toString();
    }
}
