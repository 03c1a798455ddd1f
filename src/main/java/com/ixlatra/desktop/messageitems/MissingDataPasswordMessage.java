package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the archive password that this computer's backups need; the password goes out as a
 * UseDataPasswordEvent and the service's answer comes back through showErrors.
 */
public class MissingDataPasswordMessage extends MessageItem implements FormEvent.Listener {

    private Text password;
    private SubmitForm submit;

    public MissingDataPasswordMessage(Composite parent) {
        super(parent, SWT.NONE, null);
    }

    @Override
    public String generateTitle() {
        return CPText.getString("alert.missingDataPassword.title");
    }

    @Override
    public String generateBody() {
        return CPText.getString("alert.missingDataPassword.message", CPText.getAppName());
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        final GridFormBuilder form = parent.createForm(1);
        parent.layout(form).fill(true, false);
        form.addListeners(this);
        password = form.createPasswordInput();
        form.layout(password).fill(true, false);
        submit = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
        return form;
    }

    @Override
    public boolean setFocus() {
        return password.setFocus();
    }

    @Override
    public void addListener(IListener l) {
        super.addListener(l);
        addListener(l, UseDataPasswordEvent.class);
    }

    public void showErrors(Collection<CPErrors.Error> errors) {
        submit.showErrors(errors);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        final String text = password.getText();
        if (LangUtils.hasValue(text)) {
            submit.setLoading();
            sendEvent(new UseDataPasswordEvent(this, text));
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    public static class UseDataPasswordEvent extends com.renrilin.event.Event {
        private static final long serialVersionUID = 1L;

        private final String password;

        public UseDataPasswordEvent(Object source, String password) {
            super(source);
            this.password = password;
        }

        public String getPassword() {
            return password;
        }
    }
}
