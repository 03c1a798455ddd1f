/*
 * Collection of privileges keyed by WbemPrivilegeEnum, with iteration and counting. Entries can be
 * added, removed or cleared, and addAsString adds a privilege by its string name instead of by its
 * enum value.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

public interface ISWbemPrivilegeSet extends IDispatch {

	String INTERFACE_IDENTIFIER = "{26EE67BF-5804-11D2-8B4A-00600806D9B6}";

	IUnknown get_NewEnum() throws ComException;

	ISWbemPrivilege item(WbemPrivilegeEnum name) throws ComException;

	Int32 getCount() throws ComException;

	/**
	 * add returns the entry it added; the single-argument overloads of add and addAsString leave
	 * out bIsEnabled.
	 */
	ISWbemPrivilege add(WbemPrivilegeEnum standardIndex, VariantBool bIsEnabled) throws ComException;

	ISWbemPrivilege add(WbemPrivilegeEnum standardIndex) throws ComException;

	void remove(WbemPrivilegeEnum standardIndex) throws ComException;

	void deleteAll() throws ComException;

	ISWbemPrivilege addAsString(BStr name, VariantBool bIsEnabled) throws ComException;

	ISWbemPrivilege addAsString(BStr name) throws ComException;
}
