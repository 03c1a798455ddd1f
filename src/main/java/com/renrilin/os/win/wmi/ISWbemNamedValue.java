/*
 * One name/value pair of an ISWbemNamedValueSet; only the name can be read here, while the Variant
 * value can also be replaced through setValue.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemNamedValue extends IDispatch {

	String INTERFACE_IDENTIFIER = "{76A64164-CB41-11D1-8B02-00600806D9B6}";

	Variant getValue() throws ComException;

	void setValue(Variant value) throws ComException;

	BStr getName() throws ComException;
}
