/*
 * Wraps a single WMI privilege entry as a Java COM proxy. Readers fill new holders through a
 * Pointer and return them, and the one writer passes its flag by value. Slots 7 to 11 cover, in
 * order, the enabled flag, its setter, the name, the display name and the numeric privilege
 * identifier.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemPrivilege;
import com.renrilin.os.win.wmi.WbemPrivilegeEnum;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemPrivilegeImpl extends IDispatchImpl implements ISWbemPrivilege {
	public static final String INTERFACE_IDENTIFIER = "{26EE67BD-5804-11D2-8B4A-00600806D9B6}";
	private static final IID _iid = IID.create("{26EE67BD-5804-11D2-8B4A-00600806D9B6}");

	public ISWbemPrivilegeImpl() {
	}

	protected ISWbemPrivilegeImpl(IUnknownImpl that) throws ComException {
		super(that);
	}

	public ISWbemPrivilegeImpl(IUnknown that) throws ComException {
		super(that);
	}

	public ISWbemPrivilegeImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
		super(clsid, dwClsContext);
	}

	public ISWbemPrivilegeImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
		super(clsid, pUnkOuter, dwClsContext);
	}

	public VariantBool getIsEnabled() throws ComException {
		VariantBool bIsEnabled = new VariantBool();
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] {
			bIsEnabled == null ? PTR_NULL : new com.jniwrapper.Pointer(bIsEnabled)
		});
		return bIsEnabled;
	}

	public void setIsEnabled(VariantBool bIsEnabled) throws ComException {
		// Unlike the string setters, the VariantBool goes in directly rather than wrapped in
		// Const.
		invokeStandardVirtualMethod(8, (byte) 2, new Parameter[] {
			bIsEnabled
		});
	}

	public BStr getName() throws ComException {
		// Slot 9 returns the privilege name; the local variable is named strDisplayName, but the
		// display name is read separately through slot 10.
		BStr strDisplayName = new BStr();
		invokeStandardVirtualMethod(9, (byte) 2, new Parameter[] {
			strDisplayName == null ? PTR_NULL : new com.jniwrapper.Pointer(strDisplayName)
		});
		return strDisplayName;
	}

	public BStr getDisplayName() throws ComException {
		BStr strDisplayName = new BStr();
		invokeStandardVirtualMethod(10, (byte) 2, new Parameter[] {
			strDisplayName == null ? PTR_NULL : new com.jniwrapper.Pointer(strDisplayName)
		});
		return strDisplayName;
	}

	public WbemPrivilegeEnum getIdentifier() throws ComException {
		// The identifier comes back in a WbemPrivilegeEnum holder written by the native call.
		WbemPrivilegeEnum iPrivilege = new WbemPrivilegeEnum();
		invokeStandardVirtualMethod(11, (byte) 2, new Parameter[] {
			iPrivilege == null ? PTR_NULL : new com.jniwrapper.Pointer(iPrivilege)
		});
		return iPrivilege;
	}

	public IID getIID() {
		return _iid;
	}

	public Object clone() {
		// Creates a new wrapper around the same privilege interface.
		return new ISWbemPrivilegeImpl(this);
	}

}
