/*
 * Binds a check button's selection to a Boolean model value, leaving reading the model to
 * subclasses; the base field applies any converter and its change tracking to this Boolean.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.form.converter.IConverter;

import org.eclipse.swt.widgets.Button;

/**
 * use {@link ModelFormField}
 * 
 * @param <M>
 */
public abstract class ModelFormFieldCheckbox<M> extends ModelFormField<Button, Boolean, M> {

	public ModelFormFieldCheckbox(Button control) {
		super(control);
	}

	public ModelFormFieldCheckbox(M model, Button controls) {
		super(model, controls);
	}

	public ModelFormFieldCheckbox(M model, IConverter<Boolean> converter, Button controls) {
		super(model, converter, controls);
	}

	/**
	 * Reads the first button's checked state as the field's raw value.
	 */
	public Boolean getValueFromControl() {
		return getControl().getSelection();
	}

	@Override
	protected void setValueInControl(Boolean value) {
		Button button = this.getControl();
		button.setSelection(value);
	}
}
