/*
 * Binds a Boolean config item to a check Button through its selection state; it is never empty, so
 * getValue reads the button whenever the field is not locked.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Button;

public class ConfigFormFieldCheckbox extends ConfigFormField<Button, Boolean> {

	public ConfigFormFieldCheckbox(ConfigItem<Boolean> config, Button button) {
		super(config, button);
	}

	@Override
	protected Boolean getValueFromControl() {
		return getControl().getSelection();
	}

	protected void setValueInControl(Boolean value) {
		getControl().setSelection(value);
	}

	public boolean isEmpty() {
		// checkboxes are never empty.
		return false;
	}
}
