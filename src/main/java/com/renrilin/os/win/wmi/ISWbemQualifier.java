/*
 * One qualifier on a WMI class, property or method: a name with a Variant value, plus flags that
 * govern how the qualifier spreads and whether it may be changed.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemQualifier extends IDispatch {

	String INTERFACE_IDENTIFIER = "{79B05932-D3B7-11D1-8B06-00600806D9B6}";

	Variant getValue() throws ComException;

	void setValue(Variant value) throws ComException;

	BStr getName() throws ComException;

	VariantBool getIsLocal() throws ComException;

	/**
	 * The propagation flags decide whether the qualifier is passed on to subclasses and to
	 * instances, and IsOverridable decides whether those may change its value.
	 */
	VariantBool getPropagatesToSubclass() throws ComException;

	void setPropagatesToSubclass(VariantBool value) throws ComException;

	VariantBool getPropagatesToInstance() throws ComException;

	void setPropagatesToInstance(VariantBool value) throws ComException;

	VariantBool getIsOverridable() throws ComException;

	void setIsOverridable(VariantBool value) throws ComException;

	/**
	 * IsAmended can only be read, and IsLocal tells whether the qualifier is defined here or
	 * inherited.
	 */
	VariantBool getIsAmended() throws ComException;
}
