/*
 * Keyed collection of named Variant values, the type accepted as the objWbemNamedValueSet context
 * argument by many WMI calls. Entries are looked up, added and removed by name, with optional
 * flags, and get_NewEnum and getCount support iteration.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

public interface ISWbemNamedValueSet extends IDispatch {

	String INTERFACE_IDENTIFIER = "{CF2376EA-CE8C-11D1-8B05-00600806D9B6}";

	IUnknown get_NewEnum() throws ComException;

	ISWbemNamedValue item(BStr name, Int32 iFlags) throws ComException;

	ISWbemNamedValue item(BStr name) throws ComException;

	Int32 getCount() throws ComException;

	ISWbemNamedValue add(BStr strName, Variant value, Int32 iFlags) throws ComException;

	ISWbemNamedValue add(BStr strName, Variant value) throws ComException;

	void remove(BStr name, Int32 iFlags) throws ComException;

	void remove(BStr name) throws ComException;

	/**
	 * invokeClone returns a new set holding the same entries; deleteAll empties this set.
	 */
	ISWbemNamedValueSet invokeClone() throws ComException;

	void deleteAll() throws ComException;
}
