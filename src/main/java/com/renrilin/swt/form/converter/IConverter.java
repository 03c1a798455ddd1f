/*
 * Maps values both ways: toControl before display, fromControl after reading the control.
 */
package com.renrilin.swt.form.converter;

public interface IConverter<TYPE> {
	public TYPE fromControl(TYPE pt);

	public TYPE toControl(TYPE tt);
}
