/*
 * Builds SWT forms laid out by MigLayout on top of AbstractFormBuilder: each widget-creating
 * override lets the superclass create the control, then writes MigLayout constraint text onto that
 * control through a per-control data builder. Each instance owns one MigLayoutBuilder bound to its
 * composite, which reuses the composite's MigLayout or installs a new one. It also holds a
 * control-less template MigLayoutDataBuilder that is cloned for every control, so settings never
 * leak between widgets. Nested forms are child composites wrapped through createInstance, and the
 * updateLayout methods re-run the composite's layout after visibility or text changes, as main
 * shows.
 */
package com.renrilin.swt.layout;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Contains common implementations/shortcuts for building user interface forms using the MigLayout layout manager.
 */
public class MigFormBuilder extends AbstractFormBuilder {
    private static final Logger log = LoggerFactory.getLogger(MigFormBuilder.class);

    // NEVER USE STATIC VARIABLES OF THIS TYPE
    private final MigLayoutBuilder layout;

    // NEVER USE STATIC VARIABLES OF THIS TYPE
    private MigLayoutDataBuilder layoutData;

    /**
     * Creates a {@link MigFormBuilder} using the registered implementation class, falling back to a plain
     * {@link MigFormBuilder} if there is none or it cannot be created.
     */
    public static MigFormBuilder createInstance(AppComposite parent) {
        // A null result means no implementation class is available, so a plain builder is used.
        Class<?> implClass = LangUtils.getImplClass(MigFormBuilder.class, MigFormBuilder.class);
        if (implClass == null) {
            return new MigFormBuilder(parent, null);
        }

        try {
            // The implementation needs a public constructor taking exactly one AppComposite;
            // otherwise getConstructor throws and the catch below takes over.
            Constructor constructor = implClass.getConstructor(new Class[] {AppComposite.class});
            Object impl = constructor.newInstance(parent);
            // A class that is not a MigFormBuilder fails this cast, which is also caught below.
            return (MigFormBuilder) impl;
        } catch (Throwable e) {
            // Any failure, including an error thrown inside the implementation's constructor, is
            // logged and a plain builder is returned, so callers never receive null.
            log.warn("Unable to create " + MigFormBuilder.class.getName() + ", " + e.toString(), e);
            return new MigFormBuilder(parent, null);
        }
    }

    public MigFormBuilder(AppComposite composite) {
        this(composite, null);
    }

    public MigFormBuilder(AppComposite composite, Font appBaseFont) {
        // "nocache" becomes the layout constraints, so the MigLayout re-measures children on each
        // layout instead of reusing cached sizes.
        this(composite, "nocache", "", "", appBaseFont);
    }

    public MigFormBuilder(AppComposite composite, IMigLayout layout, Font appBaseFont) {
        // layout must not be null; its three strings are passed through unchanged.
        this(composite, layout.getLayout(), layout.getColumnContraints(), layout.getRowContraints(), appBaseFont);
    }

    public MigFormBuilder(AppComposite composite, String layout, String columnLayout, String rowLayout, Font appBaseFont) {
        super(composite, appBaseFont);
        // Reuses a MigLayout already set on the composite or installs a new one, then applies only
        // the constraint strings that have a value.
        this.layout = new MigLayoutBuilder(composite, layout, columnLayout, rowLayout);
        // With a null control, the template's constructor skips the parent checks and its
        // setLayoutData writes nothing; it serves only as a clone source.
        this.layoutData = new MigLayoutDataBuilder(null);
    }

    public MigLayoutBuilder layout() {
        return layout;
    }

    /**
     * Returns a fresh builder bound to c, seeded from c's current layout data when that is a
     * String (otherwise from the template's text). Chained calls then append to c's existing
     * constraints, while set replaces them.
     */
    public MigLayoutDataBuilder layout(Control c) {
        // NEVER USE A STATIC EXISTING LAYOUT DATA BUILDER, OR ELSE THEY ALL CHANGE!
        return layoutData.clone(c);
    }

    /**
     * Treats the nested form's composite as one cell of this form's layout.
     */
    public MigLayoutDataBuilder layout(MigFormBuilder form) {
        // TODO: ensure that the form was created using the builder and that we're not on a different layout
        return layout(form.getComposite());
    }

    public MigFormBuilder createForm() {
        return createForm(null, getDefaultStyle());
    }

    public MigFormBuilder createForm(String id) {
        return createForm(id, getDefaultStyle());
    }

    public MigFormBuilder createForm(String id, int style) {
        // The child gets its own MigLayoutBuilder, so its columns and rows are independent of this
        // form's.
        AppComposite c = createChild(id, style);
        return createInstance(c);
    }

    public static MigFormBuilder createForm(AppComposite parent) {
        return createForm(parent, null, SWT.NONE);
    }

    public static MigFormBuilder createForm(AppComposite parent, String id) {
        return createForm(parent, id, SWT.NONE);
    }

    public static MigFormBuilder createForm(AppComposite parent, String id, int style) {
        AppComposite c = createChild(parent, id, style);
        return createInstance(c);
    }

    @Override
    public Label createLabel() {
        Label lbl = super.createLabel();
        // set replaces any earlier data; MigLayout reads "5:pref:pref" as min 5 px, preferred and
        // maximum equal to the preferred width.
        layout(lbl).set("w 5:pref:pref");
        return lbl;
    }

    @Override
    public Label createLabel(String text) {
        Label lbl = super.createLabel(text);
        // Labels with text get a larger minimum width (25 px) than the other label overloads.
        layout(lbl).set("w 25:pref:pref");
        return lbl;
    }

    @Override
    public Label createLabel(String text, Object... textParams) {
        Label lbl = super.createLabel(text, textParams);
        layout(lbl).set("w 5:pref:pref");
        return lbl;
    }

    /**
     * Creates a new checkbox and lines up the text next to it.
     */
    @Override
    public Button createCheckbox() {
        Button button = super.createCheckbox();
        layout(button).indentCheckbox();
        return button;
    }

    /**
     * Creates a new radio button (if independant, it returns a new parent composite)
     */
    @Override
    public Button createRadioButton(boolean independant) {
        Button b = super.createRadioButton(independant);
        if (independant) {
            // For an independent button the composite holding it, not the button, is the cell in
            // this form, so the indent goes on that composite.
            layout(b.getParent()).indentCheckbox();
        } else {
            layout(b).indentCheckbox();
        }
        return b;
    }

    /**
     * Creates a read-only, flat-looking, text input that behaves like the default label/text combination created by
     * #createLabel and #createTextInput.
     */
    @Override
    public Text createTextInputReadOnly() {
        Text txt = super.createTextInputReadOnly(null);
        layout(txt).indentTextInputReadOnly();
        return txt;
    }

    @Override
    public Text createTextInput() {
        Text txt = super.createTextInput();
        layout(txt).indentTextInput();
        return txt;
    }

    public Text createTextInput(int width) {
        Text txt = super.createTextInput();
        // indentTextInput returns the same builder, so the size below is appended to the same
        // constraint string.
        MigLayoutDataBuilder data = layout(txt).indentTextInput();
        if (width > 0) {
            // For example, width 120 gives "120px!", which insertPixels leaves alone because it
            // contains "px", producing the fixed width "w 120px!". A width of 0 or less keeps the
            // default sizing.
            data.size(width + "px!", null);
        }

        return txt;
    }

    public CustomText createCustomText(int width) {
        CustomText textInput = createCustomText();
        if (width > 0) {
            // Here "120!" has no unit, so insertPixels rewrites it to "120px!".
            layout(textInput).size("" + width + "!", null);
        }
        return textInput;
    }

    public Text createPasswordInput(int width) {
        Text textInput = createPasswordInput();
        if (width > 0) {
            layout(textInput).size("" + width + "!", null);
        }
        return textInput;
    }

    @Override
    public HorizontalRule createHorizontalRule() {
        HorizontalRule hr = super.createHorizontalRule();
        layout(hr).growx();
        return hr;
    }

    public HorizontalRule createHorizontalRule(int xspan) {
        HorizontalRule hr = super.createHorizontalRule();
        // For example, xspan 2 appends "spanx 2,growx" after any data the rule already carries.
        layout(hr).span(xspan).growx();
        return hr;
    }

    /**
     * Updates the layout of the composite and the composite's children. Specifically
     * <code>getComposite().layout()</code>.
     */
    public void updateLayout() {
        getComposite().layout();
    }

    /**
     * Updates the layout of the composite and the composite's children. Specifically
     * <code>getComposite().layout(flush)</code>.
     */
    public void updateLayout(boolean flush) {
        getComposite().layout(flush);
    }

    /**
     * Updates the layout of the composite and the composite's children. Specifically
     * <code>getComposite().layout(flush, all)</code>.
     */
    public void updateLayout(boolean flush, boolean all) {
        // flush true discards cached sizes, and all true also lays out every descendant composite.
        getComposite().layout(flush, all);
    }

    /**
     * Keys used only by main to name control groups in the layout builder.
     */
    private enum TestGroups {
        INCLUDE,
        VISIBLE
    }

    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        MigFormBuilder form = new MigFormBuilder(app, null);
        // The row constraint "sg" puts all rows in one size group, so they share a height.
        form.layout().columns(2).rows("sg");

        form.createLabel("!Always short:");
        SWTUtil.setText(form.createTextInputReadOnly(), "The first row second column");

        final Label length = form.createLabel("!This is a short label:");
        SWTUtil.setText(form.createTextInputReadOnly(), "The third row second column");

        form.createLabel("!Checkbox:");
        form.createCheckbox().setText("The second row second column");

        Label includeLabel = form.createLabel("!Include or exclude:");
        Text includeText = form.createTextInput();
        form.layout().addGroupControls(TestGroups.INCLUDE, includeLabel, includeText);

        Label visibleLabel = form.createLabel("!Visible or hidden:");
        Text visibleText = form.createTextInput();
        form.layout().addGroupControls(TestGroups.VISIBLE, visibleLabel, visibleText);
        List<Control> visibleControls = form.layout().getGroupControls(TestGroups.VISIBLE);
        for (Control control : visibleControls) {
            // With hidemode 0, hidden VISIBLE-group controls keep their cell size.
            form.layout(control).hidemode(0);
        }

        MigFormBuilder buttonRow = form.createForm();
        buttonRow.layout().columns(4).compact();
        // The nested button row spans both columns of the outer form.
        form.layout(buttonRow).span(2);
        final Button includeBtn = buttonRow.createButton("!Exclude");
        final Button visibleBtn = buttonRow.createButton("!Hide");
        final Button lengthBtn = buttonRow.createButton("!Long Label");

        includeBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The button's current text is the toggle state.
                if (includeBtn.getText().equals("Exclude")) {
                    // Hides the group's controls and marks them changed on the composite.
                    form.layout().setVisible(false, TestGroups.INCLUDE);
                    includeBtn.setText("Include");
                } else {
                    form.layout().setVisible(true, TestGroups.INCLUDE);
                    includeBtn.setText("Exclude");
                }

                // Flushing and laying out all descendants makes the visibility change take effect
                // immediately.
                form.updateLayout(true, true);
            }
        });

        visibleBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (visibleBtn.getText().equals("Hide")) {
                    form.layout().setVisible(false, TestGroups.VISIBLE);
                    visibleBtn.setText("Show");
                } else {
                    form.layout().setVisible(true, TestGroups.VISIBLE);
                    visibleBtn.setText("Hide");
                }

                form.updateLayout(true, true);
            }
        });

        lengthBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (lengthBtn.getText().equals("Long Label")) {
                    length.setText("This is a very very very very very very long label:");
                    lengthBtn.setText("Short Label");
                } else {
                    length.setText("This is a short label:");
                    lengthBtn.setText("Long Label");
                }

                // Relayout with flush so the label's new text width is measured.
                form.updateLayout(true, true);
            }
        });

        app.run();
    }
}
