/*
 * Shows the alert that asks for identity reassignment. Its title and body are looked up under keys
 * made of the IAlert interface name, this class's simple name and ".title" or ".message", with the
 * application name as the only argument.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.ReassignIdentityAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class ReassignIdentityMessage extends MessageItem {

    public ReassignIdentityMessage(Composite parent, ReassignIdentityAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateTitle() {
        // Here the key resolves to "IAlert.ReassignIdentityMessage.title".
        String key = IAlert.class.getSimpleName() + "." + getClass().getSimpleName() + ".title";
        return CPText.getString(key, CPText.getAppName());
    }

    @Override
    public String generateBody() {
        String key = IAlert.class.getSimpleName() + "." + getClass().getSimpleName() + ".message";
        return CPText.getString(key, CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
