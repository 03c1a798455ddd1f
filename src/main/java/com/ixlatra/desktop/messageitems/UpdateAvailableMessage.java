/*
 * Shows an update-available alert whose body carries the application name and the URL taken from
 * the alert.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.UpdateAvailableAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class UpdateAvailableMessage extends MessageItem {

    public UpdateAvailableMessage(Composite parent, UpdateAvailableAlert alert) {
        super(parent, 64, alert);
    }

    /**
     * Narrows the inherited alert field to its concrete type; the constructor passes only an
     * UpdateAvailableAlert to the superclass.
     */
    private UpdateAvailableAlert getAlert() {
        return (UpdateAvailableAlert) alert;
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.updateAvailable.title");
    }

    @Override
    public String generateBody() {
        String appName = CPText.getAppName();
        String url = getAlert().getUrl();
        return CPText.getString("alert.updateAvailable.message", appName, url);
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

}
