/*
 * A modal dialog in which the user types a passphrase twice to build a DataKey. A modify listener
 * crops the first field to at most 56 UTF-8 bytes. A counter label shows the resulting bit count
 * out of 448. OK is enabled only when both fields hold the same non-empty text. On submit, the
 * passphrase bytes go through DataKey.extendOrTrim and are stored as the result. Cancel leaves the
 * result null, and callers read it with getResult once open returns.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SecurityKeyCreateDialog extends CPDialog implements FormEvent.Listener {

    private static final int WIDTH = 400;

    private CPGridFormBuilder form;
    private Label messageLabel;
    private Text key1Text;
    private Label counter;
    private Text key2Text;
    private SubmitForm submit;
    /**
     * Null until a successful submit, and set back to null on cancel, so a null result means no
     * key was made.
     */
    private DataKey result;

    public SecurityKeyCreateDialog(Shell parent) {
        super(parent, null);
    }

    @Override
    public void createControls(AppComposite view) {
        form = new CPGridFormBuilder(view);
        // Registers this dialog so its handleEvent overloads receive the form's submit, modify and
        // cancel events.
        form.addListeners(this);

        messageLabel = form.createLabel("SecurityKey.Create.message");
        Label lbl = form.skip();
        form.layout(lbl).span(3);
        form.createLabel("SecurityKey.Create.key");
        key1Text = form.createTextInputNonFiltered(64);
        key1Text.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                String originalText = key1Text.getText();
                // The widget's character limit does not bound the byte count, so oversized input
                // is cropped here after each edit.
                String newText = crop(originalText);
                if (!LangUtils.equals(originalText, newText)) {
                    SWTUtil.setText(key1Text, newText);
                    // After the text is replaced, the caret is moved to the end so typing
                    // continues after the cropped text.
                    key1Text.setSelection(newText.length());
                }
            }
        });
        // The counter starts at 0 of 448 bits until the first modify event recomputes it.
        String bitsText = form.getString("SecurityKey.Create.bits", 0, 448);
        counter = form.createLabel();
        SWTUtil.setText(counter, bitsText);
        form.createLabel("SecurityKey.Create.repeat");
        key2Text = form.createTextInputNonFiltered(64);
        form.skip();

        form.layout().columns(3);
        form.layout(messageLabel).span(3);
        form.layout(key1Text).size(WIDTH, -1);
        form.layout(counter).size(50, -1);
        form.layout(key2Text).size(WIDTH, -1);

        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).fill(true, false);
        submit.addListeners(this);
        // OK stays disabled until handleEvent(ModifyEvent) finds both fields filled and equal.
        submit.setEnabled(false);
    }

    /**
     * Removes the last char and recurses until the UTF-8 encoding fits in 56 bytes (448 bits). For
     * example, 60 ASCII chars take four calls to reach 56, and 20 three-byte chars (60 bytes) lose
     * two to reach 54 bytes.
     */
    private String crop(String str) {
        byte[] finalBytes = Utf8.getBytes(str);
        if (finalBytes.length <= 56) {
            return str;
        }
        str = str.substring(0, str.length() - 1);
        return crop(str);
    }

    public DataKey getResult() {
        return result;
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Guards against a submit arriving while the fields do not match.
        if (!submit.isSubmitEnabled()) {
            return;
        }

        result = null;

        String txt1 = key1Text.getText();
        byte[] bytes = Utf8.getBytes(txt1);
        bytes = DataKey.extendOrTrim(bytes, true);
        result = new DataKey(bytes);

        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        String txt1 = key1Text.getText();
        String txt2 = key2Text.getText();

        // Both fields must be non-empty and identical, so a mistyped confirmation keeps OK
        // disabled.
        boolean ready = (LangUtils.hasValue(txt1) && LangUtils.equals(txt1, txt2));
        submit.setEnabled(ready);

        // The count is 8 bits per UTF-8 byte, capped at 448. For example, 10 ASCII chars show 80,
        // and an empty field shows 0.
        long bits = 0;
        if (LangUtils.hasValue(txt1)) {
            byte[] bytes = Utf8.getBytes(txt1);
            // length in byte * 8
            bits = 8 * bytes.length;
            if (bits > 448) {
                bits = 448;
            }
        }

        String bitsText = form.getString("SecurityKey.Create.bits", bits, 448);
        SWTUtil.setText(counter, bitsText);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // Cancel discards any earlier result before closing.
        result = null;

        close();
    }

    // //////////
    // Static //
    // //////////

    public static void main(String[] args) {
        // A standalone harness: the text instance is set first so the dialog's string lookups
        // resolve. Each button click opens the dialog and prints the encoded key if one was made.
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

        final AppComposite app = AppComposite.createApp();
        final Button btn = new Button(app, SWT.BORDER);
        btn.setText("Create Security Key");
        btn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                SecurityKeyCreateDialog dlg = new SecurityKeyCreateDialog(app.getShell());
                dlg.open();
                DataKey key = dlg.getResult();
                if (key != null) {
                    System.out.println(new String(key.encode()));
                }
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }
}
