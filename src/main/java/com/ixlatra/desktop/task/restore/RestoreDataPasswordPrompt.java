package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.renrilin.backup.DataKey;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the archive password that unlocks a source's secure data key. The unlocked key is
 * stored in the key info before a ReloadEvent goes out.
 */
public class RestoreDataPasswordPrompt extends AppComposite implements FormEvent.Listener {

    private SecurityKeyInfo keys;
    private Text password;
    private SubmitForm submit;

    public RestoreDataPasswordPrompt(Composite parent) {
        super(parent, RestoreDataPasswordPrompt.class.getSimpleName(), SWT.NONE);
    }

    public void setKeys(SecurityKeyInfo keys) {
        this.keys = keys;
    }

    /**
     * Creates the controls; called once, after construction.
     */
    public void create() {
        final CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().compact();
        form.addListeners(this);
        final Label message = form.createLabel("message");
        form.layout(message).fill(true, false);
        password = form.createPasswordInput();
        form.layout(password).fill(true, false);
        submit = form.createSubmitRow("button.ok", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
    }

    @Override
    public boolean setFocus() {
        return password.setFocus();
    }

    public void addListener(Event.Listener l) {
        addListener(l.getListener(), Event.ReloadEvent.class);
    }

    /**
     * A wrong password may also mean that the cached key is out of date, so that reload asks for
     * the keys again.
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        final DataKey dataKey = keys.getSecureDataKey().getDataKey(password.getText());
        if (dataKey == null) {
            submit.showErrors(Errors.get(CPErrors.Login.INCORRECT_LOGIN_PASSWORD));
            sendEvent(new Event.ReloadEvent(this, true));
        } else {
            keys.setDataKey(dataKey);
            sendEvent(new Event.ReloadEvent(this, false));
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    public static interface Event {

        public static class ReloadEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 1L;

            private final boolean clearKeys;

            public ReloadEvent(Object source, boolean clearKeys) {
                super(source);
                this.clearKeys = clearKeys;
            }

            public boolean isClearKeys() {
                return clearKeys;
            }
        }

        public static interface Listener {
            public IListener getListener();

            public void handleEvent(ReloadEvent event);
        }
    }
}
