/*
 * Grid-layout counterpart of CPFormBuilder that applies the desktop font, margins, skins and
 * colors. Nested forms from createForm and createNoteLabel reuse CPGridFormBuilder, and
 * layout(Control) returns CPGridLayoutDataBuilder instances. The spinner and the bandwidth
 * selector are wired to the form's change listener, so edits in them notify the form. A main
 * method opens a small sample window for trying the layout by hand.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CPGridFormBuilder extends GridFormBuilder {

    public CPGridFormBuilder(AppComposite composite) {
        this(composite, CPFont.DEFAULT);
    }
    
    public CPGridFormBuilder(AppComposite composite, Font font) {
        super(composite, new CPGridLayoutBuilder(composite), font);
    }
    
    @Override
    public TextComposite createTextComposite(String text, Object... textParams) {
        // Passes the default font together with its bold, italic and bold-italic variants of
        // "font.default".
        return createTextComposite(
            text, CPFont.DEFAULT, CPFont.getBold("font.default"), CPFont.getItalic("font.default"), CPFont.getBoldItalic("font.default"),
            textParams);
    }
    
    @Override
    public GridFormBuilder createForm(String id, int columns, int style) {
        AppComposite c = createChild(id, style);
        GridFormBuilder form = new CPGridFormBuilder(c);
        // The child form takes the requested column count and inherits this form's auto-flush
        // setting.
        form.layout().columns(columns);
        form.setAutoFlush(isAutoFlush());

        return form;
    }

    @Override
    public GridLayoutDataBuilder layout(Control c) {
        // A null control gets a data builder not bound to any control.
        if (c != null) {
            return new CPGridLayoutDataBuilder(c);
        }
        return new CPGridLayoutDataBuilder();
    }

    public SubmitForm createSubmitRow(String submitButton) {
        // Without an explicit cancel mode, the cancel button uses UNDO.
        return createSubmitRow(submitButton, SubmitForm.CancelMode.UNDO);
    }

    public SubmitForm createSubmitRow(final String submitButton, final SubmitForm.CancelMode cancelMode) {
        return new SubmitForm(getComposite(), submitButton, cancelMode);
    }
    
    public Loader createLoader(String name) {
        Loader l = new Loader(getComposite());
        // Text is set only when a name is given; unlike CPFormBuilder, no text parameters are
        // accepted.
        if (LangUtils.hasValue(name)) {
            l.setText(name);
        }
        return l;
    }
    
    public ImageButton createImageButton(String skinName) {
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    public ImageButton createSubmitImageButton(String skinName) {
        // Uses the same skin lookup as createImageButton.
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

    public FileLink createFileLink() {
        // Unlike CPFormBuilder, there is no option to launch the parent here.
        FileLink link = new FileLink(getComposite());
        link.setFont(getFont());
        return link;
    }
    
    @Override
    public LabeledText createLabeledText(String labelText) {
        LabeledText text = super.createLabeledText(labelText);
        // The label of a labeled text uses the small font.
        text.setLabelFont(CPFont.SMALL);
        return text;
    }
    
    public BandwidthSelector createBandwidthSelector(String name) {
        // Hands over the form's font and change listener, so changes in the selector reach the
        // form.
        return new BandwidthSelector(getComposite(), getFont(), getChangeListener(), name);
    }

    /**
     * Add a label with a smaller, faded note label under it.
     * 
     * @return a composite of the label and its note.
     */
    public AppComposite createNoteLabel(String labelName) {
        // The label and its note sit in their own compact grid child. For example, "Size" gives a
        // second label from "SizeNote" in the small, faded style.
        AppComposite newAppComposite = createChild();
        GridFormBuilder form = new CPGridFormBuilder(newAppComposite);
        form.layout().compact();
        form.createLabel(labelName);
        Label lbl = form.createLabel(labelName+"Note");
        lbl.setFont(CPFont.SMALL);
        lbl.setForeground(CPColor.FADED_TEXT);
        return newAppComposite;
    }
    
    public Spinner createSpinner() {
        Spinner spinner = new Spinner(getComposite());
        // Spinner modifications are routed to the form's change listener.
        spinner.addModifyListener(changeListener);
        return spinner;
    }
    
    /**
     * Builds a compact sample form of inputs and labels in a 100 by 130 shell and runs it.
     */
    public static void main (String[] args) {
        AppComposite app = AppComposite.createApp();
        
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        
        form.layout().compact();
        form.createTextInput();
        form.createTextInput();
        form.createLabel("!TEST");
        form.createLabel("!TEST");
        form.createLabel();
        form.createTextInput();

        app.getShell().setSize(100, 130);
        
        app.run();
    }
    
}
