/*
 * Builds form-layout SWT forms with the desktop font, margins, colors and skins. Each constructor
 * installs a CPFormLayoutBuilder and a CPFormLayoutDataBuilder, and createForm wraps child
 * composites in the same builder type so nested forms keep these defaults. The remaining factory
 * methods create widgets on the builder's composite and apply skins, fonts or fixed sizes looked
 * up by name.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Text;

public class CPFormBuilder extends FormBuilder {

    public CPFormBuilder(AppComposite composite) {
        this(composite, CPFont.DEFAULT);
    }

    public CPFormBuilder(AppComposite composite, Font font) {
        super(composite, new CPFormLayoutBuilder(composite), font);

        // The desktop data builder is installed after the base constructor has run with the
        // desktop layout builder.
        setFormLayoutDataBuilder(new CPFormLayoutDataBuilder());
    }

    @Override
    public FormBuilder createForm(String id, int style) {
        AppComposite c = createChild(id, style);
        // The child builder gets the default desktop font, not this builder's font.
        return new CPFormBuilder(c);
    }

    @Override
    public Text createTextInput(int width) {
        Text textInput = createTextInput();
        // Only the width comes from the caller; the height is always fixed at 18 pixels.
        layout(textInput).size(width, 18);
        return textInput;
    }

    @Override
    public Text createPasswordInput(int width) {
        Text textInput = createPasswordInput();
        // Password inputs use the same fixed 18-pixel height as text inputs.
        layout(textInput).size(width, 18);
        return textInput;
    }

    @Override
    public HorizontalRule createHorizontalRule() {
        HorizontalRule hr = new HorizontalRule(getComposite());
        hr.setColor(CPColor.HORIZONTAL_RULE);
        // The rule is drawn 3 pixels high in the desktop rule color.
        hr.setHeight(3);
        return hr;
    }

    public SubmitForm createSubmitRow(String submitButton) {
        // Without an explicit cancel mode, the cancel button uses UNDO.
        return createSubmitRow(submitButton, SubmitForm.CancelMode.UNDO);
    }

    public SubmitForm createSubmitRow(final String submitButton, final SubmitForm.CancelMode cancelButton) {
        return new SubmitForm(this.getComposite(), submitButton, cancelButton);
    }

    public ImageButton createImageButton(String skinName) {
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    public ImageButton createSubmitImageButton(String skinName) {
        // Uses the same skin lookup as createImageButton, so the resulting button is the same.
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    @Override
    public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
        if (skin == null) {
            // A null skin falls back to the "progress_active" skin.
            skin = CPImage.getProgressSkin("progress_active");
        }
        return super.createProgress(skin, style);
    }

    public Loader createLoader(String name, Object... objects) {
        Loader l = new Loader(getComposite());
        // Text and its parameters are set only when a name is given; otherwise the loader has no
        // text.
        if (LangUtils.hasValue(name)) {
            l.setText(name, objects);
        }
        return l;
    }

    public FileLink createFileLink() {
        // By default the link does not launch the parent.
        return createFileLink(false);
    }

    public FileLink createFileLink(boolean launchParent) {
        FileLink link = new FileLink(getComposite(), launchParent);
        link.setFont(getFont());
        return link;
    }
}
