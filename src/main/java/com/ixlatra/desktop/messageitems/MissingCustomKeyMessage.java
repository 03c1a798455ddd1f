package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Tells that this computer backs up with a custom key that it does not hold, so the key must be
 * entered in the security settings.
 */
public class MissingCustomKeyMessage extends MessageItem {

    public MissingCustomKeyMessage(Composite parent) {
        super(parent, SWT.NONE, null);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.missingCustomKey.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.missingCustomKey.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }
}
