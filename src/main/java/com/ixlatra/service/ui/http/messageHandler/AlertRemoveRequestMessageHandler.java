/*
 * Turns a short alert id in a remove-alert request into a fully qualified one, prefixed by the
 * package of the alert base class.
 */
package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.common.alert.AbstractAlert;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.renrilin.messaging.IMessage;

public class AlertRemoveRequestMessageHandler implements IRequestMessageHandler {

    @Override
    public void handle(final IMessage request, final CPService app) {
        final AlertRemoveMessage msg = (AlertRemoveMessage) request;
        final String alertPackageName = AbstractAlert.class.getPackage().getName();
        // Ids that already start with the package name are left alone. Any other id gets the
        // package, a dot and the id, so "Foo" becomes "com.ixlatra.common.alert.Foo". The result
        // is stored with setValue.
        if (!msg.getId().startsWith(alertPackageName)) {
            final StringBuilder alertId = new StringBuilder();
            alertId.append(alertPackageName);
            alertId.append(".");
            alertId.append(msg.getId());
            msg.setValue(alertId.toString());
        }
    }

}
