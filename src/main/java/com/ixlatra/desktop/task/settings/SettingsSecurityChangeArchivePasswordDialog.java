/*
 * Shows a small dialog that asks for the current archive password and a new one, and sends both in
 * a ChangeArchivePasswordRequestMessage through Services. createControls builds the form, and OK
 * stays disabled until both fields hold text. A SimpleResponseMessage for CHANGE_ARCHIVE_PASSWORD
 * closes the dialog on success or shows its errors on the submit row; main opens the dialog from a
 * test window.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ChangeArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsSecurityChangeArchivePasswordDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    /**
     * Reply target for the change request, built with the parent's display.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private CPGridFormBuilder form;

    private Text currentPassword;
    private PasswordPrompt newPassword;

    private SubmitForm submit;

    public SettingsSecurityChangeArchivePasswordDialog(Shell parent) {
        super(parent, null);
        this.responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

        setText(CPText.getString("Settings.Security.ChangePrivateDataPassword.title"));
    }

    @Override
    public void createControls(AppComposite view) {
        final int COLUMNS = 2;
        this.form = new CPGridFormBuilder(view);
        form.addListeners(this);
        form.layout().columns(COLUMNS);

        form.createLabel("Settings.Security.ChangePrivateDataPassword.currentPassword");
        this.currentPassword = form.createPasswordInput();
        // Width 135; -1 (SWT.DEFAULT) leaves the height to the layout.
        form.layout(currentPassword).size(135, -1);
        // Caps the current password at 128 characters, the same cap the new password gets.
        new TextFilter(currentPassword).setMaxChars(128);

        // An empty spacer spanning both columns separates the two password rows.
        Label lbl = form.skip();
        form.layout(lbl).span(COLUMNS);

        lbl = form.createLabel("Settings.Security.ChangePrivateDataPassword.newPassword");
        form.layout(lbl).align(SWT.LEFT, SWT.TOP).indent(0, 0);
        this.newPassword = form.createPasswordPrompt();
        form.layout(newPassword).size(250, -1);
        // New passwords need at least 8 and at most 128 characters.
        newPassword.setMinimumLength(8);
        newPassword.setMaxChars(128);
        newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        newPassword.clear();

        this.submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false);
        submit.addListeners(this);

        // Both fields start empty, so OK starts disabled.
        boolean modified = isModified();
        submit.setEnabled(modified);

        layout(true, true);
    }

    // ******************************************************************
    // FORM EVENTS
    // ***********

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Refuses a submit while either field is empty; after sending, the row stays in loading
        // state until receiveMessage handles the reply.
        if (!isModified()) {
            return;
        }
        submit.setLoading();
        final String currentPassword = SWTUtil.getText(this.currentPassword);
        final String newPassword = this.newPassword.getPassword();
        final ChangeArchivePasswordRequestMessage msg = new ChangeArchivePasswordRequestMessage(currentPassword, newPassword);
        Services.getInstance().sendRequest(msg, responseProxy);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Form listeners are attached before the submit row exists, so modify events during
        // createControls can arrive with submit still null.
        if (submit == null) {
            return;
        }

        final boolean modified = isModified();
        submit.setEnabled(modified);
        if (modified) {
            // Clears an earlier error display once both fields are filled again.
            submit.reset();
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    /**
     * Returns true if both the current and the new password have been entered.
     * 
     * @return
     */
    public boolean isModified() {
        if (!LangUtils.hasValue(currentPassword.getText()))
            return false;
        if (!LangUtils.hasValue(newPassword.getPassword()))
            return false;
        return true;
    }

    // ******************************************************************
    // MODEL EVENTS
    // ************

    public void receiveMessage(SimpleResponseMessage msg) {
        // Replies to other requests are ignored.
        if (!msg.getMessageId().equals(SimpleRequestMessage.MessageId.CHANGE_ARCHIVE_PASSWORD)) {
            return;
        }
        if (msg.isSuccess()) {
            close();
        } else {
            submit.showErrors(msg.getErrors());
        }
    }

    // ******************************************************************
    // TEST **********
    // ***************

    public static void main(String[] args) {
        CPFont.loadFonts(Display.getDefault(), new Properties());
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        final Button b = new Button(app, SWT.PUSH);
        b.setText("Open");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent arg0) {
                SettingsSecurityChangeArchivePasswordDialog dlg = new SettingsSecurityChangeArchivePasswordDialog(app.getShell());
                dlg.open();
            }
        });
        app.getShell().setSize(400, 300);
        app.run();
    }
}
