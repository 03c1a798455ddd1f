/*
 * Collects the current password plus a new security question and answer, then sends them to the
 * service as a change request, closing on success or showing the returned errors. createControls
 * builds the form and registers the dialog as listener for both the form and the submit bar. Every
 * modify event re-runs isModified to enable or disable submit. Submit sends a
 * ChangeArchiveQuestionRequestMessage through Services with responseProxy as the reply receiver,
 * and receiveMessage handles the answer. The answer is passed through
 * SecureDataKeyQA.processAnswer both when it is checked and when it is sent, so validation and
 * request see the same text.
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
import com.ixlatra.service.ui.message.ChangeArchiveQuestionRequestMessage;
import com.ixlatra.service.ui.message.SimpleRequestMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.swt.component.AppComposite;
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

public class SettingsSecurityChangeArchiveQuestionDialog extends CPDialog implements FormEvent.Listener, IModelObserver {

    /**
     * Passed as the reply receiver to every sendRequest call here, so responses come back to
     * receiveMessage on this dialog.
     */
    protected final UIMessageReceiverProxy responseProxy;

    private CPGridFormBuilder form;

    private Text currentPassword;
    private Text newQuestion;
    private Text newAnswer;

    private SubmitForm submit;

    public SettingsSecurityChangeArchiveQuestionDialog(Shell parent) {
        super(parent, null);
        // Built from the parent's Display in the constructor, so it already exists before any
        // request can be sent.
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());
        setText(CPText.getString("Settings.Security.ChangeArchiveQuestion.title"));
    }

    @Override
    public void createControls(AppComposite view) {
        final int COLUMNS = 2;

        form = new CPGridFormBuilder(view);
        form.addListeners(this);
        form.layout().columns(COLUMNS);

        form.createLabel("Settings.Security.ChangePrivateDataPassword.currentPassword");
        currentPassword = form.createPasswordInput();
        form.layout(currentPassword).size(135, -1);
        TextFilter txtFilter = new TextFilter(currentPassword);
        // Limits the current password field to 128 characters.
        txtFilter.setMaxChars(128);

        // skip
        Label lbl = form.skip();
        form.layout(lbl).span(COLUMNS);

        lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.questionIntroRequired");
        form.layout(lbl).span(COLUMNS).fill(true, false);

        lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.question");
        form.layout(lbl).align(-1, SWT.TOP);
        newQuestion = form.createTextInput();
        txtFilter = new TextFilter(newQuestion);
        txtFilter.setMaxChars(128);
        form.layout(newQuestion).fill(true, false);

        lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.answer");
        form.layout(lbl).align(-1, SWT.TOP);
        // Unlike the question field, no TextFilter is attached here, so no 128-character cap
        // applies; the raw text is normalized later by processAnswer.
        newAnswer = form.createTextInputNonFiltered();
        form.layout(newAnswer).fill(true, false);

        // skip
        lbl = form.skip();
        form.layout(lbl).span(COLUMNS);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS).fill(true, false);
        submit.addListeners(this);

        // Evaluated once after all fields exist so the button starts in the state matching the
        // fields; later changes go through the ModifyEvent handler.
        boolean modified = isModified();
        submit.setEnabled(modified);

        layout(true, true);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Re-checks the fields so a submit event with an empty field sends nothing.
        if (!isModified()) {
            return;
        }
        submit.setLoading();

        String currentPassword = SWTUtil.getText(this.currentPassword);
        String newQuestion = SWTUtil.getText(this.newQuestion);
        // The processed answer is sent, the same value isModified checked.
        String newAnswer = getNewAnswer();

        ChangeArchiveQuestionRequestMessage msg = new ChangeArchiveQuestionRequestMessage(
                currentPassword, newQuestion, newAnswer);
        Services.getInstance().sendRequest(msg, responseProxy);
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // The form listener is registered before submit is created, so modify events fired while
        // the form is still being built arrive with submit null and are skipped.
        if (submit == null) {
            return;
        }

        boolean modified = isModified();
        submit.setEnabled(modified);
        // reset is called only once all three fields are filled, after enabling the button.
        if (modified) {
            submit.reset();
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public void receiveMessage(SimpleResponseMessage msg) {
        // Responses with any other message id are ignored.
        if (!msg.getMessageId().equals(SimpleRequestMessage.MessageId.CHANGE_ARCHIVE_QUESTION)) {
            return;
        }

        if (msg.isSuccess()) {
            close();
        } else {
            // On failure the dialog stays open and the errors are shown on the submit form.
            submit.showErrors(msg.getErrors());
        }
    }

    /**
     * True only when password, question and processed answer all have a value. Example: password
     * "abc", question "Pet?", answer "" gives false at the third check. An answer that
     * processAnswer turns into an empty value also counts as missing.
     */
    public boolean isModified() {
        if (!LangUtils.hasValue(currentPassword.getText())) {
            return false;
        }

        String q = SWTUtil.getText(newQuestion);
        if (!LangUtils.hasValue(q)) {
            return false;
        }

        String a = getNewAnswer();
        if (!LangUtils.hasValue(a)) {
            return false;
        }

        return true;
    }

    private String getNewAnswer() {
        String answer = SWTUtil.getText(newAnswer);
        return SecureDataKeyQA.processAnswer(answer);
    }

    /**
     * Standalone launcher: loads fonts, sets the text instance, and opens the dialog from a button
     * in a 400x300 window.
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
                SettingsSecurityChangeArchiveQuestionDialog dlg = new SettingsSecurityChangeArchiveQuestionDialog(app.getShell());
                dlg.open();
            }
        });
        app.getShell().setSize(400, 300);
        app.run();
    }
}
