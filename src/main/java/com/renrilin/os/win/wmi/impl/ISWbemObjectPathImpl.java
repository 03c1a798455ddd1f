/*
 * Wraps the WMI scripting object-path interface as a Java COM proxy, where each accessor calls one
 * slot of the native interface through invokeStandardVirtualMethod. The slots run from 7 to 29, in
 * order after the seven slots every IDispatch interface starts with. Read accessors create an
 * empty holder (BStr, VariantBool or a wrapper object), pass the native method a Pointer to it so
 * the call fills it in, and return that holder. Write accessors pass their argument wrapped in
 * Const as input, and any native failure surfaces as ComException instead of a returned value.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValueSet;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemSecurity;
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

public class ISWbemObjectPathImpl extends IDispatchImpl implements ISWbemObjectPath {
	/**
	 * The string form and the IID built from it hold the same identifier, and getIID returns the
	 * cached IID, so the two must change together.
	 */
	public static final String INTERFACE_IDENTIFIER = "{5791BC27-CE9C-11D1-97BF-0000F81E849C}";
	private static final IID _iid = IID.create("{5791BC27-CE9C-11D1-97BF-0000F81E849C}");

	/**
	 * Leaves the wrapper unbound; getKeys and the other readers in this package create wrappers
	 * this way and hand a Pointer to them so a native call can store an interface into them.
	 */
	public ISWbemObjectPathImpl() {
	}

	protected ISWbemObjectPathImpl(IUnknownImpl that) throws ComException {
		super(that);
	}

	/**
	 * Wraps a COM interface that has already been obtained.
	 */
	public ISWbemObjectPathImpl(IUnknown that) throws ComException {
		super(that);
	}

	/**
	 * Creates a new COM object of the given class in the given context and binds this wrapper to
	 * it.
	 */
	public ISWbemObjectPathImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
		super(clsid, dwClsContext);
	}

	/**
	 * Same as the previous constructor, but for aggregation, with pUnkOuter as the controlling
	 * outer object.
	 */
	public ISWbemObjectPathImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
		super(clsid, pUnkOuter, dwClsContext);
	}

	public BStr getPath() throws ComException {
		BStr strPath = new BStr();
		// The native side receives a Pointer to strPath and writes the full path string into it.
		invokeStandardVirtualMethod(7, (byte) 2, new Parameter[] {
			strPath == null ? PTR_NULL : new com.jniwrapper.Pointer(strPath)
		});
		return strPath;
	}

	public void setPath(BStr strPath) throws ComException {
		// A null strPath is sent as a null pointer instead of a Const-wrapped string.
		invokeStandardVirtualMethod(8, (byte) 2, new Parameter[] {
			strPath == null ? PTR_NULL : new com.jniwrapper.Const(strPath)
		});
	}

	public BStr getRelPath() throws ComException {
		BStr strRelPath = new BStr();
		invokeStandardVirtualMethod(9, (byte) 2, new Parameter[] {
			strRelPath == null ? PTR_NULL : new com.jniwrapper.Pointer(strRelPath)
		});
		return strRelPath;
	}

	public void setRelPath(BStr strRelPath) throws ComException {
		invokeStandardVirtualMethod(10, (byte) 2, new Parameter[] {
			strRelPath == null ? PTR_NULL : new com.jniwrapper.Const(strRelPath)
		});
	}

	public BStr getServer() throws ComException {
		BStr strServer = new BStr();
		invokeStandardVirtualMethod(11, (byte) 2, new Parameter[] {
			strServer == null ? PTR_NULL : new com.jniwrapper.Pointer(strServer)
		});
		return strServer;
	}

	public void setServer(BStr strServer) throws ComException {
		invokeStandardVirtualMethod(12, (byte) 2, new Parameter[] {
			strServer == null ? PTR_NULL : new com.jniwrapper.Const(strServer)
		});
	}

	public BStr getNamespace() throws ComException {
		BStr strNamespace = new BStr();
		invokeStandardVirtualMethod(13, (byte) 2, new Parameter[] {
			strNamespace == null ? PTR_NULL : new com.jniwrapper.Pointer(strNamespace)
		});
		return strNamespace;
	}

	public void setNamespace(BStr strNamespace) throws ComException {
		invokeStandardVirtualMethod(14, (byte) 2, new Parameter[] {
			strNamespace == null ? PTR_NULL : new com.jniwrapper.Const(strNamespace)
		});
	}

	/**
	 * Only a getter exists for the parent namespace, so the next slot, 16, belongs to
	 * getDisplayName.
	 */
	public BStr getParentNamespace() throws ComException {
		BStr strParentNamespace = new BStr();
		invokeStandardVirtualMethod(15, (byte) 2, new Parameter[] {
			strParentNamespace == null ? PTR_NULL : new com.jniwrapper.Pointer(strParentNamespace)
		});
		return strParentNamespace;
	}

	public BStr getDisplayName() throws ComException {
		BStr strDisplayName = new BStr();
		invokeStandardVirtualMethod(16, (byte) 2, new Parameter[] {
			strDisplayName == null ? PTR_NULL : new com.jniwrapper.Pointer(strDisplayName)
		});
		return strDisplayName;
	}

	public void setDisplayName(BStr strDisplayName) throws ComException {
		invokeStandardVirtualMethod(17, (byte) 2, new Parameter[] {
			strDisplayName == null ? PTR_NULL : new com.jniwrapper.Const(strDisplayName)
		});
	}

	/**
	 * The getter is named getClassProperty and its setter setClass; they use adjacent slots 18 and
	 * 19.
	 */
	public BStr getClassProperty() throws ComException {
		BStr strClass = new BStr();
		invokeStandardVirtualMethod(18, (byte) 2, new Parameter[] {
			strClass == null ? PTR_NULL : new com.jniwrapper.Pointer(strClass)
		});
		return strClass;
	}

	public void setClass(BStr strClass) throws ComException {
		invokeStandardVirtualMethod(19, (byte) 2, new Parameter[] {
			strClass == null ? PTR_NULL : new com.jniwrapper.Const(strClass)
		});
	}

	public VariantBool getIsClass() throws ComException {
		VariantBool bIsClass = new VariantBool();
		invokeStandardVirtualMethod(20, (byte) 2, new Parameter[] {
			bIsClass == null ? PTR_NULL : new com.jniwrapper.Pointer(bIsClass)
		});
		return bIsClass;
	}

	public void setAsClass() throws ComException {
		// Sends an empty parameter array because the native method takes no input; only its result
		// code comes back.
		invokeStandardVirtualMethod(21, (byte) 2, new Parameter[0]);
	}

	public VariantBool getIsSingleton() throws ComException {
		VariantBool bIsSingleton = new VariantBool();
		invokeStandardVirtualMethod(22, (byte) 2, new Parameter[] {
			bIsSingleton == null ? PTR_NULL : new com.jniwrapper.Pointer(bIsSingleton)
		});
		return bIsSingleton;
	}

	public void setAsSingleton() throws ComException {
		// Also takes no input and, like setAsClass, changes the kind of object the path refers to
		// rather than setting a value.
		invokeStandardVirtualMethod(23, (byte) 2, new Parameter[0]);
	}

	/**
	 * The native call stores an interface into the new ISWbemNamedValueSetImpl through the
	 * Pointer, so the returned wrapper is bound only after a successful call.
	 */
	public ISWbemNamedValueSet getKeys() throws ComException {
		ISWbemNamedValueSetImpl objWbemNamedValueSet = new ISWbemNamedValueSetImpl();
		invokeStandardVirtualMethod(24, (byte) 2, new Parameter[] {
			objWbemNamedValueSet == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemNamedValueSet)
		});
		return objWbemNamedValueSet;
	}

	public ISWbemSecurity getSecurity_() throws ComException {
		// Follows the same pattern as getKeys, binding a new ISWbemSecurityImpl through the out
		// pointer.
		ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
		invokeStandardVirtualMethod(25, (byte) 2, new Parameter[] {
			objWbemSecurity == null ? PTR_NULL : new com.jniwrapper.Pointer(objWbemSecurity)
		});
		return objWbemSecurity;
	}

	/**
	 * Locale and authority each occupy a getter/setter slot pair, 26/27 and 28/29, and follow the
	 * same BStr conventions as the path accessors.
	 */
	public BStr getLocale() throws ComException {
		BStr strLocale = new BStr();
		invokeStandardVirtualMethod(26, (byte) 2, new Parameter[] {
			strLocale == null ? PTR_NULL : new com.jniwrapper.Pointer(strLocale)
		});
		return strLocale;
	}

	public void setLocale(BStr strLocale) throws ComException {
		invokeStandardVirtualMethod(27, (byte) 2, new Parameter[] {
			strLocale == null ? PTR_NULL : new com.jniwrapper.Const(strLocale)
		});
	}

	public BStr getAuthority() throws ComException {
		BStr strAuthority = new BStr();
		invokeStandardVirtualMethod(28, (byte) 2, new Parameter[] {
			strAuthority == null ? PTR_NULL : new com.jniwrapper.Pointer(strAuthority)
		});
		return strAuthority;
	}

	public void setAuthority(BStr strAuthority) throws ComException {
		invokeStandardVirtualMethod(29, (byte) 2, new Parameter[] {
			strAuthority == null ? PTR_NULL : new com.jniwrapper.Const(strAuthority)
		});
	}

	public IID getIID() {
		return _iid;
	}

	/**
	 * Builds a second wrapper around the same underlying interface instead of copying any
	 * Java-side state.
	 */
	public Object clone() {
		return new ISWbemObjectPathImpl(this);
	}

}
