/*
 * Entry point of the WMI scripting binding: connectServer opens a connection and returns the
 * ISWbemServices through which later work runs.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemLocator extends IDispatch {

	String INTERFACE_IDENTIFIER = "{76A6415B-CB41-11D1-8B02-00600806D9B6}";

	/**
	 * Takes the server, namespace, credentials, locale, authority, security flags and a
	 * named-value set; the Variant[] overload packs these as an array, and the no-argument
	 * overload omits them.
	 */
	ISWbemServices connectServer(BStr bstrServer, BStr bstrNamespace, BStr bstrUser, BStr bstrPassword,
			BStr bstrLocale, BStr bstrAuthority, Int32 iSecurityFlags, IDispatch objWbemNamedValueSet)
			throws ComException;

	ISWbemServices connectServer(Variant[] params) throws ComException;

	ISWbemServices connectServer() throws ComException;

	ISWbemSecurity getSecurity_() throws ComException;
}
