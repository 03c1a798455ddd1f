package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.SecurityKeyForm;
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

/**
 * Asks for the custom key that a source's archive was backed up with; a key that matches the
 * source's key checksum goes out as a CustomPrivateKeyEvent.
 */
public class RestoreCustomKeyPrompt extends AppComposite implements FormEvent.Listener {

    private SecurityKeyInfo keys;
    private SecurityKeyForm keyForm;
    private SubmitForm submit;

    public RestoreCustomKeyPrompt(Composite parent) {
        super(parent, RestoreCustomKeyPrompt.class.getSimpleName(), SWT.NONE);
    }

    public void setSecurityKeyInfo(SecurityKeyInfo keys) {
        this.keys = keys;
    }

    /**
     * Creates the controls; called once, after construction.
     */
    public void create() {
        final CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().compact();
        keyForm = new SecurityKeyForm(this, false);
        form.layout(keyForm).fill(true, false);
        submit = form.createSubmitRow("button.ok", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
    }

    public void addListener(Event.Listener l) {
        addListener(l.getListener(), Event.CustomPrivateKeyEvent.class);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        DataKey key;
        try {
            key = keyForm.getSecurityKey();
        } catch (RuntimeException e) {
            key = null;
        }
        if (key == null) {
            submit.showErrors(Errors.get(CPErrors.Restore.INVALID_KEY));
        } else if (keys.getDataKeyChecksum() != null && !keys.getDataKeyChecksum().equals(key.getChecksum())) {
            submit.showErrors(Errors.get(CPErrors.Restore.INCORRECT_KEY));
        } else {
            sendEvent(new Event.CustomPrivateKeyEvent(this, keys.getSourceGuid(), key));
        }
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    public static interface Event {

        public static class CustomPrivateKeyEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = 1L;

            private final long sourceGuid;
            private final DataKey privateKey;

            public CustomPrivateKeyEvent(Object source, long sourceGuid, DataKey privateKey) {
                super(source);
                this.sourceGuid = sourceGuid;
                this.privateKey = privateKey;
            }

            public long getSourceGuid() {
                return sourceGuid;
            }

            public DataKey getPrivateKey() {
                return privateKey;
            }
        }

        public static interface Listener {
            public IListener getListener();

            public void handleEvent(CustomPrivateKeyEvent event);
        }
    }
}
