package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Tells that no archive password protects this computer's archive key yet; its button asks for the
 * security settings, where one is chosen.
 */
public class CreateArchivePasswordMessage extends MessageItem {

    public CreateArchivePasswordMessage(Composite parent) {
        super(parent, SWT.NONE, null);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.createArchivePassword.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.createArchivePassword.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        final GridFormBuilder buttons = parent.createForm(1);
        parent.layout(buttons).align(SWT.RIGHT, SWT.DEFAULT);
        final Button configure = buttons.createButton("button.configure");
        configure.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                sendEvent(new Event.MessageItemShowPanelEvent(CreateArchivePasswordMessage.this,
                        SettingsPanel.class.getSimpleName(), SettingsPanel.Tabs.SECURITY.name()));
            }
        });
        return buttons;
    }
}
