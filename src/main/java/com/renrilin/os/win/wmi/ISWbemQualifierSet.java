/*
 * Named collection of the ISWbemQualifier entries for one class, property or method, with lookup,
 * iteration, counting, and adding or removing by name.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

public interface ISWbemQualifierSet extends IDispatch {

	String INTERFACE_IDENTIFIER = "{9B16ED16-D3DF-11D1-8B08-00600806D9B6}";

	IUnknown get_NewEnum() throws ComException;

	ISWbemQualifier item(BStr name, Int32 iFlags) throws ComException;

	ISWbemQualifier item(BStr name) throws ComException;

	Int32 getCount() throws ComException;

	/**
	 * add takes the value together with the three flags that ISWbemQualifier exposes (propagation
	 * to subclasses, propagation to instances, and overridability) and returns the new entry; the
	 * Variant[] overload packs these optional arguments, and the two-argument overload omits them.
	 */
	ISWbemQualifier add(BStr name, Variant value, VariantBool bPropagatesToSubclass, VariantBool bPropagatesToInstance, VariantBool bIsOverridable, Int32 iFlags) throws ComException;

	ISWbemQualifier add(BStr name, Variant value, Variant[] params) throws ComException;

	ISWbemQualifier add(BStr name, Variant value) throws ComException;

	void remove(BStr name, Int32 iFlags) throws ComException;

	void remove(BStr name) throws ComException;
}
