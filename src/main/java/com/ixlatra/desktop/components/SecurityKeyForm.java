/*
 * Shows a security key as encoded text in a text area, with a column of links beside it: create,
 * import, and, in setup mode only, generate and export. When empty, the area holds a faded
 * placeholder from getString("empty"). Its verify, key and focus listeners stop the key being
 * edited character by character. Deleting clears it, single characters are refused, and a pasted
 * block replaces the contents. A Ctrl/Command+V paste that is not 448 bits offers to adjust the
 * key first. Link actions all go through setSecurityKey, which writes the text and sends a modify
 * event through the form. handleEvent(ModifyEvent) then updates the export link and passes the
 * event on. getSecurityKey parses the text back and treats the placeholder as no key.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SecurityKeyForm extends AppComposite implements FormEvent.Listener {

    private static final Logger log = LoggerFactory.getLogger(SecurityKeyForm.class);

    private final CPGridFormBuilder form;
    /**
     * Nested one-column form that holds the action links in the second column.
     */
    private final GridFormBuilder menu;
    private final Text keyText;
    private final Link createLink;
    private final Link importLink;
    /**
     * Null when not in setup mode. checkExportEnabledState tests for this.
     */
    private final Link exportLink;

    public SecurityKeyForm(Composite parent, boolean setup) {
        super(parent, "SecurityKey", SWT.NONE);

        // //////////
        // Layout //
        // //////////
        this.form = new CPGridFormBuilder(this);
        this.form.addListeners(this);

        String messageName = setup ? "messageNew" : "messageExisting";
        Label lbl = form.createLabel(messageName);
        form.layout(lbl).span(2).fill(true, false);

        final String helpMsg = getString("empty");
        keyText = form.createTextArea(SWT.NONE);
        // The area starts out holding the placeholder in the faded color.
        SWTUtil.setText(keyText, helpMsg);
        keyText.setForeground(CPColor.FADED_TEXT);
        keyText.addVerifyListener(new VerifyListener() {

            @Override
            public void verifyText(VerifyEvent e) {
                // When the widget data IGNORE_EVENTS is Boolean.TRUE, all of the filtering below
                // is skipped.
                Object data = e.widget.getData("IGNORE_EVENTS");
                if (data != null && (data instanceof Boolean) && (Boolean) data) {
                    return;
                }

                // Delete or backspace clears the whole key instead of one character, and the
                // original edit is cancelled.
                if (e.keyCode == SWT.DEL || e.keyCode == SWT.BS) {
                    // delete or backspace - empty control
                    SWTUtil.setText(keyText, "");
                    e.doit = false;
                    return;
                }

                // Any one-character insertion is refused, whether typed or pasted, so typing
                // cannot build a key.
                if (LangUtils.length(e.text) == 1) {
                    // new character - block
                    e.doit = false;
                    return;
                }

                // An insertion of more than one character while the field holds more than one
                // character clears it first. The insertion itself goes ahead, since doit is left
                // true. The placeholder counts as existing text here.
                if (LangUtils.length(keyText.getText()) > 1 && LangUtils.hasValue(e.text)) {
                    // insert of block while existing control has data - empty control to paste new block
                    SWTUtil.setText(keyText, "");
                    return;
                }
            }

        });
        keyText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent event) {
                // The placeholder is shown faded and any other text in hard black, so the color
                // follows every text change.
                boolean help = helpMsg.equals(keyText.getText());
                if (help) {
                    keyText.setForeground(CPColor.FADED_TEXT);
                } else {
                    keyText.setForeground(CPColor.HARD_BLACK_TEXT);
                }
            }
        });
        keyText.addFocusListener(new FocusListener() {
            @Override
            public void focusLost(FocusEvent event) {
                String txt = keyText.getText();
                boolean help = helpMsg.equals(txt);
                // Leaving the field empty or on the placeholder restores the placeholder, so the
                // area is never left blank after focus moves away.
                if (help || !LangUtils.hasValue(txt)) {
                    SWTUtil.setText(keyText, getString("empty"));
                }
            }

            @Override
            public void focusGained(FocusEvent event) {
                String txt = keyText.getText();
                boolean help = helpMsg.equals(txt);
                // Focusing the placeholder clears it, so a paste lands in an empty field.
                if (help) {
                    SWTUtil.setText(keyText, "");
                }
            }
        });
        keyText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // listen for a paste operation
                // mask for control on windows and meta [command] on mac
                int pasteModKey = SystemProperties.isOs(Os.Macintosh) ? SWT.COMMAND : SWT.CTRL;
                // Only the paste shortcut is inspected. The clipboard text is read here, before
                // the paste happens.
                if ((e.stateMask & pasteModKey) != 0 &&
                    e.keyCode == 'v') {
                    Clipboard clipboard = new Clipboard(getDisplay());
                    final String contents = (String) clipboard.getContents(TextTransfer.getInstance());
                    if (!LangUtils.hasValue(contents)) {
                        return;
                    }
                    // don't go wild - just make sure the paste has 448 bits (56 bytes)
                    boolean correctSize = DataKey.is448Bit(contents.trim());
                    // A paste of the right size proceeds normally. Otherwise a Yes/No box asks
                    // whether to continue.
                    if (!correctSize) {
                        String title = CPText.getString("warning.message.title");
                        String msg = CPText.getString("SecurityKey.tooShort");
                        final CPMessageBox mb = new CPMessageBox(getShell());
                        mb.setTitle(title).setMessage(msg)
                                .setButtonStyle(MessageBox.ButtonStyle.YESNO);
                        mb.open();

                        boolean continue1 = mb.getResult().equals(MessageBox.ButtonId.YES);

                        if (continue1) {
                            // first make a new key with the truncated/extended value
                            final DataKey key = new DataKey(contents, false);
                            // now set the encoded key text
                            String encode = key.encode();
                            keyText.setText(encode);
                        }
                        // Clearing doit suppresses the keystroke's own paste. On Yes only the
                        // adjusted key reaches the field, and on No nothing does.
                        e.doit = false;
                        return;
                    }
                }
            }
        });

        menu = form.createForm(1 /* cols */);

        createLink = menu.createLink("create");
        createLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                clickCreate();
            }
        });

        if (setup) {
            Link generateLink = menu.createLink("generate");
            generateLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    clickGenerate();
                }
            });
        }

        importLink = menu.createLink("import");
        importLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                clickImport();
            }
        });

        if (setup) {
            exportLink = menu.createLink("export");
            exportLink.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent event) {
                    clickExport();
                }
            });
        } else {
            exportLink = null;
        }

        // The text area is two lines tall and fills the rest of the row, while the links stay
        // aligned to the top.
        int lineHeight = keyText.getLineHeight();
        form.layout().compact().spacing(2).columns(2);
        form.layout(keyText).size(-1, 2 * lineHeight).fill(true, true);
        menu.layout().compact();
        form.layout(menu).align(SWT.DEFAULT /* h */, SWT.TOP /* v */);

        // At construction the field holds the placeholder, so getSecurityKey returns null and
        // export starts disabled.
        checkExportEnabledState();
    }

    // //////////////
    // Form Event //
    // //////////////

    public void addFormListener(FormEvent.Listener l) {
        // Outside listeners join the same form builder this composite listens on, so they receive
        // its events as well.
        form.addListeners(l);
    }

    /**
     * A null dialog result (cancel) leaves the current key untouched.
     */
    protected void clickCreate() {
        SecurityKeyCreateDialog dlg = new SecurityKeyCreateDialog(getShell());
        dlg.open();
        DataKey key = dlg.getResult();
        if (key != null) {
            setSecurityKey(key);
        }
    }

    /**
     * Asks for a save path and, if the file exists, asks before overwriting it. It then writes the
     * encoded key's bytes. Any Throwable from reading the key or writing the file is logged and
     * shown in a system-error message box.
     */
    protected void clickExport() {
        FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
        String selected = fd.open();
        if (!LangUtils.hasValue(selected)) {
            return;
        }

        File file = new File(selected);
        boolean write = true;
        if (file.exists()) {
            String title = form.getString("FileAlreadyExists.title");
            String msg = form.getString("FileAlreadyExists.message", selected);
            final CPMessageBox mb = new CPMessageBox(getShell());
            mb.setTitle(title).setMessage(msg)
                    .setButtonStyle(MessageBox.ButtonStyle.YESNO);
            mb.open();
            write = mb.getResult().equals(MessageBox.ButtonId.YES);
        }

        if (write) {
            try {
                DataKey key = getSecurityKey();
                FileUtility.writeBytes(selected, key.encode().getBytes());
            } catch (Throwable e) {
                log.warn("Unable to write file for export security key, " + e.getMessage(), e);
                String title = CPText.getString("alert.systemError.title");
                String msg = CPText.getString("Error.writeFile");
                final CPMessageBox mb = new CPMessageBox(getShell());
                mb.setTitle(title).setMessage(msg)
                        .setButtonStyle(MessageBox.ButtonStyle.OK);
                mb.open();
            }
        }
    }

    /**
     * Reads the chosen file and decodes its text into a DataKey. An empty file changes nothing.
     * Any Throwable from reading or building the key is logged and reported in a message box.
     */
    protected void clickImport() {
        FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
        String selected = fd.open();
        if (LangUtils.hasValue(selected)) {
            try {
                byte[] bytes = FileUtility.readBytes(selected);
                if (bytes != null && bytes.length > 0) {
                    DataKey key = new DataKey(new String(bytes));
                    setSecurityKey(key);
                }
            } catch (Throwable e) {
                log.warn("Unable to read file for import security key, " + e.getMessage(), e);
                String title = CPText.getString("alert.systemError.title");
                String msg = CPText.getString("Error.readFile");
                final CPMessageBox mb = new CPMessageBox(getShell());
                mb.setTitle(title).setMessage(msg)
                        .setButtonStyle(MessageBox.ButtonStyle.OK);
                mb.open();
            }
        }
    }

    /**
     * Replaces the current text with the encoding of a DataKey made by its no-argument
     * constructor.
     */
    protected void clickGenerate() {
        DataKey key = new DataKey();
        setSecurityKey(key);
    }

    /**
     * The placeholder string is looked up again on each call. An empty field or the placeholder
     * yields null; any other text is trimmed and parsed.
     */
    public DataKey getSecurityKey() {
        final String helpMsg = getString("empty");
        String text = keyText.getText();
        if (LangUtils.hasValue(text) && !text.equals(helpMsg)) {
            return new DataKey(text.trim());
        } else {
            return null;
        }
    }

    /**
     * Checks only for empty text, so the placeholder counts as non-empty here.
     */
    public boolean isEmpty() {
        String text = keyText.getText();
        return !LangUtils.hasValue(text);
    }

    /**
     * Valid means a non-null key whose byte array is exactly 56 bytes (448 bits). Any exception
     * while reading the array counts as invalid.
     */
    private static boolean isValid(DataKey key) {
        try {
            if (key == null) {
                return false;
            }
            byte[] bytes = key.array();
            return bytes != null && bytes.length == 56;
        } catch (Throwable e) {
            return false;
        }
    }

    public void setSecurityKey(DataKey key) {
        // clean
        if (key != null) {
            SWTUtil.setText(keyText, "");
            SWTUtil.setText(keyText, key.encode());
        } else {
            // A null key restores the placeholder instead of leaving the field blank.
            String helpMsg = getString("empty");
            SWTUtil.setText(keyText, helpMsg);
        }

        // hook up changes
        form.sendModifyEvent(keyText);
    }

    /**
     * Submit and cancel events need no action in this form.
     */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {

    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Every modify event from the form, including the one setSecurityKey sends, re-checks
        // export before being passed on with sendEvent.
        checkExportEnabledState();
        sendEvent(event);
    }

    private void checkExportEnabledState() {
        // Outside setup mode there is no export link to update.
        if (exportLink == null) {
            return;
        }
        DataKey key = getSecurityKey();
        boolean enableExport = isValid(key);
        exportLink.setEnabled(enableExport);
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
    }

    // //////////
    // Static //
    // //////////

    public static void main(String[] args) {
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());

        final AppComposite app = AppComposite.createApp();
        // Setup mode is used here, so all four links are shown.
        final SecurityKeyForm form = new SecurityKeyForm(app, true);

        final CPGridFormBuilder builder = new CPGridFormBuilder(app);
        builder.layout(form).fill(true, true);

        app.getShell().setSize(400, 300);
        app.run();
    }
}
