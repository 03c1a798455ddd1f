package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.widgets.Combo;

public class ConfigFormFieldCombo extends ConfigFormField<Combo, String> {

	private final String[] values;

	// No initializer: it is written during the super constructor and must keep that value.
	private String initialValue;

	/**
	 * @param lValues the values from the model to put in the combo box. Typically enum's names.
	 */
	public ConfigFormFieldCombo(ConfigItem<String> model, Combo control, String[] lValues) {
		// The super constructor calls setValueInControl before values is assigned. At that moment
		// values is still null, so that call only records the value, which is applied here.
		super(model, control);
		values = lValues;
		setValueInControl(initialValue);
	}

	/**
	 * @param model config item
	 * @param control SWT control
	 * @param enums the enum constants whose names are put in the combo box, in the order given.
	 */
	public ConfigFormFieldCombo(ConfigItem<String> model, Combo control, Enum<?>[] enums) {
		super(model, control);
		values = new String[enums.length];
		for (int i = 0; i < enums.length; i++) {
			values[i] = enums[i].name();
		}
		setValueInControl(initialValue);
	}

	@Override
	protected String getValueFromControl() {
		// The combo's index i maps to values[i], so its items must be in the same order as values.
		if (values == null) return null;
		int selected = getControl().getSelectionIndex();
		return selected < 0 ? null : values[selected];
	}

	@Override
	protected void setValueInControl(String value) {
		if (values == null) {
			initialValue = value;
			return;
		}
		for (int i = 0; i < values.length; i++) {
			String v = values[i];
			// A value not in values leaves the current selection unchanged.
			if (LangUtils.equals(value, v)) {
				getControl().select(i);
				return;
			}
		}
	}

	public boolean isEmpty() {
		return getControl().getSelectionIndex() < 0;
	}
}
