/*
 * Connects to a management service, returns the resulting services object, and exposes the
 * locator's security settings. All three connectServer overloads call index 7 with eight inputs
 * followed by an ISWbemServicesImpl out-holder. They differ only in how those eight inputs are
 * supplied: typed and wrapped, taken from a Variant array, or all left unspecified. getSecurity_
 * uses index 8 with an ISWbemSecurityImpl holder.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemLocator;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.renrilin.os.win.wmi.ISWbemServices;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemLocatorImpl
	extends IDispatchImpl
	implements ISWbemLocator
{
	public static final String INTERFACE_IDENTIFIER = "{76A6415B-CB41-11D1-8B02-00600806D9B6}";
	private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

	public ISWbemLocatorImpl()
	{
	}

	protected ISWbemLocatorImpl(IUnknownImpl pUnk)
			throws ComException
	{
		super(pUnk);
	}

	public ISWbemLocatorImpl(IUnknown pUnk)
			throws ComException
	{
		super(pUnk);
	}

	public ISWbemLocatorImpl(CLSID clsid, ClsCtx dwClsContext)
			throws ComException
	{
		super(clsid, dwClsContext);
	}

	public ISWbemLocatorImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
			throws ComException
	{
		super(clsid, pUnkOuter, dwClsContext);
	}

	public ISWbemServices connectServer(BStr strServer, BStr strNamespace, BStr strUser, BStr strPassword, BStr strLocale, BStr strAuthority, Int32 iSecurityFlags, IDispatch objWbemNamedValueSet)
		throws ComException
	{
		ISWbemServicesImpl objWbemServices = new ISWbemServicesImpl();

		// The string inputs and the named-value set are wrapped in Const as input only, and any
		// null among them is sent as PTR_NULL, while iSecurityFlags goes in as is. The named-value
		// set is cast to Parameter, so an IDispatch that is not also a Parameter makes the cast
		// throw ClassCastException.
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] { (strServer == null) ? PTR_NULL : new Const(strServer), (strNamespace == null) ? PTR_NULL : new Const(strNamespace), (strUser == null) ? PTR_NULL : new Const(strUser), (strPassword == null) ? PTR_NULL : new Const(strPassword), (strLocale == null) ? PTR_NULL : new Const(strLocale), (strAuthority == null) ? PTR_NULL : new Const(strAuthority), iSecurityFlags, (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet), (objWbemServices == null) ? PTR_NULL : new Pointer(objWbemServices)});
		return objWbemServices;
	}

	public ISWbemServices connectServer(Variant[] optParams)
		throws ComException
	{
		ISWbemServicesImpl objWbemServices = new ISWbemServicesImpl();

		// Element i of optParams fills argument slot i for i from 0 to 7, and a null array or any
		// slot past the array's end gets an unspecified variant. For example, an array of length 2
		// supplies only server and namespace and leaves the other six unspecified; elements beyond
		// index 7 are ignored.
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] { (optParams != null && optParams.length > 0) ? optParams[0] : Variant.createUnspecifiedParameter(), (optParams != null && optParams.length > 1) ? optParams[1] : Variant.createUnspecifiedParameter(), (optParams != null && optParams.length > 2) ? optParams[2] : Variant.createUnspecifiedParameter(), (optParams != null && optParams.length > 3) ? optParams[3] : Variant.createUnspecifiedParameter(), (optParams != null && optParams.length > 4) ? optParams[4] : Variant.createUnspecifiedParameter(), (optParams != null && optParams.length > 5) ? optParams[5] : Variant.createUnspecifiedParameter(), (optParams != null && optParams.length > 6) ? optParams[6] : Variant.createUnspecifiedParameter(), (optParams != null && optParams.length > 7) ? optParams[7] : Variant.createUnspecifiedParameter(), (objWbemServices == null) ? PTR_NULL : new Pointer(objWbemServices)});
		return objWbemServices;
	}

	public ISWbemServices connectServer()
		throws ComException
	{
		ISWbemServicesImpl objWbemServices = new ISWbemServicesImpl();

		// Leaves all eight inputs unspecified, which is the same as passing a null or empty array
		// to the Variant[] overload.
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] { Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), (objWbemServices == null) ? PTR_NULL : new Pointer(objWbemServices)});
		return objWbemServices;
	}

	public ISWbemSecurity getSecurity_()
		throws ComException
	{
		ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();

		// Same out-holder pattern as connectServer, with the security wrapper filled through the
		// Pointer at index 8.
		invokeStandardVirtualMethod(8, (byte) 2, new Parameter[] { (objWbemSecurity == null) ? PTR_NULL : new Pointer(objWbemSecurity)});
		return objWbemSecurity;
	}

	public IID getIID()
	{
		return _iid;
	}

	public java.lang.Object clone()
	{
		// Returns a new ISWbemLocatorImpl built from this one through its constructor.
		return new ISWbemLocatorImpl(this);
	}
}
