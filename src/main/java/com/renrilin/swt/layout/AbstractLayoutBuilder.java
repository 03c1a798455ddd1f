/*
 * Keeps named groups of controls, keyed by any enum constant, on top of one composite so a whole
 * group can be enabled, disabled, shown or hidden in one call.
 */
package com.renrilin.swt.layout;

import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class AbstractLayoutBuilder {

	private final Composite composite;
	private Map<Enum<?>,List<Control>> controlGroups = new HashMap<Enum<?>,List<Control>>();
	
	public AbstractLayoutBuilder(Composite composite) {
		this.composite = composite;
	}

	public Composite getComposite() {
		return composite;
	}
	
	/**
	 * Returns a fresh copy, so callers can change it freely; an unknown group gives an empty list.
	 */
	public List<Control> getGroupControls(Enum<?> group) {
		List<Control> result = new ArrayList<Control>();
		List<Control> controlsList = controlGroups.get(group);
		if (LangUtils.hasElements(controlsList))
			result.addAll(controlsList);
		return result;
	}

	/**
	 * The group's list is created on first use; adding a control twice keeps both entries.
	 */
	public void addGroupControls(Enum<?> group, Control... controls) {
		List<Control> controlsList = controlGroups.get(group);
		if (controlsList == null) {
			controlsList = new ArrayList<Control>();
			controlGroups.put(group, controlsList);
		}
		for (Control c : controls) {
			controlsList.add(c);
		}
	}

	/**
	 * The group must already have been filled through addGroupControls; an unknown group gives a
	 * null list here and the loop throws NullPointerException, as in setVisible.
	 */
	public void setEnabled(Enum<?> group, boolean enabled) {
		List<Control> controlsList = controlGroups.get(group);
		for (Control c : controlsList) {
			c.setEnabled(enabled);
		}
	}

	public void setVisible(Enum<?> group, boolean enabled) {
		List<Control> controlsList = controlGroups.get(group);
		for (Control c : controlsList) {
			c.setVisible(enabled);
		}
	}

}
