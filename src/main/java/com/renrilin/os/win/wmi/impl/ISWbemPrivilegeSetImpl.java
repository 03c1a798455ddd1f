/*
 * Wraps the WMI privilege collection as a Java COM proxy whose members come back as
 * ISWbemPrivilegeImpl wrappers. Readers and add methods create an empty wrapper, pass a Pointer so
 * the native method binds it, and return it. item and remove select an entry by its
 * WbemPrivilegeEnum value, add works from that value, and addAsString works from a privilege name
 * string. The overloads without bIsEnabled send an unspecified Variant in its place so the native
 * default is used.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemPrivilege;
import com.renrilin.os.win.wmi.ISWbemPrivilegeSet;
import com.renrilin.os.win.wmi.WbemPrivilegeEnum;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemPrivilegeSetImpl extends IDispatchImpl implements ISWbemPrivilegeSet {
	public static final String INTERFACE_IDENTIFIER = "{26EE67BF-5804-11D2-8B4A-00600806D9B6}";
	private static final IID _iid = IID.create("{26EE67BF-5804-11D2-8B4A-00600806D9B6}");

	public ISWbemPrivilegeSetImpl() {
	}

	protected ISWbemPrivilegeSetImpl(IUnknownImpl that) throws ComException {
		super(that);
	}

	public ISWbemPrivilegeSetImpl(IUnknown that) throws ComException {
		super(that);
	}

	public ISWbemPrivilegeSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
		super(clsid, dwClsContext);
	}

	public ISWbemPrivilegeSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
		super(clsid, pUnkOuter, dwClsContext);
	}

	public IUnknown get_NewEnum() throws ComException {
		// The enumerator is returned as a plain IUnknownImpl and is not queried for any other
		// interface here.
		IUnknownImpl pUnk = new IUnknownImpl();
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] {
			pUnk == null ? PTR_NULL : new com.jniwrapper.Pointer(pUnk)
		});
		return pUnk;
	}

	public ISWbemPrivilege item(WbemPrivilegeEnum iPrivilege) throws ComException {
		ISWbemPrivilegeImpl objWbemPrivilege = new ISWbemPrivilegeImpl();
		// The enum value is passed by value ahead of the out pointer that receives the matching
		// entry.
		invokeStandardVirtualMethod(8, (byte) 2, new Parameter[] {
			iPrivilege, objWbemPrivilege == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemPrivilege)
		});
		return objWbemPrivilege;
	}

	public com.jniwrapper.Int32 getCount() throws ComException {
		// The member count is returned in an Int32 holder written by the native call.
		Int32 iCount = new Int32();
		invokeStandardVirtualMethod(9, (byte) 2, new Parameter[] {
			iCount == null ? PTR_NULL : new com.jniwrapper.Pointer(iCount)
		});
		return iCount;
	}

	public ISWbemPrivilege add(WbemPrivilegeEnum iPrivilege, VariantBool bIsEnabled) throws ComException {
		ISWbemPrivilegeImpl objWbemPrivilege = new ISWbemPrivilegeImpl();
		// Arguments go in native order: the privilege value, the enabled flag, then the Pointer
		// that receives the entry.
		invokeStandardVirtualMethod(10, (byte) 2, new Parameter[] {
			iPrivilege, bIsEnabled, objWbemPrivilege == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemPrivilege)
		});
		return objWbemPrivilege;
	}

	public ISWbemPrivilege add(WbemPrivilegeEnum iPrivilege) throws ComException {
		ISWbemPrivilegeImpl objWbemPrivilege = new ISWbemPrivilegeImpl();
		// Makes the same slot 10 call, with an unspecified Variant standing in for the omitted
		// enabled flag.
		invokeStandardVirtualMethod(10, (byte) 2, new Parameter[] {
			iPrivilege, Variant.createUnspecifiedParameter(),
			objWbemPrivilege == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemPrivilege)
		});
		return objWbemPrivilege;
	}

	public void remove(WbemPrivilegeEnum iPrivilege) throws ComException {
		// There is no result holder; the native call only takes the privilege value.
		invokeStandardVirtualMethod(11, (byte) 2, new Parameter[] {
			iPrivilege
		});
	}

	public void deleteAll() throws ComException {
		// Takes no arguments and acts on the whole set in one native call.
		invokeStandardVirtualMethod(12, (byte) 2, new Parameter[0]);
	}

	public ISWbemPrivilege addAsString(BStr strPrivilege, VariantBool bIsEnabled) throws ComException {
		ISWbemPrivilegeImpl objWbemPrivilege = new ISWbemPrivilegeImpl();
		// Uses the same argument layout as add, but at slot 13 and with the privilege named by a
		// string; a null string becomes a null pointer.
		invokeStandardVirtualMethod(13, (byte) 2, new Parameter[] {
			strPrivilege == null ? PTR_NULL : new com.jniwrapper.Const(strPrivilege), bIsEnabled,
			objWbemPrivilege == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemPrivilege)
		});
		return objWbemPrivilege;
	}

	public ISWbemPrivilege addAsString(BStr strPrivilege) throws ComException {
		ISWbemPrivilegeImpl objWbemPrivilege = new ISWbemPrivilegeImpl();
		// Makes the slot 13 call with an unspecified Variant in place of the enabled flag.
		invokeStandardVirtualMethod(13, (byte) 2, new Parameter[] {
			strPrivilege == null ? PTR_NULL : new com.jniwrapper.Const(strPrivilege),
			Variant.createUnspecifiedParameter(),
			objWbemPrivilege == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemPrivilege)
		});
		return objWbemPrivilege;
	}

	public IID getIID() {
		return _iid;
	}

	public Object clone() {
		// Creates a new wrapper around the same collection interface.
		return new ISWbemPrivilegeSetImpl(this);
	}

}
