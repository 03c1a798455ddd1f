package com.renrilin.swt.form;

import com.renrilin.swt.form.converter.IConverter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Use to manage the interaction of a control and a value from a model object. See the related {@link ModelForm}.
 * <p>
 * ModelFormFields are defined for particular control types. These fields can also be associated with particular types of
 * model values. After each, field may get strongly typed implementations to better abstract the interaction with the
 * "right" getters and setters and the casts, conversions, etc. necessary to get and set with the correct specific models
 * needed.
 * <p>
 * Currently only provides designed for the use case: If you load and edit a model. For multiple editing, the
 * getValueFromModel and setValueFromModel will probably need to change.
 * 
 * @param <CONTROL>
 * @param <TYPE>
 * @param <MODEL> must be getting model data from a "loaded model object" and updating values in the same "loaded model
 *            object" when it's time to save
 */
public abstract class ModelFormField<CONTROL extends Control, TYPE, MODEL> {
	private final CONTROL[] controls;
	/**
	 * Compared against the control's current value by isModified; it stays null until a model is
	 * set, so an unbound field always looks modified.
	 */
	private TYPE value; // holds the last value we updated from the model
	private MODEL model;
	private IConverter<TYPE> converter;
	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	/**
	 * aka "unbound" field, isModified will always return true because we never set a value for value or model
	 * 
	 * @param lControl
	 */
	@SafeVarargs
	public ModelFormField(CONTROL... lControl) {
		this(null, null, lControl);
	}

	@SafeVarargs
	public ModelFormField(MODEL lModel, CONTROL... lControls) {
		this(lModel, null, lControls);
	}

	@SafeVarargs
	public ModelFormField(MODEL lModel, IConverter<TYPE> lConverter, CONTROL... lControls) {
		this.controls = lControls;
		this.converter = lConverter;
		if (lModel != null) {
			this.setModel(lModel);
		}
	}

	protected abstract TYPE getValueFromModel(MODEL model);

	private void setValueFromModel(TYPE newValue) {
		value = newValue;
		// Runs after value is assigned, so the control and listeners are touched only when the
		// control differs from the new model value.
		if (isModified()) {
			TYPE convertedValue;
			if (converter != null) {
				convertedValue = converter.toControl(newValue);
			} else {
				convertedValue = newValue;
			}

			setValueInControl(convertedValue);

			if (controls != null) {
				// Each listener gets a synthetic selection event whose widget is the first
				// control, as if the user had made the change.
				for (SelectionListener listener : selectionListeners) {
					Event ev = new Event();
					ev.widget = this.getControl();
					SelectionEvent se = new SelectionEvent(ev);
					listener.widgetSelected(se);
				}
			}
		}
	}

	protected abstract void setValueInControl(TYPE value);

	protected abstract TYPE getValueFromControl();

	/**
	 * @return the first control!
	 */
	public final CONTROL getControl() {
		// Throws if the field was built with no controls.
		return controls[0];
	}

	public final CONTROL[] getControls() {
		return controls;
	}

	/**
	 * Get the interpreted value in the control. This should be used for calculations and comparisons. If you want to
	 * widget text, use the getControl() and get the value directly from the widget.
	 * 
	 * @return
	 */
	public final TYPE getValue() {
		TYPE valueFromControl = getValueFromControl();

		TYPE result = null;
		if (converter != null) {
			result = converter.fromControl(valueFromControl);
		} else {
			result = valueFromControl;
		}

		return result;
	}

	/**
	 * Set the interpreted value in the control. This should be used for calculations and comparisons. If you want to set
	 * the widget text, use the getControl() and set the value directly in the widget. Any formatting applied for
	 * display purposes should be undone in the get
	 * 
	 * @param value
	 */
	public final void setValue(TYPE value) {
		TYPE convertedValue;
		if (converter != null) {
			convertedValue = converter.toControl(value);
		} else {
			convertedValue = value;
		}
		setValueInControl(convertedValue);
	}

	/**
	 * @return true if the control and the model do not match (but will return true if we have no model)
	 */
	public boolean isModified() {
		TYPE controlValue = getValue();
		TYPE currentValue = value;
		// Compares model-side values: the control value has already been through
		// converter.fromControl.
		return !equals(controlValue, currentValue);
	}

	/**
	 * update the control value from the model and report back whether we detected an external change
	 * 
	 * @param force: update the control value and the internal currentValue;
	 * @return true if we detected an external change, will be false if there are no changes or we are forcing something
	 */
	public boolean update(boolean force) {
		if (model != null) {
			TYPE modelValue = getValueFromModel(model);
			if (isModified()) {
				// With no force, the model value is copied into the control only when the control
				// already shows it, so user edits are kept.
				if (force || equals(getValue(), modelValue)) {
					setValueFromModel(modelValue);
				}
				// the control doesn't match the new model, so probably changed elsewhere
				return !force && !equals(value, modelValue) && !equals(getValue(), modelValue);
			}
			// The control is unmodified, so the new model value is loaded without risk of losing
			// an edit.
			setValueFromModel(modelValue);
		}

		return false;
	}

	public void setModel(MODEL model) {
		this.model = model;
		if (this.model != null) {
			TYPE modelValue = getValueFromModel(this.model);
			setValueFromModel(modelValue);
		} else {
			TYPE nullValue = null;
			// Clearing the model resets the tracked value to null, and the control is written only
			// if it does not already read as null.
			setValueFromModel(nullValue);
		}
	}

	/**
	 * Null-safe equality; two nulls are equal.
	 */
	public static boolean equals(Object c1, Object c2) {
		if (c1 == null) {
			return c2 == null;
		}
		if (c2 == null) {
			return false;
		}
		return c1.equals(c2);
	}

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}
}
