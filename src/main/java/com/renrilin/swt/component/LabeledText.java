/*
 * Composite that pairs an editable Text with a dark-gray Label in a compact grid form and exposes
 * the Text's content, editability, selection and listeners through forwarding methods. The label
 * is reachable only through setLabel, getLabel, setLabelFont and the two-argument setFont, so
 * every listener registered here hears events from the Text, not from the composite or the label.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledText extends AppComposite {

	final private Text text;
	final private Label label;

	public LabeledText(AppComposite parent) {
		super(parent);

		GridFormBuilder form = new GridFormBuilder(this);
		form.layout().compact();

		// The Text is created before the label, so it takes the first grid cell, and it fills
		// spare space in both directions.
		text = form.createTextInput();
		form.layout(text).fill(true, true);

		label = form.createLabel();
		form.layout(label).indent(5, -1);
		label.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
	}

	public void addModifyListener(ModifyListener l) {
		text.addModifyListener(l);
	}

	public void removeModifyListener(ModifyListener l) {
		text.removeModifyListener(l);
	}

	/**
	 * Overridden so key listeners attach to the inner Text instead of the composite;
	 * removeKeyListener mirrors this, so pass the same listener to both.
	 */
	@Override
	public void addKeyListener(KeyListener l) {
		this.text.addKeyListener(l);
	}

	public void removeKeyListener(KeyListener l) {
		this.text.removeKeyListener(l);
	}

	public void addFocusListener(FocusListener l) {
		text.addFocusListener(l);
	}

	public void removeFocusListener(FocusListener l) {
		text.removeFocusListener(l);
	}

	/**
	 * Overridden to change only the Text's font; the label keeps its own font until setLabelFont
	 * or the two-argument setFont is called.
	 */
	@Override
	public void setFont(Font textFont) {
		text.setFont(textFont);
	}

	public void setLabelFont(Font labelFont) {
		label.setFont(labelFont);
	}
	
	public void setFont(Font textFont, Font labelFont) {
		setFont(textFont);
		setLabelFont(labelFont);
	}

	/**
	 * The Text's content goes through SWTUtil in both directions, while setLabel and getLabel use
	 * the Label directly.
	 */
	public void setText(String textString) {
		SWTUtil.setText(text, textString);
	}

	public String getText() {
		return SWTUtil.getText(text);
	}

	public void setLabel(String labelString) {
		label.setText(labelString);
	}

	public String getLabel() {
		return label.getText();
	}
	
	public void addVerifyListener(VerifyListener l) {
		text.addVerifyListener(l);
	}
	
	public void removeVerifyListener(VerifyListener l) {
		text.removeVerifyListener(l);
	}
	
	public boolean getEditable() {
		return text.getEditable();
	}
	
	public void setEditable(boolean editable) {
		text.setEditable(editable);
	}
	
	public void setSelection(int start, int end) {
		text.setSelection(start, end);
	}
	
	public void selectAll() {
		text.selectAll();
	}
}
