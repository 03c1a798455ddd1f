/*
 * Binds an Integer config item to a Text widget, optionally through an IConverter between the
 * model value and the shown value. Text is parsed with SWTUtil.getInt, and null is shown as empty
 * text. isEmpty looks at the raw text, so blank text makes getValue return null without parsing.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldTextInteger extends ConfigFormField<Text, Integer> {

	public ConfigFormFieldTextInteger(ConfigItem<Integer> model, Text control) {
		super(model, control);
	}

	public ConfigFormFieldTextInteger(ConfigItem<Integer> model, IConverter<Integer> lConverter, Text control) {
		super(model, lConverter, control);
	}

	protected Integer getValueFromControl() {
		Text txt = getControl();
		return SWTUtil.getInt(txt);
	}

	protected void setValueInControl(Integer value) {
		Text txt = getControl();
		if (value != null) {
			SWTUtil.setText(txt, value.toString());
		}
		else {
			SWTUtil.setText(txt, "");
		}
	}

	public boolean isEmpty() {
		return !LangUtils.hasValue(getControl().getText());
	}
}
