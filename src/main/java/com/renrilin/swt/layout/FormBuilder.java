/*
 * Adds form layout to AbstractFormBuilder: one FormLayoutBuilder is shared with every nested form,
 * and a FormLayoutDataBuilder serves as a template cloned per control by layout(Control).
 * createForm builds a child AppComposite with its own FormBuilder that reuses the layout and font
 * but has its own publisher, so the child's events reach only listeners added to the child. The
 * width overloads create a field and size it through that layout data.
 */
package com.renrilin.swt.layout;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FormBuilder extends AbstractFormBuilder {
    static private final Logger log = LoggerFactory.getLogger(FormBuilder.class);

    private final FormLayoutBuilder layout;
    private FormLayoutDataBuilder layoutData;

    public static FormBuilder createInstance(AppComposite parent) {
        // LangUtils.getImplClass may supply a replacement class; it needs a public constructor
        // taking one AppComposite.
        Class<?> implClass = LangUtils.getImplClass(FormBuilder.class, FormBuilder.class);
        if (implClass == null) {
            return new FormBuilder(parent);
        }
        try {
            Constructor ctor = implClass.getConstructor(new Class[] { AppComposite.class });
            Object impl = ctor.newInstance(new Object[] { parent });
            return (FormBuilder) impl;
        } catch (Throwable e) {
            // Any failure, including a class that is not a FormBuilder and fails the cast, is
            // logged and falls back to a plain FormBuilder.
            log.warn("Unable to create " + FormBuilder.class.getName() + ", " + e.toString(), e);
        }
        return new FormBuilder(parent);
    }

    public FormBuilder(AppComposite parent) {
        // Passing a null font keeps the parent's font.
        this(parent, new FormLayoutBuilder(parent), null);
    }

    public FormBuilder(AppComposite parent, FormLayoutBuilder layout, Font font) {
        super(parent, font);
        this.layout = layout;
        this.layoutData = new FormLayoutDataBuilder();
    }

    public void setFormLayoutDataBuilder(FormLayoutDataBuilder layoutData) {
        this.layoutData = layoutData;
    }

    public FormLayoutBuilder layout() {
        return layout;
    }

    public FormLayoutDataBuilder layout(Control c) {
        // Each call clones the template for c, so setFormLayoutDataBuilder changes the template
        // for later calls only.
        return layoutData.clone(c);
    }

    // -- We can create child composites with our own FormBuilders --
    public FormBuilder createForm() {
        return createForm(null, getDefaultStyle());
    }

    public FormBuilder createForm(int style) {
        return createForm((String) null, style);
    }

    public FormBuilder createForm(String id) {
        return createForm(id, getDefaultStyle());
    }

    /**
     * The child shares this.layout and this font but gets its own publisher, so its events are not
     * published to this form's listeners.
     */
    public FormBuilder createForm(String id, int style) {
        AppComposite c = createChild(id, style);
        return new FormBuilder(c, this.layout, getFont());
    }

    // -- Text Inputs --

    /**
     * Sets the width in pixels for the size using the {@link FormLayoutDataBuilder}
     */
    public Text createTextInput(int width) {
        Text textInput = createTextInput();
        // Height is left as -1; only the width is fixed.
        layout(textInput).size(width, -1);
        return textInput;
    }

    /**
     * Sets the width in pixels for the size using the {@link FormLayoutDataBuilder}
     */
    public CustomText createCustomText(int width) {
        CustomText textInput = createCustomText();
        layout(textInput).size(width, -1);
        return textInput;
    }

    /**
     * Sets the width in pixels for the size using the {@link FormLayoutDataBuilder}
     */
    public Text createPasswordInput(int width) {
        Text textInput = createPasswordInput();
        layout(textInput).size(width, -1);
        return textInput;
    }

    /**
     * Demo form: labels down the left, each attached below the previous one, with values placed
     * next to them against the checkbox's column.
     */
    public static void main(String[] args) {
        AppComposite app = AppComposite.createApp();
        FormBuilder form = new FormBuilder(app, new FormLayoutBuilder(app), app.getFont());

        Label titleLabel = form.createLabel("!Title");
        Label oneLabel = form.createLabel("!One:");
        Text textInput = form.createTextInput();

        Label twoLabel = form.createLabel("!Two:");
        Label twoValueLabel = form.createLabel("!2");

        Label threeLabel = form.createLabel("!Three Three:");
        Button checkbox = form.createCheckbox();

        Label fourLabel = form.createLabel("!Four:");
        Label fourValueLabel = form.createLabel("!4");

        Label fiveLabel = form.createLabel("!Five:");
        Label fiveValueLabel = form.createLabel("!5");

        // The checkbox is the column that value controls line up with.
        Control column = checkbox;

        new FormLayoutDataBuilder(oneLabel).below(titleLabel);
        new FormLayoutDataBuilder(textInput).next(column, oneLabel);

        new FormLayoutDataBuilder(twoLabel).below(oneLabel);
        new FormLayoutDataBuilder(twoValueLabel).next(column, twoLabel);

        new FormLayoutDataBuilder(threeLabel).below(twoLabel);
        new FormLayoutDataBuilder(checkbox).after(threeLabel);

        new FormLayoutDataBuilder(fourLabel).below(threeLabel);
        new FormLayoutDataBuilder(fourValueLabel).next(column, fourLabel);

        new FormLayoutDataBuilder(fiveLabel).below(fourLabel);
        new FormLayoutDataBuilder(fiveValueLabel).next(column, fiveLabel);

        fourLabel.setVisible(false);

        // Moves fiveLabel's attachment from fourLabel to threeLabel after fourLabel is hidden.
        form.layout(fiveLabel).below(threeLabel);

        fourValueLabel.setVisible(false);

        app.run();
    }

}
