/*
 * Resets the archive password by answering the stored security question, then sends the answer and
 * a new password to the service. The question comes from the SecureDataKeyQA held by SystemModel
 * and is shown as a label above the answer field. A PasswordPrompt collects the new password. As
 * in the question-change dialog, modify events toggle the submit button through isModified. Submit
 * sends a ResetArchivePasswordRequestMessage with responseProxy as receiver, and receiveMessage
 * closes the dialog on success or shows the errors. The constructor and createControls both rely
 * on SystemModel already holding a SecureDataKeyQA.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ResetArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Base64DecodingException;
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

public class SettingsSecurityResetArchivePasswordDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(SettingsSecurityResetArchivePasswordDialog.class);

    protected final UIMessageReceiverProxy responseProxy;

    private CPGridFormBuilder form;

    private Text currentAnswer;
    private PasswordPrompt newPassword;

    private SubmitForm submit;

    public SettingsSecurityResetArchivePasswordDialog(Shell parent) {
        super(parent, null);
        // The assert only runs when the JVM has assertions enabled; createControls reads
        // getSecureDataKeyQA() again without a null check.
        assert SystemModel.getInstance().getSecureDataKeyQA() != null;
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
        setText(CPText.getString("Settings.Security.ChangePrivateDataPassword.title"));
    }

    @Override
    public void createControls(AppComposite view) {
        final int COLUMNS = 2;

        form = new CPGridFormBuilder(view);
        form.addListeners(this);
        form.layout().columns(COLUMNS);

        Label lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.resetIntro");
        form.layout(lbl).span(COLUMNS);

        // skip
        lbl = form.skip();
        form.layout(lbl).span(COLUMNS);

        // The label is created without a text key and filled with the stored question. If decoding
        // throws Base64DecodingException, a warning is logged and the form is still built without
        // the question text.
        lbl = form.createLabel();
        try {
            SWTUtil.setText(lbl, SystemModel.getInstance().getSecureDataKeyQA().getQuestion());
        } catch (Base64DecodingException e) {
            log.warn("Unable to get question.", e);
        }
        form.layout(lbl).span(COLUMNS);

        currentAnswer = form.createTextInput();
        form.layout(currentAnswer).span(COLUMNS).fill(true, false);

        // skip
        lbl = form.skip();
        form.layout(lbl).span(COLUMNS);

        lbl = form.createLabel("Settings.Security.ChangePrivateDataPassword.newPassword");
        form.layout(lbl).align(SWT.LEFT, SWT.TOP).indent(0, 0);
        newPassword = form.createPasswordPrompt();
        form.layout(newPassword).size(250, -1);
        // The new password prompt gets a minimum length of 8 and a maximum of 128 characters, then
        // is cleared after configuration.
        newPassword.setMinimumLength(8);
        newPassword.setMaxChars(128);
        newPassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        newPassword.clear();

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false);
        submit.addListeners(this);

        boolean modified = isModified();
        submit.setEnabled(modified);

        layout(true, true);
    }

    /**
     * Normalizes the typed answer with processAnswer; used both by isModified and by the request,
     * so both see the same value.
     */
    private String getAnswer() {
        String answer = SWTUtil.getText(currentAnswer);
        return SecureDataKeyQA.processAnswer(answer);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (!isModified()) {
            return;
        }
        submit.setLoading();

        String currentAnswer = getAnswer();
        // The password prompt's value is sent as typed, with no extra processing.
        String newPassword = this.newPassword.getPassword();

        ResetArchivePasswordRequestMessage msg = new ResetArchivePasswordRequestMessage(
                currentAnswer, newPassword);
        Services.getInstance().sendRequest(msg, responseProxy);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Modify events can arrive while the form is built, before submit is assigned, so they are
        // skipped.
        if (submit == null) {
            return;
        }

        boolean modified = isModified();
        submit.setEnabled(modified);
        if (modified) {
            submit.reset();
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public void receiveMessage(SimpleResponseMessage msg) {
        // Only RESET_ARCHIVE_PASSWORD responses are handled; any other id is ignored.
        if (!msg.getMessageId().equals(SimpleRequestMessage.MessageId.RESET_ARCHIVE_PASSWORD)) {
            return;
        }

        if (msg.isSuccess()) {
            close();
        } else {
            // A failed reset keeps the dialog open so the user can correct the answer.
            submit.showErrors(msg.getErrors());
        }
    }

    /**
     * True only when both the processed answer and the new password have a value. Example: answer
     * "  " that processAnswer reduces to empty gives false even with a password entered.
     */
    public boolean isModified() {
        if (!LangUtils.hasValue(getAnswer())) {
            return false;
        }

        if (!LangUtils.hasValue(newPassword.getPassword())) {
            return false;
        }

        return true;
    }

    /**
     * Standalone launcher; opening the dialog needs SystemModel to hold a SecureDataKeyQA, since
     * the constructor and createControls read it.
     */
    public static void main(String[] args) {
        CPFont.loadFonts(Display.getDefault(), new Properties());
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        Button b = new Button(app, SWT.PUSH);
        b.setText("Open");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                SettingsSecurityResetArchivePasswordDialog dlg = new SettingsSecurityResetArchivePasswordDialog(
                        app.getShell());
                dlg.open();
            }
        });
        app.getShell().setSize(400, 300);
        app.run();
    }
}
