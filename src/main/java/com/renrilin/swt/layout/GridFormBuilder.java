/*
 * Builds grid-based forms: it keeps a GridLayoutBuilder for its own composite and gives created
 * controls GridData size or fill rules. Child forms get their own composite, grid builder and
 * column count, and they inherit the auto-flush setting. createInstance lets a separately found
 * implementation class replace this one, and falls back to a plain instance when none is found or
 * construction fails. The layout overloads return data builders for a given control, or a detached
 * builder when the control is missing or disposed.
 */
package com.renrilin.swt.layout;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.form.ConfigFormField;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;

public class GridFormBuilder extends AbstractFormBuilder {

    private static final Logger log = LoggerFactory.getLogger(GridFormBuilder.class);

    private final GridLayoutBuilder layout;

    /**
     * The implementation class needs a public constructor taking AppComposite. Any Throwable from
     * lookup, construction or the cast is logged as a warning, and a plain GridFormBuilder is
     * returned instead.
     */
    public static GridFormBuilder createInstance(AppComposite composite) {

        Class<?> implClass = LangUtils.getImplClass(GridFormBuilder.class, GridFormBuilder.class);
        if (implClass == null)
            return new GridFormBuilder(composite);

        try {
            Constructor constructor = implClass.getConstructor(new Class[] { AppComposite.class });
            Object impl = constructor.newInstance(composite);
            return (GridFormBuilder) impl;
        } catch (Throwable e) {
            log.warn("Unable to create " + GridFormBuilder.class.getName() + ", " + e.toString(), e);
            return new GridFormBuilder(composite);
        }
    }

    /**
     * Creating the GridLayoutBuilder installs a GridLayout on the composite unless it already has
     * one.
     */
    public GridFormBuilder(AppComposite composite) {
        this(composite, new GridLayoutBuilder(composite), null);
    }

    public GridFormBuilder(AppComposite composite, GridLayoutBuilder layout) {
        this(composite, layout, null);
    }

    public GridFormBuilder(AppComposite composite, GridLayoutBuilder layout, Font font) {
        super(composite, font);
        this.layout = layout;
    }

    public GridFormBuilder createForm(final int columns) {
        return createForm(null, columns, getDefaultStyle());
    }

    public GridFormBuilder createForm(final int columns, final int style) {
        return createForm(null, columns, style);
    }

    public GridFormBuilder createForm(final String id, final int columns) {
        return createForm(id, columns, getDefaultStyle());
    }

    /**
     * The id and style go to createChild, and the new child form is given its own grid with the
     * requested columns.
     */
    public GridFormBuilder createForm(final String id, final int columns, final int style) {
        AppComposite c = createChild(id, style);
        GridFormBuilder form = new GridFormBuilder(c, new GridLayoutBuilder(c));
        form.layout().columns(columns);
        form.setAutoFlush(isAutoFlush());
        return form;
    }

    public GridLayoutBuilder layout() {
        return layout;
    }

    /**
     * A field without a control gets a detached builder, so settings made through it reach no
     * widget.
     */
    public GridLayoutDataBuilder layout(ConfigFormField<?, ?> field) {
        if (field.getControl() != null)
            return new GridLayoutDataBuilder(field.getControl());
        else
            return new GridLayoutDataBuilder();

    }

    public GridLayoutDataBuilder layout(Control c) {
        if (c != null && !c.isDisposed())
            return new GridLayoutDataBuilder(c);
        else
            return new GridLayoutDataBuilder();

    }

    /**
     * The invisible label still occupies one grid cell because it is not excluded, so the next
     * control moves on to the following column.
     */
    public Label skip() {
        Label l = new Label(getComposite(), SWT.NONE);
        l.setVisible(false);
        return l;
    }

    /**
     * The width becomes the width hint; the height hint is set to -1 (SWT.DEFAULT), so the height
     * stays at the computed value.
     */
    public Text createTextInputNonFiltered(int width) {
        Text textInput = createTextInputNonFiltered();
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    public Text createTextInput(int width) {
        Text textInput = createTextInput();
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    public Text createTextInputReadOnly(int width) {
        Text textInput = createTextInputReadOnly();
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    public CustomText createCustomText(int width) {
        CustomText textInput = createCustomText();
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    public Text createPasswordInput(int width) {
        Text textInput = createPasswordInput();
        new GridLayoutDataBuilder(textInput).size(width, -1);
        return textInput;
    }

    /**
     * Spans the given number of columns and stretches horizontally only.
     */
    public HorizontalRule createHorizontalRule(int span) {
        HorizontalRule hr = createHorizontalRule();
        GridLayoutDataBuilder.create(hr).fill(true, false).span(span, -1);
        return hr;
    }

    @Override
    public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
        ProgressBar bar = super.createProgress(skin, style);
        // The bar grabs extra space in both directions.
        GridLayoutDataBuilder.create(bar).fill(true, true);
        return bar;
    }

    @Override
    public Slider createSlider(int minimum, int maximum, int thumb, int increment, int pageIncrement) {
        Slider slider = super.createSlider(minimum, maximum, thumb, increment, pageIncrement);
        // The slider stretches horizontally but keeps its own height.
        GridLayoutDataBuilder.create(slider).fill(true, false);
        return slider;
    }

    /**
     * Toggles visibility of the whole composite through SWTUtil.
     */
    public void setInclude(boolean include) {
        SWTUtil.setVisible(getComposite(), include);
    }

    /**
     * Returns a data builder for another form's composite, for setting its grid data within its
     * own parent.
     */
    public GridLayoutDataBuilder layout(AbstractFormBuilder totalForm) {
        return layout(totalForm.getComposite());
    }

    public boolean isDisposed() {
        return getComposite().isDisposed();
    }

    public Display getDisplay() {
        return getComposite().getDisplay();
    }

    public void layout(boolean changed, boolean all) {
        getComposite().layout(changed, all);
    }
}
