/*
 * Declares the native method table for the qualifier-set interface, so a Java object can be called
 * through it as a COM dispatch interface. The constructor first lets the IDispatch base register
 * its inherited slots. It then appends five callbacks, each pairing a method name with an HResult
 * return and the parameter types that native callers pass.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemQualifierImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Name: ISWbemQualifierSetVTBL
 * <hr>
 * <p><b>Description</b></p>
 * The ISWbemQualifierSet object represents a list of qualifiers associated with a SWbemObject
 * from the owning WMI service.
 */
public class ISWbemQualifierSetVTBL extends IDispatchVTBL
{
   /**
    * Constructor.
    *
    * @param classMetaInfo VTBL metainformation.
    */
   public ISWbemQualifierSetVTBL(CoClassMetaInfo classMetaInfo)
   {
      // Must run before addMembers, so the inherited IDispatch slots come first and the entries
      // below follow them.
      super(classMetaInfo);

      // Entries are appended in array order, so reordering them shifts every later slot. The
      // trailing number is the position of the out pointer that receives the result: item passes
      // 2, its third entry, the pointer to the qualifier, and add passes 6 for its seventh. remove
      // has no such number and reports only its HResult.
      addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
         new CoInterfaceVTBL.VirtualMethodCallback(this, "get_NewEnum", new HResult(), new Parameter[]{
            new Pointer(new IUnknownImpl())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "item", new HResult(), new Parameter[]{
            new BStr(),
            new Int32(),
            new Pointer(new ISWbemQualifierImpl())
         }, 2),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getCount", new HResult(), new Parameter[]{
            new Pointer(new Int32())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "add", new HResult(), new Parameter[]{
            new BStr(),
            new Pointer.Const(new Variant()),
            new VariantBool(),
            new VariantBool(),
            new VariantBool(),
            new Int32(),
            new Pointer(new ISWbemQualifierImpl())
         }, 6),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "remove", new HResult(), new Parameter[]{
            new BStr(),
            new Int32()
         })
      });
   }
}
