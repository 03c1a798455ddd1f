/*
 * Wraps a COM event source that hands back event objects one at a time and also exposes its
 * security settings. Both nextEvent overloads call index 7 with an ISWbemObjectImpl holder for the
 * callee to fill. getSecurity_ calls index 8 with an ISWbemSecurityImpl holder. The returned
 * wrappers are built with the no-argument constructors of those classes.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemEventSource;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemEventSourceImpl
	extends IDispatchImpl
	implements ISWbemEventSource
{
	public static final String INTERFACE_IDENTIFIER = "{27D54D92-0EBE-11D2-8B22-00600806D9B6}";
	private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

	public ISWbemEventSourceImpl()
	{
	}

	protected ISWbemEventSourceImpl(IUnknownImpl pUnk)
			throws ComException
	{
		super(pUnk);
	}

	public ISWbemEventSourceImpl(IUnknown pUnk)
			throws ComException
	{
		super(pUnk);
	}

	public ISWbemEventSourceImpl(CLSID clsid, ClsCtx dwClsContext)
			throws ComException
	{
		super(clsid, dwClsContext);
	}

	public ISWbemEventSourceImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
			throws ComException
	{
		super(clsid, pUnkOuter, dwClsContext);
	}

	public ISWbemObject nextEvent(Int32 iTimeoutMs)
		throws ComException
	{
		// The holder starts empty and is filled through the Pointer; if the call throws,
		// ComException propagates and the holder is dropped.
		ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();

		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] { iTimeoutMs, (objWbemObject == null) ? PTR_NULL : new Pointer(objWbemObject)});
		return objWbemObject;
	}

	public ISWbemObject nextEvent()
		throws ComException
	{
		ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();

		// An unspecified variant replaces iTimeoutMs, so no timeout value is supplied to the
		// callee.
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] { Variant.createUnspecifiedParameter(), (objWbemObject == null) ? PTR_NULL : new Pointer(objWbemObject)});
		return objWbemObject;
	}

	public ISWbemSecurity getSecurity_()
		throws ComException
	{
		ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();

		invokeStandardVirtualMethod(8, (byte) 2, new Parameter[] { (objWbemSecurity == null) ? PTR_NULL : new Pointer(objWbemSecurity)});
		return objWbemSecurity;
	}

	public IID getIID()
	{
		return _iid;
	}

	public java.lang.Object clone()
	{
		// Returns a new ISWbemEventSourceImpl built from this one through its constructor.
		return new ISWbemEventSourceImpl(this);
	}
}
