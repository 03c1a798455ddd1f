/*
 * Shows a fixed default string in the control when the model value has none, and reads that same
 * default back as null for the model.
 */
package com.renrilin.swt.form.converter;

import com.renrilin.utils.LangUtils;

public class DefaultString implements IConverter<String> {
	private final String defaultValue;

	public DefaultString(String defValue) {
		defaultValue = defValue;
	}

	@Override
	public String fromControl(String v) {
		if (LangUtils.equals(v, defaultValue)) {
			return null;
		}
		return v;
	}

	@Override
	public String toControl(String v) {
		if (LangUtils.hasValue(v)) {
			return v;
		}
		return defaultValue;
	}

}
