package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.FileLink;
import com.ixlatra.desktop.components.Loader;
import com.ixlatra.desktop.components.Spinner;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.IMigLayout;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Label;

/**
 * MigFormBuilder that applies the desktop fonts, colours, skins and spacing to every control it
 * builds.
 */
public class CPMigFormBuilder extends MigFormBuilder {

    public CPMigFormBuilder(AppComposite composite) {
        // Without a layout given, a free-form layout with no column or row constraints is used.
        super(composite, CPMigLayout.createFreeForm(), CPFont.DEFAULT);
    }

    public CPMigFormBuilder(AppComposite composite, IMigLayout layout) {
        super(composite, layout, CPFont.DEFAULT);
    }

    public CPMigFormBuilder(AppComposite composite, String layout, String columns, String rows) {
        super(composite, layout, columns, rows, CPFont.DEFAULT);
    }

    /**
     * Applies the default margin to the layout.
     */
    public void addDefaultMargins() {
        // Only the first margin argument is set, to 15; null leaves the others unchanged.
        layout().margin("15", null, null, null);
    }

    public SubmitForm createSubmitRow(String submitButton) {
        return createSubmitRow(submitButton, SubmitForm.CancelMode.UNDO);
    }

    public SubmitForm createSubmitRow(final String submitButton, final SubmitForm.CancelMode cancelMode) {
        return new SubmitForm(getComposite(), submitButton, cancelMode);
    }

    /**
     * Creates a loader component, with text if a name is given.
     */
    public Loader createLoader(String name) {
        Loader l = new Loader(getComposite());
        if (LangUtils.hasValue(name)) {
            l.setText(name);
        }
        return l;
    }

    /**
     * Create a button with a specific image skin.
     */
    public ImageButton createImageButton(String skinName) {
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    /**
     * Create a button with a specific image skin.
     */
    public ImageButton createSubmitImageButton(String skinName) {
        return createImageButton(CPImage.getButtonSkin(skinName));
    }

    /**
     * Uses the active progress skin when no skin is given.
     */
    @Override
    public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
        if (skin == null) {
            // "progress_active" is the default skin.
            skin = CPImage.getProgressSkin("progress_active");
        }
        return super.createProgress(skin, style);
    }

    /**
     * Add a file link using the form's font.
     */
    public FileLink createFileLink() {
        FileLink link = new FileLink(getComposite());
        link.setFont(getFont());
        return link;
    }

    @Override
    public LabeledText createLabeledText(String labelText) {
        LabeledText text = super.createLabeledText(labelText);
        text.setLabelFont(CPFont.SMALL);
        return text;
    }

    /**
     * Add a label with a smaller, faded note label under it.
     * 
     * @return a composite of the label and its note.
     */
    public AppComposite createNoteLabel(String labelName) {
        AppComposite newAppComposite = createChild();
        // The label and note are stacked in a compact grid form inside this Mig form.
        GridFormBuilder form = new CPGridFormBuilder(newAppComposite);
        form.layout().compact();
        form.createLabel(labelName);
        // The note text key is the label key with "Note" appended.
        Label lbl = form.createLabel(labelName + "Note");
        lbl.setFont(CPFont.SMALL);
        lbl.setForeground(CPColor.FADED_TEXT);
        return newAppComposite;
    }

    @Override
    public HorizontalRule createHorizontalRule() {
        // Keeps the superclass sizing and changes only the colour.
        HorizontalRule hr = super.createHorizontalRule();
        hr.setColor(CPColor.HORIZONTAL_RULE);
        return hr;
    }

    @Override
    public HorizontalRule createHorizontalRule(int span) {
        HorizontalRule hr = super.createHorizontalRule(span);
        hr.setColor(CPColor.HORIZONTAL_RULE);
        return hr;
    }

    /**
     * Creates a spinner that notifies the form's change listener.
     */
    public Spinner createSpinner() {
        Spinner spinner = new Spinner(getComposite());
        // Spinner edits trigger the form's change listener.
        spinner.addModifyListener(changeListener);
        return spinner;
    }
}
