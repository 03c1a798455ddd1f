/*
 * Wraps the WMI scripting object-set collection as a Java COM proxy, using the same out-parameter
 * pattern: each reader creates an empty holder, passes a Pointer so the native method fills it,
 * and returns it. get_NewEnum returns the collection's enumerator as a plain IUnknown, item looks
 * up one member by object path, getCount reports the number of members, and getSecurity_ returns
 * the security settings wrapper.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemObjectSetImpl extends IDispatchImpl implements ISWbemObjectSet {
	public static final String INTERFACE_IDENTIFIER = "{76A6415F-CB41-11D1-8B02-00600806D9B6}";
	private static final IID _iid = IID.create("{76A6415F-CB41-11D1-8B02-00600806D9B6}");

	public ISWbemObjectSetImpl() {
	}

	protected ISWbemObjectSetImpl(IUnknownImpl that) throws ComException {
		super(that);
	}

	public ISWbemObjectSetImpl(IUnknown that) throws ComException {
		super(that);
	}

	public ISWbemObjectSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
		super(clsid, dwClsContext);
	}

	public ISWbemObjectSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
		super(clsid, pUnkOuter, dwClsContext);
	}

	public IUnknown get_NewEnum() throws ComException {
		// The enumerator comes back as a bare IUnknownImpl and is not narrowed to any enumeration
		// interface here.
		IUnknownImpl pUnk = new IUnknownImpl();
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] {
			pUnk == null ? PTR_NULL : new com.jniwrapper.Pointer(pUnk)
		});
		return pUnk;
	}

	public ISWbemObject item(BStr strObjectPath, com.jniwrapper.Int32 iFlags) throws ComException {
		ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
		// iFlags is passed by value between the path and the out pointer, matching the native
		// argument order; a null path becomes a null pointer.
		invokeStandardVirtualMethod(8, (byte) 2, new Parameter[] {
			strObjectPath == null ? PTR_NULL : new com.jniwrapper.Const(strObjectPath), iFlags,
			objWbemObject == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemObject)
		});
		return objWbemObject;
	}

	public ISWbemObject item(BStr strObjectPath) throws ComException {
		ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
		// Makes the same slot 8 call, with the flags argument replaced by an unspecified Variant
		// that marks the optional argument as omitted, so the native default applies.
		invokeStandardVirtualMethod(8, (byte) 2, new Parameter[] {
			strObjectPath == null ? PTR_NULL : new com.jniwrapper.Const(strObjectPath),
			Variant.createUnspecifiedParameter(),
			objWbemObject == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemObject)
		});
		return objWbemObject;
	}

	public com.jniwrapper.Int32 getCount() throws ComException {
		// The count is returned as an Int32 holder filled by the native call, not as a Java int.
		Int32 iCount = new Int32();
		invokeStandardVirtualMethod(9, (byte) 2, new Parameter[] {
			iCount == null ? PTR_NULL : new com.jniwrapper.Pointer(iCount)
		});
		return iCount;
	}

	public ISWbemSecurity getSecurity_() throws ComException {
		ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
		invokeStandardVirtualMethod(10, (byte) 2, new Parameter[] {
			objWbemSecurity == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemSecurity)
		});
		return objWbemSecurity;
	}

	public IID getIID() {
		return _iid;
	}

	/**
	 * Wraps the same underlying collection interface again and copies no Java-side state.
	 */
	public Object clone() {
		return new ISWbemObjectSetImpl(this);
	}

}
