/*
 * Composite that pairs a read-only Label with an editable Text and shows one of them depending on
 * the editable flag. setText stores the full value in the text field and copies it to the label.
 * When a trim mode is set, the label gets a shortened form that fits its current width, and the
 * full value goes into the label's tooltip. A resize listener on the label calls setText again
 * with force, so the shortened form follows width changes. Switching to read-only copies whatever
 * was typed into the label.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.SWTUtil.TextTrim;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * The CustomText component creates a label-text pair that can be toggled between label mode (value is not editable) and 
 * text mode (value is editable via a classic text entry field).  Listeners can be added to the text field as required. 
 * 
 */
public class CustomText extends AppComposite {
    /**
     * NONE by default, so the label shows the full text until a trim mode is set.
     */
    private TextTrim trim = TextTrim.NONE;
    private boolean editable;

    private final Label label;
    private final Text text;

    public CustomText(final AppComposite parent) {
        this(parent, parent.getStyle());
    }

    public CustomText(final AppComposite parent, final int style) {
        // Reuses the parent's id instead of the class name, so this composite's id equals the
        // parent's.
        super(parent, parent.getId(), style);

        final GridFormBuilder form = new GridFormBuilder(this, new GridLayoutBuilder(this));
        form.layout().compact();

        text = form.createTextInput();
        label = form.createLabel(null, SWT.NONE);
        form.layout(label).compact().fill(true, false);
        form.layout(text).compact();
        // Starts in label mode: the label takes the text field's contents and the text field is
        // hidden.
        setEditable(false);

        label.addListener(SWT.Resize, new Listener() {
            public void handleEvent(final Event event) {
                // Force is needed because the value has not changed, only the width, and without
                // it the early return would skip the re-trim.
                setText(text.getText(), true);
            }
        });

    }

    public boolean isTrim(final TextTrim trim) {
        return this.trim.equals(trim);
    }

    public void setTrim(final TextTrim trim) {
        this.trim = trim;
    }

    public void setText(final String originalText) {
        setText(originalText, false);
    }

    public void setText(final String originalText, final boolean force) {
        // Compares against the text field, not the label, because the label may hold a trimmed
        // form.
        if (text.getText().equals(originalText) && !force) {
            // no change
            return;
        }
        SWTUtil.setText(text, originalText);

        boolean trimmed = false;
        if (!trim.equals(TextTrim.NONE)) {
            // perform the trim
            final int width = label.getSize().x;
            // Before the first layout the width is 0, so no trim is applied and the full text
            // shows; the resize listener trims it later.
            if (width > 0) {
                final String trimmedText = SWTUtil.trim(this, originalText, width, trim);
                if (!trimmedText.equals(originalText)) {
                    label.setText(trimmedText);
                    trimmed = true;
                }
            }
        }
        if (trimmed) {
            // set the tooltip to the original text
            final String current = label.getToolTipText();
            // Skips resetting the tooltip when it already holds this value.
            if (!originalText.equals(current)) {
                label.setToolTipText(originalText);
            }
        } else {
            // Untrimmed text needs no tooltip, so any earlier one is cleared.
            label.setText(originalText);
            label.setToolTipText(null);
        }
        label.redraw();
    }

    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
    }

    public boolean isEditable() {
        return editable;
    }

    //This is a toggle - also if you set to read-only, it will retrieve text from the text entry box
    public void setEditable(final boolean editable) {
        this.editable = editable;
        if (!editable) {
            label.setText(text.getText());
        }
        // Passes opposite flags to label and text so that only one of them is meant to show.
        SWTUtil.setVisible(label, !editable);
        SWTUtil.setVisible(text, editable);
    }

    @Override
    public void setEnabled(final boolean enable) {
        // Only the two children change; super is not called, so the composite's own enabled state
        // stays as it was.
        label.setEnabled(enable);
        text.setEnabled(enable);
    }

    @Override
    public void setFont(final Font font) {
        super.setFont(font);
        label.setFont(font);
        text.setFont(font);
    }

    @Override
    public void setForeground(final Color color) {
        super.setForeground(color);
        label.setForeground(color);
        text.setForeground(color);
    }

    public void addModifyListener(final ModifyListener changeListener) {
        // Listeners attach to the text field only, so they see edits made in text mode.
        text.addModifyListener(changeListener);

    }

    @Override
    public void addKeyListener(final KeyListener listener) {
        text.addKeyListener(listener);
    }

    /**
     * Demo: t3, t4 and t5 show right, left and middle trimming of the same long string; fill lets
     * the label's width bound the text.
     */
    public static void main(final String[] args) {
        final AppComposite app = AppComposite.createApp();

        final GridFormBuilder form = new GridFormBuilder(app, new GridLayoutBuilder(app));
        final CustomText t1 = form.createCustomText("!Labelasdf asdfasdf asdf asdfasdf asdfa sdf");

        final CustomText t2 = form.createCustomText("!Text");
        t2.setEditable(true);

        final CustomText t3 = form.createCustomText("!BEGIN one two three four five size seven eight nine ten eleven (44%) twelve END");
        t3.setTrim(TextTrim.RIGHT);
        form.layout(t3).fill(true, false);
        final CustomText t4 = form.createCustomText("!BEGIN one two three four five size seven eight nine ten eleven (44%) twelve END");
        form.layout(t4).fill(true, false);
        t4.setTrim(TextTrim.LEFT);
        final CustomText t5 = form.createCustomText("!BEGIN one two three four five size seven eight nine ten eleven (44%) twelve END");
        form.layout(t5).fill(true, false);
        t5.setTrim(TextTrim.MIDDLE);

        form.createLabel("!Label2");
        final Button button = form.createButton("!Toggle");

        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                t1.setEditable(!t1.isEditable());
                // t2 is set opposite to t1's new state, so the two stay in opposite modes (start:
                // t1 label, t2 text).
                t2.setEditable(!t1.isEditable());
                // Visibility of children changed, so the whole tree is laid out again.
                app.layout(true, true);
            }
        });

        app.getShell().setSize(400, 300);
        app.run();
    }

    public String getText() {
        // Returns the value from the text field, not the label's possibly shortened form.
        return text.getText();
    }
}
