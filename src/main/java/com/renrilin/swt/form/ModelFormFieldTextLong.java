/*
 * Binds an SWT Text widget to a Long model value by parsing and printing decimal text.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

/**
 * use {@link ModelFormField}
 * 
 * @param <MODEL>
 */
public abstract class ModelFormFieldTextLong<MODEL> extends ModelFormField<Text, Long, MODEL> {

	public ModelFormFieldTextLong(MODEL model, IConverter<Long> converter, Text controls) {
		super(model, converter, controls);
	}

	public ModelFormFieldTextLong(MODEL model, Text controls) {
		super(model, controls);
	}

	public ModelFormFieldTextLong(Text control) {
		super(control);
	}

	/**
	 * Empty or unparseable text reads as 0 rather than null, so "12a", " 5" and "" all give 0L
	 * because parseLong does not trim.
	 */
	public Long getValueFromControl() {
		String str = getControl().getText();
		if (LangUtils.hasValue(str)) {
			try {
				return Long.parseLong(str);
			} catch (NumberFormatException ex) {
				return 0l;
			}
		}
		return 0l;
	}

	@Override
	protected void setValueInControl(Long value) {
		Text control = this.getControl();

		// A null value is shown as "0", which reads back as 0L, so a null model value still counts
		// as modified.
		if (value != null) {
			SWTUtil.setText(control, value.toString());
		} else {
			SWTUtil.setText(control, "0");
		}
	}
}
