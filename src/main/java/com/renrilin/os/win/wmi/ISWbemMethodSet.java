/*
 * Collection of ISWbemMethod entries: get_NewEnum supplies a COM enumerator for iteration, item
 * looks up one method by name with optional flags, and getCount gives the size.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

public interface ISWbemMethodSet extends IDispatch {

	String INTERFACE_IDENTIFIER = "{C93BA292-D955-11D1-8B09-00600806D9B6}";

	IUnknown get_NewEnum() throws ComException;

	ISWbemMethod item(BStr name, Int32 iFlags) throws ComException;

	ISWbemMethod item(BStr name) throws ComException;

	Int32 getCount() throws ComException;
}
