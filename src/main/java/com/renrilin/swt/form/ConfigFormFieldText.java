/*
 * Binds a String config item to a Text widget. A value that LangUtils.hasValue rejects is shown as
 * empty text. Text read back is trimmed when hasValue accepts it, so surrounding spaces are
 * removed before flush stores it. setFocus selects all the text before focusing.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldText extends ConfigFormField<Text, String> {

	public ConfigFormFieldText(ConfigItem<String> model, Text control) {
		super(model, control);
	}

	protected void setValueInControl(String value) {
		Text control = getControl();
		if (LangUtils.hasValue(value)) {
			SWTUtil.setText(control, value);
		}
		else {
			SWTUtil.setText(control, "");
		}
	}

	public boolean isEmpty() {
		return !LangUtils.hasValue(getControl().getText());
	}

	protected String getValueFromControl() {
		String value = getControl().getText();
		if (LangUtils.hasValue(value)) {
			value = value.trim();
		}
		return value;
	}

	public void setFocus() {
		getControl().selectAll();
		getControl().setFocus();
	}
}
