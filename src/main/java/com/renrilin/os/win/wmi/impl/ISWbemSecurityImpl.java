package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemPrivilegeSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.renrilin.os.win.wmi.WbemAuthenticationLevelEnum;
import com.renrilin.os.win.wmi.WbemImpersonationLevelEnum;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Wrapper over the ISWbemSecurity COM interface; getters and setters occupy alternating slots from
 * 7 upward.
 */
public class ISWbemSecurityImpl extends IDispatchImpl implements ISWbemSecurity {

  // Interface identifier of <b>ISWbemSecurity</b> COM interface
  public static final String INTERFACE_IDENTIFIER = "{B54D66E6-2287-11D2-8B33-00600806D9B6}";

  // IID of <b>ISWbemSecurity</b> COM interface
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  // Constructs <code>ISWbemSecurityImpl</code>.
  public ISWbemSecurityImpl() {
  }

  // Constructs <code>ISWbemSecurityImpl</code> by existing instance of <code>IUnknownImpl</code>.
  // @param delegate IUnknown instance to copy
  protected ISWbemSecurityImpl(IUnknownImpl delegate) throws ComException {
    super(delegate);
  }

  // Constructs <code>ISWbemSecurityImpl</code> by existing instance of <code>IUnknown</code>.
  // @param delegate IUnknown instance to copy
  public ISWbemSecurityImpl(IUnknown delegate) throws ComException {
    super(delegate);
  }

  // Constructs <code>ISWbemSecurityImpl</code>.
  // @param classIdentifier CLSID of COM class in the form <code>{...}</code>
  // @param context class context
  public ISWbemSecurityImpl(CLSID classIdentifier, ClsCtx context) throws ComException {
    super(classIdentifier, context);
  }

  // Constructs <code>ISWbemSecurityImpl</code>.
  // @param classIdentifier CLSID of COM class in the form <code>{...}</code>
  // @param pUnkOuter The outer <b>IUnknown</b> of the component. This parameter can be <b>null</b>, as it is unless
  // the object is being created as part of an aggregate.
  // @param context class context
  public ISWbemSecurityImpl(CLSID classIdentifier, IUnknownImpl pUnkOuter, ClsCtx context) throws ComException {
    super(classIdentifier, pUnkOuter, context);
  }

  /**
   * The enum wrapper is filled in place by the COM call through the pointer.
   */
  public WbemImpersonationLevelEnum getImpersonationLevel() throws ComException {
    WbemImpersonationLevelEnum iImpersonationLevel = new WbemImpersonationLevelEnum();
    invokeStandardVirtualMethod(7, (byte)0x02, new Parameter[] {
      ((iImpersonationLevel == null)?PTR_NULL:new Pointer(iImpersonationLevel)),
    });
    return iImpersonationLevel;
  }

  /**
   * Setter on slot 8, directly after its getter on slot 7; the value is passed as is.
   */
  public void setImpersonationLevel(WbemImpersonationLevelEnum iImpersonationLevel) throws ComException {
    invokeStandardVirtualMethod(8, (byte)0x02, new Parameter[] {
      // iImpersonationLevel
      iImpersonationLevel
    });
  }

  public WbemAuthenticationLevelEnum getAuthenticationLevel() throws ComException {
    WbemAuthenticationLevelEnum iAuthenticationLevel = new WbemAuthenticationLevelEnum();
    invokeStandardVirtualMethod(9, (byte)0x02, new Parameter[] {
      ((iAuthenticationLevel == null)?PTR_NULL:new Pointer(iAuthenticationLevel)),
    });
    return iAuthenticationLevel;
  }

  /**
   * The authentication level is passed as is; the COM side decides whether the value is accepted.
   */
  public void setAuthenticationLevel(WbemAuthenticationLevelEnum iAuthenticationLevel) throws ComException {
    invokeStandardVirtualMethod(10, (byte)0x02, new Parameter[] {
      // iAuthenticationLevel
      iAuthenticationLevel
    });
  }

  /**
   * Returns a privilege set object filled through an output pointer.
   */
  public ISWbemPrivilegeSet getPrivileges() throws ComException {
    ISWbemPrivilegeSetImpl objWbemPrivilegeSet = new ISWbemPrivilegeSetImpl();
    invokeStandardVirtualMethod(11, (byte)0x02, new Parameter[] {
      ((objWbemPrivilegeSet == null)?PTR_NULL:new Pointer(objWbemPrivilegeSet)),
    });
    return objWbemPrivilegeSet;
  }

  // Returns IID of <b>ISWbemSecurity</b> COM interface
  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemSecurityImpl(this);
  }
}
