/*
 * Provides a dialog for editing the user exclusion patterns of a backup set, taken from the set
 * held by the given model. createControls builds an entry row and a RegExList, then revert loads
 * the stored patterns into that list and hides the edit controls when the config is locked. Adding
 * an entry only changes the list, and the OK button is enabled only while the list reports itself
 * modified. On submit the stored config is replaced with the list's contents and the dialog
 * closes, while cancel closes without writing anything.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.RegExList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.PatternList;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog is its own listener: it handles text verification, changes to the list, and the
 * form's submit, modify and cancel events.
 */
public class SettingsBackupExclusionsDialog extends CPDialog
        implements FormEvent.Listener, IModelObserver, VerifyListener, ModifyListener {

    /**
     * EDIT groups the label composite and the input composite, so setEditable can show or hide
     * both together.
     */
    private enum ControlGroup {
        EDIT
    }

    /**
     * The model may have no set, and getUserExcludesConfig checks for that on every call.
     */
    private final BackupSetConfigModel model;

    private CPMigFormBuilder form;

    private Label addExcludeLabel;
    private Label addExcludeNoteLabel;
    private Text addExcludeText;
    private ImageButton addExcludeButton;
    private Button addExcludeType;
    private Link addExcludeLink;

    /**
     * Holds the working copy of the patterns, which reaches the config only through
     * handleEvent(SubmitEvent).
     */
    private RegExList patterns;

    private SubmitForm submit;

    public SettingsBackupExclusionsDialog(final Shell parent, final BackupSetConfigModel model) {
        super(parent, "Settings.Backup.Exclusions", 67632);
        this.model = model;
    }

    /**
     * When the model has no set, the dialog closes itself and returns null; revert and the submit
     * handler both treat null as a reason to stop.
     */
    public PatternListConfigItem getUserExcludesConfig() {
        if (model.hasSet()) {
            return model.getSet().backupPaths.userExcludes;
        }

        close();
        return null;
    }

    @Override
    public void createControls(AppComposite app) {
        form = new CPMigFormBuilder(app, CPMigLayout.createFreeForm());
        form.layout().columns(1).margin("15px").fill(true, true).rows("");
        form.addListeners(this);

        createAddExpression(form);
        createRemoveExpression(form);

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).growx();
        submit.addListeners(this);
        submit.setEnabled(isModified());

        // With no default button, Enter in the text field reaches the key listener and adds the
        // pattern instead of submitting the dialog.
        getShell().setDefaultButton(null);

        // This must run after createAddExpression and createRemoveExpression, because it uses
        // patterns, addExcludeText and the form's EDIT group.
        revert();
    }

    private void revert() {
        PatternListConfigItem config = getUserExcludesConfig();
        if (config == null) {
            return;
        }

        IPatternList patternList = config.getValue();
        patterns.update(true, patternList);

        // For a locked config, the entry controls are hidden, the list is disabled and the text
        // field is disabled as well.
        setEditable(!config.isLocked());
        addExcludeText.setEnabled(!config.isLocked());
    }

    private void setEditable(boolean editable) {
        form.layout().setVisible(editable, ControlGroup.EDIT);
        patterns.setEnabled(editable);

        // Packing and re-laying out lets the dialog size follow the EDIT group being shown or
        // hidden.
        pack();
        resize();
        getShell().layout(true, true);
    }

    private void createAddExpression(final CPMigFormBuilder parent) {
        // The anonymous ModifyListener below has its own modifyText, so it reaches the dialog's
        // method through this captured reference.
        final SettingsBackupExclusionsDialog self = this;
        AppComposite labelComposite = parent.createChild();
        GridFormBuilder labelForm = GridFormBuilder.createInstance(labelComposite);
        parent.layout(labelForm.getComposite()).size("100px:pref", null);
        labelForm.layout().compact();
        addExcludeLabel = labelForm.createLabel("suffixLabel");
        labelForm.layout(addExcludeLabel).fill(true, false);
        addExcludeNoteLabel = labelForm.createLabel("suffixNoteLabel");
        labelForm.layout(addExcludeNoteLabel).fill(true, false);
        addExcludeNoteLabel.setFont(CPFont.SMALL);
        addExcludeNoteLabel.setForeground(CPColor.FADED_TEXT);
        form.layout().addGroupControls(ControlGroup.EDIT, labelComposite);

        AppComposite inputComposite = parent.createChild();
        CPGridFormBuilder inputForm = new CPGridFormBuilder(inputComposite);
        parent.layout(inputComposite).growx().indent(0, 6);
        inputForm.layout().compact().columns(2);
        addExcludeText = inputForm.createTextInput();
        inputForm.layout(addExcludeText).fill(true, false);
        // Each edit rechecks the add button and, in suffix mode, may rewrite the text.
        addExcludeText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                self.updateAddExcludeButtonState();
            }
        });
        addExcludeText.addVerifyListener(this);

        addExcludeButton = inputForm.createImageButton("button_plus");
        addExcludeButton.setEnabled(false);
        inputForm.layout(addExcludeButton).indent(6, -1);
        addExcludeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                addSuffix();
            }
        });
        // Carriage return adds the entry only when the field has a value, so pressing Enter on an
        // empty field does nothing.
        addExcludeText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.character == '\r' && LangUtils.hasValue(addExcludeText.getText())) {
                    addSuffix();
                }
            }
        });

        GridFormBuilder optionForm = inputForm.createForm(2);
        // Only the spacing of the option row differs between macOS and the other systems.
        if (SystemProperties.isOs(Os.Macintosh)) {
            optionForm.layout().compact();
            inputForm.layout(optionForm).indent(6, 0);
        } else {
            optionForm.layout().margin(0, 0);
            inputForm.layout(optionForm).indent(6, 3);
        }
        inputForm.layout(optionForm).span(2);
        addExcludeType = optionForm.createCheckbox();
        addExcludeType.setBackground(getBackgroundColor());
        optionForm.layout(addExcludeType).indent(2, -1);
        addExcludeType.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Switching the checkbox swaps the label between suffix and regex text and hides
                // the note in regex mode. The button check then runs, which in suffix mode strips
                // invalid characters already typed. Finally the caret moves to the end of the
                // text.
                boolean regex = addExcludeType.getSelection();

                if (regex) {
                    String txt = optionForm.getString("regexLabel");
                    addExcludeLabel.setText(txt);

                } else {
                    String txt = optionForm.getString("suffixLabel");
                    addExcludeLabel.setText(txt);
                }
                addExcludeNoteLabel.setVisible(!regex);
                updateAddExcludeButtonState();
                addExcludeText.setFocus();
                int len = LangUtils.length(addExcludeText.getText());
                addExcludeText.setSelection(len);

                layout(true, true);
            }
        });
        addExcludeLink = optionForm.createLink("regexButton");
        addExcludeLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // The launched text comes from the link event, so what opens is decided by the
                // link content of the "regexButton" resource.
                Program.launch(event.text);
            }
        });
        form.layout().addGroupControls(ControlGroup.EDIT, inputComposite);
    }

    private void createRemoveExpression(final CPMigFormBuilder parent) {
        // The list is sized fixed at 425 by 250 pixels and stretches with the dialog through growx
        // and growy.
        patterns = new RegExList(parent.getComposite());
        parent.layout(patterns)
                .size("425px:425px", "250px:250px")
                .hidemode(0)
                .gap(null, null, "7px", null).growy().growx().indentTextInputReadOnly();
        patterns.addModifyListener(this);
    }

    /**
     * Adds the trimmed text as a pattern in the current mode, clears the field and re-evaluates
     * submit. For example, "  .tmp " becomes ".tmp". Text without a value only refreshes the
     * button.
     */
    protected void addSuffix() {
        String exclude = addExcludeText.getText();
        boolean regex = addExcludeType.getSelection();
        if (!LangUtils.hasValue(exclude)) {
            updateAddExcludeButtonState();
            return;
        }
        patterns.add(exclude.trim(), regex);
        SWTUtil.setText(addExcludeText, "");
        updateAddExcludeButtonState();
        layout(true, true);
        submit.setEnabled(isModified());
    }

    @Override
    public void verifyText(VerifyEvent e) {
        // In suffix mode, typed or pasted text is stripped of characters that are invalid in
        // filenames on the service's OS, not the local one. Regex input, and edits in other
        // widgets, pass through unchanged.
        boolean regex = addExcludeType.getSelection();
        if (e.doit && e.widget == addExcludeText && !regex) {
            Os os = SystemModel.getInstance().getServiceOs();
            e.text = PatternList.stripInvalidFilenameCharacters(e.text, os);
            e.doit = true;
        }
    }

    /**
     * The add button follows whether the text has a value. In suffix mode, text already in the
     * field is also cleaned, which matters after switching from regex mode.
     */
    private void updateAddExcludeButtonState() {
        String exclude = addExcludeText.getText();
        boolean regex = addExcludeType.getSelection();
        boolean enable = LangUtils.hasValue(exclude);
        addExcludeButton.setEnabled(enable);

        if (enable && !regex) {
            Os os = SystemModel.getInstance().getServiceOs();
            String cleanSuffix = PatternList.stripInvalidFilenameCharacters(exclude, os);
            // Setting the text fires the modify listener, which calls back into this method.
            // Writing only when the text changed stops that loop after one round.
            if (!cleanSuffix.equals(exclude)) {
                SWTUtil.setText(addExcludeText, cleanSuffix);
            }
        }
    }

    /**
     * Only the list counts as a change, so text typed but not yet added leaves OK disabled.
     */
    private boolean isModified() {
        return patterns.isModified();
    }

    @Override
    public void modifyText(ModifyEvent e) {
        // Only events from the list are handled here, because the text field uses its own
        // anonymous listener.
        if (e.widget == patterns) {
            layout(true, true);
            submit.setEnabled(isModified());
        }
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // Submitting without changes just closes the dialog.
        if (!isModified()) {
            close();
            return;
        }

        PatternListConfigItem config = getUserExcludesConfig();
        // When the config is null (no set, and the dialog has already closed) or locked, nothing
        // is stored and the dialog is left as it is.
        if (config == null || config.isLocked()) {
            return;
        }

        // The stored patterns are cleared and then rebuilt from the list, so removals in the list
        // take effect. If a regex fails to compile, the stored patterns are left as they were and
        // the dialog stays open and shows the error instead of closing.
        try {
            IPatternList value = patterns.getValue();
            config.clear();
            config.addPatterns(value);
        } catch (PatternSyntaxException e) {
            List<CPErrors.Error> errors = new ArrayList<CPErrors.Error>();
            errors.add(new CPErrors.Error(CPErrors.PreferencesPanel.INVALID_REGULAR_EXPRESSION));
            // Errors appear on the submit form, and the dialog stays open.
            showErrors(errors);
            return;
        }

        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // Any form modify event re-evaluates the OK button from the list's state.
        submit.setEnabled(isModified());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // Cancel closes without touching the config, so any edits made in the list are dropped.
        close();
    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        submit.showErrors(errors);
    }

}
