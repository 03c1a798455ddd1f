/*
 * Collects a new private data password and an optional security question and answer, keeping them
 * on the dialog instead of sending them anywhere. Submit copies the password, question and
 * processed answer into result fields and closes; cancel sets all three to null and closes.
 * Callers read getResultPassword, getResultQuestion and getResultAnswer after open, as main does.
 * Modify events re-run isModified to enable submit. A resize listener on the password prompt grows
 * the dialog by however much the prompt grew.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingsSecuritySetupDataPasswordDialog extends CPDialog implements FormEvent.Listener {

    public enum ButtonId {
        OK, CANCEL
    }

    /**
     * Width returned by getDefaultSize; the height there is -1.
     */
    private static int WINDOW_WIDTH = 500;

    private CPGridFormBuilder form;

    private PasswordPrompt privatePassword;
    private Text question;
    private Text answer;
    private SubmitForm submit;

    /**
     * Stay null until a submit; cancel sets them back to null.
     */
    private String resultPassword;
    private String resultQuestion;
    private String resultAnswer;

    public SettingsSecuritySetupDataPasswordDialog(Shell parent) {
        super(parent, null);
        setText(CPText.getString("Settings.Security.PrivateDataPassword.private.title"));
    }

    @Override
    public void createControls(AppComposite view) {
        // Captured so the anonymous resize listener can reach privatePassword and grow.
        final SettingsSecuritySetupDataPasswordDialog self = this;
        int COLUMNS = 2;

        form = new CPGridFormBuilder(view);
        form.layout().columns(COLUMNS).margin(15, 15);
        form.addListeners(this);

        Label msg = form.createLabel("Settings.Security.PrivateDataPassword.private.intro");
        form.layout(msg).span(COLUMNS).fill(true, false);

        Label lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.password");
        form.layout(lbl).align(-1, SWT.TOP);
        privatePassword = form.createPasswordPrompt();
        privatePassword.setMinimumLength(8);
        privatePassword.setMaxChars(128);
        privatePassword.setFont(CPFont.DEFAULT, CPFont.SMALL);
        form.layout(privatePassword).fill(true, false);
        // grow the dialog whenever the password prompt gets larger
        privatePassword.addControlListener(new ControlListener() {

            // Null until the first resize event, which only records the baseline size.
            private Point lastSize = null;

            @Override
            public void controlResized(ControlEvent event) {
                if (lastSize == null) {
                    lastSize = self.privatePassword.getSize();
                    return;
                }
                Point newSize = self.privatePassword.getSize();
                // The dialog grows only when the prompt gets wider or taller, and lastSize changes
                // only then. Example: baseline 250x40, then 250x60 grows by (0,20) and stores
                // 250x60; a later 250x50 does nothing; a later 250x70 grows by (0,10). If one side
                // grows while the other shrinks, the difference for the shrunken side is negative.
                if (lastSize.x < newSize.x || lastSize.y < newSize.y) {
                    Point diff = new Point(newSize.x - lastSize.x, newSize.y - lastSize.y);
                    lastSize = newSize;
                    self.grow(diff);
                }
            }

            @Override
            public void controlMoved(ControlEvent event) {
                // don't care
            }
        });

        lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.questionIntro");
        form.layout(lbl).span(COLUMNS).fill(true, false);

        lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.question");
        form.layout(lbl).align(-1, SWT.TOP);
        question = form.createTextInput();
        TextFilter txtFilter = new TextFilter(question);
        txtFilter.setMaxChars(128);
        form.layout(question).fill(true, false);

        lbl = form.createLabel("Settings.Security.PrivateDataPassword.private.answer");
        form.layout(lbl).align(-1, SWT.TOP);
        answer = form.createTextInputNonFiltered();
        form.layout(answer).fill(true, false);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(COLUMNS);
        submit.addListeners(this);
        // Sets the starting state of submit from the empty fields; later changes come through the
        // ModifyEvent handler.
        submit.setEnabled(isModified());

        layout(true, true);
    }

    @Override
    public Point getDefaultSize() {
        // Fixed width of WINDOW_WIDTH with -1 as height.
        return new Point(WINDOW_WIDTH, -1);
    }

    public String getResultPassword() {
        return resultPassword;
    }

    public String getResultQuestion() {
        return resultQuestion;
    }

    public String getResultAnswer() {
        return resultAnswer;
    }

    private String getAnswer() {
        String answer = SWTUtil.getText(this.answer);
        return SecureDataKeyQA.processAnswer(answer);
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Checks the submit bar's enabled state, which the modify handler keeps equal to
        // isModified.
        if (!submit.isSubmitEnabled()) {
            return;
        }

        // The password and question are stored as entered; only the answer goes through
        // processAnswer.
        resultPassword = privatePassword.getPassword();
        resultQuestion = SWTUtil.getText(question);
        resultAnswer = getAnswer();
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Recomputes the enabled state on every field change.
        submit.setEnabled(isModified());
    }

    /**
     * A password is required. The question is optional, but once it has a value the processed
     * answer must have one too; with an empty question the answer is ignored. Example: password
     * "secret12", question "", answer "" gives true; question "Pet?", answer "" gives false.
     */
    private boolean isModified() {
        if (!LangUtils.hasValue(privatePassword.getPassword())) {
            return false;
        }

        String q = SWTUtil.getText(question);
        if (LangUtils.hasValue(q)) {
            String a = getAnswer();
            return LangUtils.hasValue(a);
        }

        return true;
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // Clearing the results lets a caller treat a null password as cancelled.
        resultPassword = null;
        resultQuestion = null;
        resultAnswer = null;
        close();
    }

    /**
     * Standalone launcher: opens the dialog from a button and, after open returns, shows the three
     * results, or "null" in each label when no password was returned.
     */
    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        final AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        Button b = new Button(app, SWT.BORDER);
        final Label password = new Label(app, SWT.NONE);
        final Label question = new Label(app, SWT.NONE);
        final Label answer = new Label(app, SWT.NONE);

        b.setText("Show MessageBox");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                SettingsSecuritySetupDataPasswordDialog mb = new SettingsSecuritySetupDataPasswordDialog(
                        app.getShell());
                mb.open();

                if (LangUtils.hasValue(mb.getResultPassword())) {
                    password.setText(mb.getResultPassword());
                    question.setText(mb.getResultQuestion());
                    answer.setText(mb.getResultAnswer());
                } else {
                    password.setText("null");
                    question.setText("null");
                    answer.setText("null");
                }

                app.layout(true, true);
            }
        });
        app.getShell().setSize(400, 300);
        app.run();
    }

}
