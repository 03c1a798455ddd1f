/*
 * Wraps a COM last-error object by reusing all behaviour from ISWbemObjectImpl. It adds no methods
 * of its own and changes only the reported interface identifier and the type that clone produces.
 * Its constructors pass straight through to ISWbemObjectImpl.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemLastError;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemLastErrorImpl
	extends ISWbemObjectImpl
	implements ISWbemLastError
{
	public static final String INTERFACE_IDENTIFIER = "{D962DB84-D4BB-11D1-8B09-00600806D9B6}";
	private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

	public ISWbemLastErrorImpl()
	{
	}

	protected ISWbemLastErrorImpl(IUnknownImpl pUnk)
			throws ComException
	{
		super(pUnk);
	}

	public ISWbemLastErrorImpl(IUnknown pUnk)
			throws ComException
	{
		super(pUnk);
	}

	public ISWbemLastErrorImpl(CLSID clsid, ClsCtx dwClsContext)
			throws ComException
	{
		super(clsid, dwClsContext);
	}

	public ISWbemLastErrorImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
			throws ComException
	{
		super(clsid, pUnkOuter, dwClsContext);
	}

	public IID getIID()
	{
		return _iid;
	}

	public java.lang.Object clone()
	{
		// Returns an ISWbemLastErrorImpl, not the parent type.
		return new ISWbemLastErrorImpl(this);
	}
}
