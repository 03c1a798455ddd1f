/*
 * Holds the single control that a layout data builder configures.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.widgets.Control;

public abstract class AbstractLayoutDataBuilder {

	private final Control control;
	public AbstractLayoutDataBuilder(Control control) {
		this.control = control;
	}
	public Control getControl() {
		return control;
	}

}
