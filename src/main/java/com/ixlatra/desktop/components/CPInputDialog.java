/*
 * Asks the user for one line of text and keeps it as the result. Callers chain setName, setValue,
 * setPostfix and setFilter before the controls are built, because createControls reads those
 * fields only once. The dialog listens to its own form: modify events toggle the OK button, submit
 * copies the text and closes, and cancel closes. Afterwards getResult holds the typed text, or
 * null if cancelled.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CPInputDialog extends CPDialog implements FormEvent.Listener {
    private String name;
    private String value;
    private String postfix;
    private TextFilter filter;

    private CPGridFormBuilder form;
    private Text input;
    private SubmitForm submit;

    /**
     * Null until a submit succeeds; cancel closes without setting it.
     */
    private String result;

    public CPInputDialog(Shell parent) {
        super(parent);
    }

    ////////////////////////////////////////////////////////
    //
    // ACCESSORS
    //
    ////////////////////////////////////////////////////////

    public CPInputDialog setValue(String value) {
        this.value = value;
        return this;
    }

    public CPInputDialog setPostfix(String postfix) {
        this.postfix = postfix;
        return this;
    }

    public CPInputDialog setName(String name) {
        this.name = name;
        return this;
    }

    public CPInputDialog setFilter(TextFilter filter) {
        this.filter = filter;
        return this;
    }

    public String getResult() {
        return result;
    }

    ////////////////////////////////////////////////////////
    //
    // PRESENTATION
    //
    ////////////////////////////////////////////////////////

    @Override
    public void createControls(AppComposite view) {
        Label lbl;
        form = new CPGridFormBuilder(view);
        // In the two-column grid the title and the button row span both columns, and the input
        // sits in the first column with the optional postfix label beside it.
        form.layout().columns(2);

        form.addListeners(this);

        // title
        lbl = form.createLabel();
        SWTUtil.setText(lbl, name);
        form.layout(lbl).fill(true, false).span(2);

        // input
        input = form.createTextInput();
        if (filter != null)
            filter.setText(input);
        form.layout(input).fill(true, false);
        // A null or empty starting value leaves the field blank, which also keeps OK disabled
        // below.
        if (LangUtils.hasValue(value))
            SWTUtil.setText(input, value);

        // postfix
        if (LangUtils.hasValue(postfix)) {
            lbl = form.createLabel();
            SWTUtil.setText(lbl, postfix);
        } else {
            // With no postfix label the input also takes the second column, so the row stays
            // filled.
            form.layout(input).span(2);
        }

        // form
        submit = new SubmitForm(view, "button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).span(2).fill(true, false);
        submit.addListeners(this);

        // submit is enabled only while the field holds text
        submit.setEnabled(LangUtils.hasValue(input.getText()));

        // Re-lays out the parent so the newly created controls get their sizes.
        getParent().layout(true, true);
    }

    ////////////////////////////////////////////////////////
    //
    // EVENTS
    //
    ////////////////////////////////////////////////////////

    public void handleEvent(FormEvent.SubmitEvent event) {
        // Rechecks the enabled state, so a submit event that arrives while the field is empty is
        // ignored.
        if (!submit.isSubmitEnabled())
            return;

        result = input.getText();
        close();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        submit.setEnabled(LangUtils.hasValue(input.getText()));
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }
}
