/*
 * Shows a system error alert with fixed title and body strings. It uses the error style, where
 * every other message item here uses the default style.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.widgets.Composite;

public class SystemErrorMessage extends MessageItem {

    public SystemErrorMessage(Composite parent, SystemErrorAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.systemError.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("error.global.system");
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.ERROR_STYLE;
    }

}
