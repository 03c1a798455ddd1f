/*
 * Base for this program's dialogs: every subclass draws with CPFont.DEFAULT, and a collection of
 * errors becomes one message box. showErrorsDialog resolves each error's id and params through
 * Errors.get, joins the texts and shows them in a CPMessageBox over the given shell. showErrors
 * does the same over the dialog's own shell.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.swt.component.Dialog;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Shell;

public abstract class CPDialog extends Dialog {

    public CPDialog(Shell parent, String id, int style) {
        super(parent, id, style);
    }

    public CPDialog(Shell parent, String id) {
        super(parent, id);
    }

    public CPDialog(Shell parent) {
        super(parent);
    }

    @Override
    public Font getFont() {
        return CPFont.DEFAULT;
    }

    public static void showErrorsDialog(Shell shell, Collection<CPErrors.Error> errors) {
        //
        // build the string of all errors
        //
        List<String> errorStrings = new ArrayList<String>();
        for (CPErrors.Error e : errors) {
            // The params are cast to Object[] so they are passed as the varargs array itself
            // rather than wrapped as a single argument.
            errorStrings.add(Errors.get(e.getId(), (Object[])e.getParams()));
        }

        // 
        // build the error message
        //
        boolean hasErrors = LangUtils.hasElements(errors);
        // An empty collection shows no dialog at all.
        if (!hasErrors) {
            return;
        }

        StringBuilder b = new StringBuilder();
        for (String e : errorStrings) {
            // Each message is followed by one space, so two errors "A" and "B" give "A B ".
            b.append(e).append(" ");
        }

        // 
        // show the alert
        //
        {
            CPMessageBox mb = new CPMessageBox(shell);
            mb.setTitle(" ").setMessage(b.toString());
            mb.open();
        }
    }

    protected void showErrors(Collection<CPErrors.Error> errors) {
        showErrorsDialog(getShell(), errors);
    }

}
