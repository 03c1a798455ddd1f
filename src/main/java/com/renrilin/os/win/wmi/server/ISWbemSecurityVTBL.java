/*
 * Declares the native method table for the security settings of a locator or services object.
 * Callers read and write the impersonation and authentication levels, and read the privilege set.
 * The IDispatch base registers its slots first, then five callbacks follow in a fixed order.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.WbemAuthenticationLevelEnum;
import com.renrilin.os.win.wmi.WbemImpersonationLevelEnum;
import com.renrilin.os.win.wmi.impl.ISWbemPrivilegeSetImpl;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Name: ISWbemSecurityVTBL
 * <hr>
 * <p><b>Description</b></p>
 * The ISWbemSecurity interface provides access to security information that is specific to an
 * ISWbemLocator or ISWbemServices object.
 */
public class ISWbemSecurityVTBL extends IDispatchVTBL
{
   /**
    * Constructor.
    *
    * @param classMetaInfo VTBL metainformation.
    */
   public ISWbemSecurityVTBL(CoClassMetaInfo classMetaInfo)
   {
      // Registers the inherited IDispatch slots so the five security entries are placed after
      // them.
      super(classMetaInfo);

      // Both levels are marshalled as their enum wrapper types, both as the value a setter takes
      // and as the target of a getter's out pointer at index 0. getPrivileges has no matching
      // setter; it only fills a pointer to a privilege-set wrapper.
      addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getImpersonationLevel", new HResult(), new Parameter[]{
            new Pointer(new WbemImpersonationLevelEnum())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "setImpersonationLevel", new HResult(), new Parameter[]{
            new WbemImpersonationLevelEnum()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getAuthenticationLevel", new HResult(), new Parameter[]{
            new Pointer(new WbemAuthenticationLevelEnum())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "setAuthenticationLevel", new HResult(), new Parameter[]{
            new WbemAuthenticationLevelEnum()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getPrivileges", new HResult(), new Parameter[]{
            new Pointer(new ISWbemPrivilegeSetImpl())
         }, 0)
      });
   }
}
