package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.FriendSpaceRequestAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.AppModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * Builds the message item that shows an alert from the service.
 */
public class MessageItemFactory {

    private static final Logger log = LoggerFactory.getLogger(MessageItemFactory.class);

    /**
     * @return the created item, or null when no message item shows this kind of alert
     */
    public static MessageItem createMessageItem(Composite parent, AppModel appModel, IAlert alert) {
        final MessageItem item;
        if (alert instanceof SystemErrorAlert) {
            item = new SystemErrorMessage(parent, (SystemErrorAlert) alert);
        } else if (alert instanceof RealtimeWatcherAlert) {
            item = new RealtimeWatcherMessage(parent, (RealtimeWatcherAlert) alert);
        } else if (alert instanceof ReassignIdentityAlert) {
            item = new ReassignIdentityMessage(parent, (ReassignIdentityAlert) alert);
        } else if (alert instanceof ReassignIdentityDoneAlert) {
            item = new ReassignIdentityDoneMessage(parent, (ReassignIdentityDoneAlert) alert);
        } else if (alert instanceof UpdateAvailableAlert) {
            item = new UpdateAvailableMessage(parent, (UpdateAvailableAlert) alert);
        } else if (alert instanceof FriendInviteRequestAlert) {
            item = new FriendInviteRequestMessage(parent, (FriendInviteRequestAlert) alert);
        } else if (alert instanceof FriendSpaceRequestAlert) {
            item = new FriendSpaceRequestMessage(parent, (FriendSpaceRequestAlert) alert);
        } else {
            log.debug("No message item for alert=" + alert);
            return null;
        }
        item.create();
        return item;
    }
}
