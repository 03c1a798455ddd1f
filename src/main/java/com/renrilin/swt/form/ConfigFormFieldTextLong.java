package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Text;

public class ConfigFormFieldTextLong extends ConfigFormField<Text, Long> {

	public ConfigFormFieldTextLong(ConfigItem<Long> model, Text control) {
		super(model, control);
	}

	public ConfigFormFieldTextLong(ConfigItem<Long> model, IConverter<Long> lConverter, Text control) {
		super(model, lConverter, control);
	}

	protected Long getValueFromControl() {
		Text txt = getControl();
		// The value is parsed as a long, so the result covers the full long range; empty or
		// unparseable text reads as 0, as SWTUtil.getInt gives.
		try {
			return Long.parseLong(txt.getText().trim());
		}
		catch (NumberFormatException e) {
			return 0L;
		}
	}

	protected void setValueInControl(Long value) {
		Text txt = getControl();
		if (value != null) {
			// Null is shown as empty text, and getValue then returns null because isEmpty is true.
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
