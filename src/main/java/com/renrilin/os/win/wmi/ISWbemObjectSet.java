/*
 * Result collection returned by queries and by ISWbemObject methods such as instances_:
 * get_NewEnum iterates it, item fetches one object by name, and getCount gives its size.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

public interface ISWbemObjectSet extends IDispatch {

	String INTERFACE_IDENTIFIER = "{76A6415F-CB41-11D1-8B02-00600806D9B6}";

	IUnknown get_NewEnum() throws ComException;

	ISWbemObject item(BStr name, Int32 iFlags) throws ComException;

	ISWbemObject item(BStr name) throws ComException;

	Int32 getCount() throws ComException;

	ISWbemSecurity getSecurity_() throws ComException;
}
