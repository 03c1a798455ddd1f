/*
 * Declares the native method table for a single qualifier, exposing its value, name and flag
 * properties to COM callers through callbacks. After the IDispatch base registers its slots,
 * eleven callbacks are appended. Each getter receives a pointer it fills, marked by index 0. Each
 * setter takes the new value directly and carries no result index.
 */
package com.renrilin.os.win.wmi.server;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Name: ISWbemQualifierVTBL
 * <hr>
 * <p><b>Description</b></p>
 * The ISWbemQualifier Interface represents a qualifier applied to a WMI object.
 */
public class ISWbemQualifierVTBL extends IDispatchVTBL
{
   /**
    * Constructor.
    *
    * @param classMetaInfo VTBL metainformation.
    */
   public ISWbemQualifierVTBL(CoClassMetaInfo classMetaInfo)
   {
      // Registers the inherited IDispatch slots; calling it first keeps the eleven entries below
      // after them.
      super(classMetaInfo);

      // Getters and setters are interleaved, and slot order follows this array, so moving one
      // entry would shift every later slot. setValue alone takes its argument through a constant
      // pointer to a Variant, passed by reference but marked as input only. getName, getIsLocal
      // and getIsAmended have no setter entry here. The method names are plain strings, so the
      // compiler does not check them against any Java method.
      addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getValue", new HResult(), new Parameter[]{
            new Pointer(new Variant()),
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "setValue", new HResult(), new Parameter[]{
            new Pointer.Const(new Variant()),
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getName", new HResult(), new Parameter[]{
            new Pointer(new BStr()),
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsLocal", new HResult(), new Parameter[]{
            new Pointer(new VariantBool()),
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getPropagatesToSubclass", new HResult(), new Parameter[]{
            new Pointer(new VariantBool()),
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "setPropagatesToSubclass", new HResult(), new Parameter[]{
            new VariantBool(),
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getPropagatesToInstance", new HResult(), new Parameter[]{
            new Pointer(new VariantBool()),
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "setPropagatesToInstance", new HResult(), new Parameter[]{
            new VariantBool(),
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsOverridable", new HResult(), new Parameter[]{
            new Pointer(new VariantBool()),
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "setIsOverridable", new HResult(), new Parameter[]{
            new VariantBool(),
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsAmended", new HResult(), new Parameter[]{
            new Pointer(new VariantBool()),
         }, 0)
      });
   }
}
