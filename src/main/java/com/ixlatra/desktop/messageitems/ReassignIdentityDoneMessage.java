/*
 * Shows the alert that follows a finished identity reassignment. Title and body are looked up
 * under keys built from the IAlert interface name, this class's simple name and a suffix. Both are
 * filled with the application name and the display name of this computer from the social network
 * model.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.ReassignIdentityDoneAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class ReassignIdentityDoneMessage extends MessageItem {

    public ReassignIdentityDoneMessage(Composite parent, ReassignIdentityDoneAlert alertData) {
        super(parent, 64, alertData);
    }

    @Override
    public String generateBody() {
        String computerName = SocialNetworkModel.getInstance().getMyComputer().getDisplayName();
        // With these names the key is "IAlert.ReassignIdentityDoneMessage.message", and
        // generateTitle builds the matching ".title" key; a subclass would look up keys under its
        // own simple name.
        String key = IAlert.class.getSimpleName() + "." + getClass().getSimpleName() + ".message";
        return CPText.getString(key, CPText.getAppName(), computerName);
    }

    @Override
    public String generateTitle() {
        String computerName = SocialNetworkModel.getInstance().getMyComputer().getDisplayName();
        String key = IAlert.class.getSimpleName() + "." + getClass().getSimpleName() + ".title";
        return CPText.getString(key, CPText.getAppName(), computerName);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
