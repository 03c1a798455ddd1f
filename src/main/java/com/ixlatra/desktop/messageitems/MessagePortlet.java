package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A message with a fixed title and body, not tied to an alert.
 */
public class MessagePortlet extends MessageItem {

    private final String title;
    private final String body;

    public MessagePortlet(Composite parent, String title, String body) {
        super(parent, SWT.NONE, null);
        this.title = title;
        this.body = body;
    }

    @Override
    public String generateTitle() {
        return title;
    }

    @Override
    public String generateBody() {
        return body;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
