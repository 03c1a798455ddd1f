/*
 * The bottom action bar of a form: a status icon and result label, then optional custom buttons,
 * then cancel and submit, with a loader shown in place of the result while work runs. The
 * constructor sizes the grid to the controls it creates. When the parent uses a GridLayout and the
 * style has SWT.FILL, it makes the bar span the parent's full row. setLoading disables the buttons
 * and starts the loader; showErrors, showSuccess and showWarning stop it and fill the icon and
 * label, and reset clears them. The error, warning and loading flags carry state between these
 * calls, so a shown error survives a later empty showErrors until reset or a new setLoading clears
 * it.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormAdaptor;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Submit form with an action bar at the bottom and loading notification.
 * By default, submit and cancel buttons are created.
 * <p>
 * To use loading notification, call setLoading() and the loading icon and text will be shown.
 * When your form is complete, call showErrors() or showSuccess(). Either of these
 * methods will stop the loading indicator and show the results.
 *
 */
public class SubmitForm extends AppComposite {

    private final CPGridFormBuilder form;
    private final Loader loader;
    private final Label icon;
    private final Label result;
    private final Button cancel;
    private final Button submit;
    /**
     * Sized by customButtonCount and filled in the constructor; callers reach the buttons through
     * getCustomButton.
     */
    private final Button customButtons[];
    private CancelMode cancelMode;
    /**
     * True between setLoading and the next call that stops loading. While it is set, setEnabled
     * refuses to enable the buttons.
     */
    private boolean loading = false;
    private boolean warning = false;
    /**
     * Set whenever errors are shown and cleared only by reset. A later call with no errors
     * therefore keeps the error text instead of showing success.
     */
    private boolean error = false;
    private boolean showSuccess = true;

    public static enum CancelMode {
        // when selected, the cancel button is left out of the layout and the result area takes its column
        NONE,
        // when selected, the button is labeled "Undo Changes".
        UNDO,
        // when selected, the button is labeled "Cancel" and stays enabled while loading.
        CANCEL;
    }

    public SubmitForm(final AppComposite parent, final String submitButtonName) {
        this(parent, submitButtonName, CancelMode.UNDO, 0, SWT.FILL);
    }

    public SubmitForm(final AppComposite parent, final String submitButtonName, final CancelMode cancelMode) {
        this(parent, submitButtonName, cancelMode, 0, SWT.FILL);
    }

    public SubmitForm(final AppComposite parent, final String submitButtonName, final CancelMode cancelMode, final int customButtonCount, int style) {
        super(parent, parent.getId(), style);

        if (parent.getLayout() != null && parent.getLayout() instanceof GridLayout) {
            if ((style & (SWT.FILL)) != 0) {
                final GridLayout layout = (GridLayout) parent.getLayout();
                // Spanning the parent's column count stretches the bar across the whole row.
                new GridLayoutDataBuilder(this).fill(true, false).span(layout.numColumns).compact();
            }
        }

        // One column each for the icon and the result, two more for cancel and submit when a name
        // is given, plus one per custom button. The loader takes no column because it is excluded
        // from the layout. For example, a submit name with one custom button gives 5 columns.
        final int columns = (LangUtils.hasValue(submitButtonName) ? 4 : 2) + customButtonCount;
        this.form = new CPGridFormBuilder(this);
        form.layout().columns(columns).compact().spacing(8);

        loader = form.createLoader("pleaseWait");
        form.layout(loader).align(SWT.DEFAULT, SWT.CENTER).fill(true, false).include(false);

        icon = form.createLabel();
        form.layout(icon).align(SWT.LEFT, SWT.CENTER);

        result = form.createLabel();
        form.layout(result).fill(true, true).align(SWT.LEFT, SWT.CENTER);
        if (SystemProperties.isOs(Os.Linux)) {
            result.setFont(CPFont.SMALL);
        }

        customButtons = new Button[customButtonCount];
        for (int i = 0; i < customButtonCount; i++) {
            final Button b = form.createButton();
            customButtons[i] = b;
            form.layout(b).align(SWT.RIGHT, SWT.CENTER).indentX(4);
        }

        // Cancel and submit are created only when a submit name is given.
        if (columns > 2 + customButtonCount) {
            // Reached only when a submit name added the two extra columns, so cancel and submit
            // are either both created or both null. Later methods test submit and then use cancel
            // on that basis.
            final String cancelName = cancelMode == CancelMode.UNDO ? "button.undoChanges" : "button.cancel";
            cancel = form.createCancelButton(cancelName);
            form.layout(cancel).align(SWT.RIGHT, SWT.CENTER).indentX(4);
            // Applies the chosen mode to the layout: with NONE, cancel is dropped from the grid
            // and the result takes its column.
            setCancelMode(cancelMode);

            submit = form.createSubmitButton(submitButtonName);
            form.layout(submit).align(SWT.RIGHT, SWT.CENTER).indentX(4);
            // Makes the Enter key in the shell trigger submit.
            getShell().setDefaultButton(submit);
            submit.setFocus();
        } else {
            cancel = null;
            submit = null;
        }

        layout(true, true);

    }

    /**
     * The index runs from 0 to customButtonCount minus 1; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public Button getCustomButton(int index) {
        return customButtons[index];
    }

    /**
     * The composite's own background does not carry over to these child controls, so each one is
     * set directly. Cancel is touched only when submit exists because the two are created
     * together.
     */
    @Override
    public void setBackground(Color color) {
        result.setBackground(color);
        for (Button b : customButtons) {
            b.setBackground(color);
        }
        if (submit != null) {
            cancel.setBackground(color);
            submit.setBackground(color);
        }
        super.setBackground(color);
    }

    @Override
    public void setForeground(Color color) {
        result.setForeground(color);
        super.setForeground(color);
    }

    /**
     * An hHint of -1 is SWT.DEFAULT, meaning no height was imposed. The natural height is then
     * raised to at least two lines of text and the loader's height, so the bar keeps its height
     * when a two-line message or the loader appears.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        Point p = super.computeSize(wHint, hHint, changed);
        // leave room for two lines of text and for the loader
        if (hHint == -1) {
            int textHeight = SWTUtil.getTextHeight("test\ntest", this);
            p.y = Math.max(p.y, textHeight);
            int loaderHeight = loader.getHeight();
            p.y = Math.max(p.y, loaderHeight);
        }
        return p;
    }

    public boolean isLoading() {
        return loading;
    }

    public void addListeners(FormEvent.Listener... listeners) {
        for (FormEvent.Listener l : listeners) {
            form.addListeners(l);
        }
    }

    public void setLoading() {
        setLoading(true);
    }

    /**
     * Starting clears the previous result through reset, disables submit, and disables cancel
     * unless its mode is CANCEL, so a CANCEL button stays usable while loading. Stopping
     * re-enables a CANCEL-mode button but leaves submit as it is. Either way, the loader and the
     * result label swap visibility.
     */
    private void setLoading(boolean start) {
        if (start) {
            reset();
            if (submit != null) {
                submit.setEnabled(false);
                if (cancel != null && cancelMode != CancelMode.CANCEL) {
                    // when cancel is like 'Undo Changes' don't allow user to select it once loading
                    cancel.setEnabled(false);
                }
            }
            loader.start();
        } else {
            if (cancel != null && cancelMode == CancelMode.CANCEL) {
                // once the loader is done re-enable a normal cancel button.
                cancel.setEnabled(true);
            }
            loader.stop();
        }
        loading = start;
        SWTUtil.setVisible(loader, start);
        SWTUtil.setVisible(result, !start);
        layout(true, true);
    }

    /**
     * Leave the loader and the result area out of the layout.
     */
    public void hideLoader() {
        // Excludes both controls from the grid, so the result label no longer takes a column.
        form.layout(loader).include(false);
        form.layout(result).include(false);
    }

    public boolean isSubmitEnabled() {
        if (submit != null) {
            return submit.isEnabled();
        } else {
            return false;
        }
    }

    /**
     * Enabling is ignored while loading, so nothing can re-enable submit before a result is shown.
     * A CANCEL-mode cancel button is left alone because setLoading manages it. Each button is
     * changed only when its state differs from the request.
     */
    @Override
    public void setEnabled(boolean enable) {
        if (enable && loading) {
            return;
        }
        if (submit != null) {
            if (submit.isEnabled() != enable) {
                submit.setEnabled(enable);
            }
            if (cancelMode != CancelMode.CANCEL && cancel.isEnabled() != enable) {
                cancel.setEnabled(enable);
            }
        }
    }

    public void setSubmitButtonName(String name) {
        if (null != submit) {
            submit.setText(this.getString(name));
        }
    }

    public void resetCancelButtonName() {
        setCancelButtonName(null);
    }

    /**
     * A null or empty name restores the default label for the current mode: "button.undoChanges"
     * for UNDO and "button.cancel" otherwise.
     */
    public void setCancelButtonName(String name) {
        if (null != this.cancel) {
            if (LangUtils.hasValue(name)) {
                this.cancel.setText(this.getString(name));
            } else {
                final String cancelName = cancelMode == CancelMode.UNDO ? "button.undoChanges" : "button.cancel";
                this.cancel.setText(this.getString(cancelName));
            }
        }
    }

    /**
     * Success is showErrors with no errors. It therefore keeps an earlier error that was not
     * reset, and resets the bar instead when showSuccess is off.
     */
    public void showSuccess() {
        showErrors();
    }

    /**
     * Stop loading and show the errors. If the errors array is null or empty and no error is shown,
     * success is shown, or the form is reset when showing success is turned off.
     */
    public void showErrors(String... errors) {
        warning = false;
        final boolean hasErrors = LangUtils.hasElements((Object[]) errors);
        // With no errors while an earlier error is still set, neither branch runs: the error stays
        // and only loading stops.
        if (hasErrors) {
            // Errors are joined one per line, so {"a", "b"} is shown as "a", a newline, then "b",
            // with the severe icon and error color.
            boolean appendNewLine = false;
            final StringBuilder b = new StringBuilder();
            for (String e : errors) {
                if (appendNewLine) {
                    b.append("\n");
                } else {
                    appendNewLine = true;
                }
                b.append(e);
            }
            result.setText(b.toString());
            icon.setImage(CPImage.getImage("icon_status_severe"));
            result.setForeground(CPColor.ERROR_TEXT);
            error = true;
        } else if (!error) {
            // When success display is turned off, the bar is reset to blank instead of showing
            // success.
            if (!showSuccess) {
                reset();
                return;
            }
            result.setText(getString("success"));
            icon.setImage(CPImage.getImage("icon_status_ok"));
            result.setForeground(CPColor.CP_GREEN);
        }
        setLoading(false);
        getParent().layout(true, true);
    }

    /**
     * Returns at once on a disposed widget, since SWT throws when disposed controls are touched.
     * Otherwise each error id and its params are turned into a message through Errors.get and
     * shown as strings.
     */
    public void showErrors(final Collection<CPErrors.Error> errors) {
        if (isDisposed()) {
            return;
        }
        final List<String> errorStrings = new ArrayList<String>();
        for (final CPErrors.Error e : errors) {
            errorStrings.add(Errors.get(e.getId(), (Object[]) e.getParams()));
        }
        showErrors(errorStrings.toArray(new String[0]));
    }

    public boolean isWarning() {
        return warning;
    }

    /**
     * Formats the message key with the given arguments and shows it in faded text with the warning
     * icon, then stops loading. The error flag is not changed.
     */
    public void showWarning(String w, Object... objects) {
        warning = true;
        icon.setImage(CPImage.getImage("icon_status_warning"));
        result.setText(getString(w, objects));
        result.setForeground(CPColor.FADED_TEXT);
        setLoading(false);
        getParent().layout(true, true);
    }

    /**
     * Stop loading and reset to initial state.
     */
    public void reset() {
        // Clearing error here lets the next empty showErrors show success again.
        error = false;
        warning = false;
        setLoading(false);
        icon.setImage(null);
        result.setText("");
        getParent().layout(true, true);
    }

    /**
     * Stop loading and leave prior state intact.
     */
    public void clearLoading() {
        // Unlike reset, this keeps the icon, the result text and the error and warning flags.
        setLoading(false);
    }

    /**
     * When cancel is null, only the mode is stored; setLoading and the default label lookup still
     * read it.
     */
    public void setCancelMode(CancelMode mode) {
        this.cancelMode = mode;
        if (cancel != null) {
            form.layout(cancel).include(this.cancelMode != CancelMode.NONE);
            // The result spans two cells when cancel is excluded, so the row keeps its column
            // count.
            form.layout(result).span(cancelMode != CancelMode.NONE ? 1 : 2);
        }
    }

    public CancelMode getCancelMode() {
        return cancelMode;
    }

    public void setShowSuccess(boolean showSuccess) {
        this.showSuccess = showSuccess;
    }

    public boolean isShowSuccess() {
        return showSuccess;
    }

    /**
     * Wires form events to a SubmitForm: any modify re-enables submit, cancel resets the bar and
     * clears the two text fields, and submit starts loading.
     */
    public static class TestSubmitFormListener extends FormAdaptor {

        private final SubmitForm submitForm;
        private final Text error;
        private final Text warning;

        public TestSubmitFormListener(SubmitForm submitForm, Text error, Text warning) {
            this.submitForm = submitForm;
            this.error = error;
            this.warning = warning;
        }

        @Override
        public void handleEvent(FormEvent.ModifyEvent event) {
            submitForm.setEnabled(true);
        }

        @Override
        public void handleEvent(FormEvent.CancelEvent event) {
            submitForm.reset();
            SWTUtil.setText(error, "");
            SWTUtil.setText(warning, "");
        }

        @Override
        public void handleEvent(FormEvent.SubmitEvent event) {
            submitForm.setLoading();
        }
    }
}
