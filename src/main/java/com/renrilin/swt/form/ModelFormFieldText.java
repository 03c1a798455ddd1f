/*
 * Binds an SWT Text widget to a String model value, trimming typed text on read and showing an
 * empty string when there is nothing to show.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

/**
 * use {@link ModelFormField}
 * 
 * @param <M>
 */
public abstract class ModelFormFieldText<M> extends ModelFormField<Text, String, M> {

	public ModelFormFieldText(M model, IConverter<String> converter, Text controls) {
		super(model, converter, controls);
	}

	public ModelFormFieldText(M model, Text controls) {
		super(model, controls);
	}

	public ModelFormFieldText(Text control) {
		super(control);
	}

	/**
	 * Trimming runs only when hasValue accepts the text, so surrounding spaces are dropped before
	 * the converter and isModified see the value.
	 */
	public String getValueFromControl() {
		String value = getControl().getText();
		if (LangUtils.hasValue(value)) {
			value = value.trim();
		}
		return value;
	}

	public boolean isEmpty() {
		return !LangUtils.hasValue(this.getValue());
	}

	@Override
	protected void setValueInControl(String value) {
		Text text = this.getControl();

		// Values that hasValue rejects are written as an empty string rather than passed on as
		// they are.
		if (LangUtils.hasValue(value)) {
			SWTUtil.setText(text, value);
		} else {
			SWTUtil.setText(text, "");
		}
	}

}
