/*
 * Shows a restore-success message that has no alert behind it. The title is fixed text, and the
 * body starts empty until setLocationLink supplies the restore location. The message id is the
 * class name, so every instance shares one id.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import java.io.Serializable;

import org.eclipse.swt.widgets.Composite;

public class RestoreSuccessMessage extends MessageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public RestoreSuccessMessage(Composite parent) {
        super(parent, 64, null);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.restoreSuccess.title");
    }

    @Override
    public String generateBody() {
        return "";
    }

    /**
     * Formats the body with the given path and then calls layout() so the widgets are laid out
     * again for the new text.
     */
    public void setLocationLink(String path) {
        String body = CPText.getString("alert.restoreSuccess.message", path);
        setMessageBody(body);
        layout();
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public String getMessageId() {
        return RestoreSuccessMessage.class.getName(); // there should only be 1, so use the class name as the id
    }
}
