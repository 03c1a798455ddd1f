package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.IConverter;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Takes a model and handles binding the model to the given controls. Each control is
 * assumed to be modifying a single field thus, extra controls are just pointers to the same field (so you can use a
 * groups of radio buttons to modify a single field)
 * 
 */
public abstract class ConfigFormField<CONTROL extends Control, TYPE extends Serializable> {
	public static final String AUTO_FLUSH = "AUTO_FLUSH";

	/**
	 * The first control is the main one: it is read, written and used as the event widget. The
	 * others exist only so they can be enabled together and tagged with AUTO_FLUSH.
	 */
	private final List<CONTROL> controls;
	private TYPE value;
	private ConfigItem<TYPE> model;
	private IConverter<TYPE> converter;
	/**
	 * This is true while model values are pushed into the control, so that flush() does not write
	 * them back into the model.
	 */
	private boolean ignoreFlush = false;

	// SWT
	private final List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

	public ConfigFormField(ConfigItem<TYPE> lModel, CONTROL control) {
		this(lModel, null, Collections.singletonList(control));
	}

	public ConfigFormField(ConfigItem<TYPE> lModel, CONTROL control1, CONTROL control2) {
		this(lModel, null, Arrays.asList((CONTROL[]) new Control[] { control1, control2 }));
	}

	public ConfigFormField(ConfigItem<TYPE> lModel, IConverter<TYPE> lConverter, CONTROL control) {
		this(lModel, lConverter, Collections.singletonList(control));
	}

	private ConfigFormField(ConfigItem<TYPE> lModel, IConverter<TYPE> lConverter, Collection<CONTROL> lControl) {
		controls = new ArrayList<CONTROL>(lControl);
		converter = lConverter;
		if (lModel != null) {
			setModel(lModel);
		}

		// We put a reference to this field on all its controls so we can quickly grab this field from an event listener.
		for (Control c : controls) {
			c.setData(AUTO_FLUSH, this);
		}
	}

	/**
	 * Remembers the model's value and pushes it into the control when it differs (or the model is locked), notifying
	 * the selection listeners.
	 */
	private void setValueFromModel(TYPE v) {
		ignoreFlush = true;
		value = v;
		final TYPE convertedValue = converter != null ? converter.toControl(v) : v;
		final TYPE controlValue = getValueFromControl();
		// A locked model always rewrites the control, even when the values already match.
		if ((getModel() != null && getModel().isLocked()) || !equals(convertedValue, controlValue)) {
			setIgnoreEvents(true);
			setValueInControl(convertedValue);
			setIgnoreEvents(false);
			if (controls != null) {
				for (SelectionListener listener : selectionListeners) {
					final Event ev = new Event();
					ev.widget = getControl();

					final SelectionEvent se = new SelectionEvent(ev);
					listener.widgetSelected(se);
				}
			}
		}
		ignoreFlush = false;
	}

	protected abstract void setValueInControl(TYPE v);

	public final CONTROL getControl() {
		if (LangUtils.hasElements(controls)) {
			return controls.get(0);
		}
		return null;
	}

	public final CONTROL getControls(int index) {
		return controls.get(index);
	}

	public final List<CONTROL> getControls() {
		return controls;
	}

	/**
	 * When there is no model, isLocked is true, and getModel().getValue() would then throw.
	 */
	public final TYPE getValue() {
		// If we're locked then return the model's value.
		if (isLocked()) {
			return getModel().getValue();
		}
		else if (isEmpty()) {
			return null;
		}
		else {
			final TYPE valueFromControl = getValueFromControl();
			return converter != null ? converter.fromControl(valueFromControl) : valueFromControl;
		}
	}

	public final void setValue(TYPE value) {
		final TYPE convertedValue = converter != null ? converter.toControl(value) : value;
		setIgnoreEvents(true);
		setValueInControl(convertedValue);
		setIgnoreEvents(false);
	}

	/**
	 * @return a boolean indicating if we should ignore events on the first control
	 */
	public boolean isIgnoreEvents() {
		final Object o = getControl().getData("IGNORE_EVENTS");
		if (o != null && o instanceof Boolean) {
			final Boolean ignore = (Boolean) o;
			return ignore.booleanValue();
		}
		return false;
	}

	public void setIgnoreEvents(boolean ignore) {
		for (Control c : controls) {
			if (ignore) {
				c.setData("IGNORE_EVENTS", new Boolean(true));
			}
			else {
				c.setData("IGNORE_EVENTS", null);
			}
		}
	}

	protected abstract TYPE getValueFromControl();

	public abstract boolean isEmpty();

	public final boolean isModified() {
		final TYPE t = getValue();
		final TYPE v = value;
		// value holds the model value last shown. A locked model never counts as modified.
		return !(equals(t, v)) && !model.isLocked();
	}

	public final boolean isLocked() {
		if (model == null) return true;
		else
			return model.isLocked();
	}

	/**
	 * Called by the form, it will return true if the 'value' has been changed. If the 'value' is locked and the model's
	 * value has been changed false will be returned. This will return false and change the underlying value if the
	 * following is true AND force is true OR you are modifying by your self.
	 * 
	 * @param force if true, the input's value will be set
	 * @return true if the model's value has been changed and force is false (this method came from a model's update)
	 */
	public final boolean update(boolean force) {
		if (model != null) {
			for (CONTROL c : controls) {
				c.setEnabled(!getModel().isLocked());
			}
			// if the model is locked then it's forced to true
			force |= getModel().isLocked();
			final TYPE modelValue = model.getValue();
			if (force || isModified()) {
				// A user edit is replaced only when it already equals the model's value. Otherwise
				// the edit is kept.
				if (force || equals(getValue(), modelValue)) {
					setValueFromModel(modelValue);
				}
				// Returns true only when the model and the user edit have both changed and now
				// disagree.
				return !force && !equals(value, modelValue) && !equals(getValue(), modelValue);
			}
			else {
				setValueFromModel(modelValue);
			}
		}
		return false;
	}

	public final void flush() {
		if (model == null || ignoreFlush) return;
		final TYPE valueFromControl = getValueFromControl();
		final TYPE v = converter != null ? converter.fromControl(valueFromControl) : valueFromControl;
		model.setValue(v);
	}

	public final ConfigItem<TYPE> getModel() {
		return model;
	}

	public final void setModel(ConfigItem<TYPE> m) {
		model = m;
		if (model != null) {
			update(true);
		}
		else {
			TYPE nullString = null;
			setValueFromModel(nullString);
		}
	}

	/**
	 * A null-safe equality check: two nulls are equal, and one null is not equal to any value.
	 */
	public static boolean equals(Object c1, Object c2) {
		if (c1 == null) {
			return (c2 == null);
		}
		else if (c2 == null) {
			return false;
		}
		else {
			return c1.equals(c2);
		}
	}

	// SELECTION LISTENERS
	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

}
