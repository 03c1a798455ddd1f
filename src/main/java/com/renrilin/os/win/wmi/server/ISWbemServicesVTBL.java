/*
 * Declares the native method table for a namespace connection. It lets COM callers fetch, delete,
 * enumerate and query objects, follow associations and references, run notification queries and
 * methods, and read security settings. After the IDispatch base registers its slots, nineteen
 * callbacks are appended. Nine operations come as synchronous and asynchronous pairs. Each
 * synchronous form except delete writes its result through a trailing out pointer. Each
 * asynchronous form repeats its partner's inputs between a leading and a trailing dispatch
 * argument, omits the out pointer and returns only an HResult.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemEventSourceImpl;
import com.renrilin.os.win.wmi.impl.ISWbemObjectImpl;
import com.renrilin.os.win.wmi.impl.ISWbemObjectSetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemSecurityImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Name: ISWbemServicesVTBL
 * <hr>
 * <p><b>Description</b></p>
 * The ISWbemServices interface represents a connection to a namespace on a computer.
 * The ISWbemLocator.ConnectServer method provides access to ISWbemServices.
 *
 * @see IDispatchVTBL
 */
public class ISWbemServicesVTBL extends IDispatchVTBL
{
   /**
    * Constructor.
    *
    * @param classMetaInfo VTBL metainformation.
    */
   public ISWbemServicesVTBL(CoClassMetaInfo classMetaInfo)
   {
      // Registers the inherited IDispatch slots first. The extended services table subclasses this
      // one and appends after these nineteen entries. Adding, removing or reordering any entry
      // here therefore also moves the put and putAsync slots.
      super(classMetaInfo);

      // For each indexed entry the result index equals its number of inputs. execQuery passes 4
      // because its two strings, Int32 and dispatch argument fill positions 0 to 3, leaving the
      // out pointer at 4. associatorsOf passes 11 for its eleven inputs, and referencesTo passes 8
      // for its eight. getSecurity_ has no inputs and passes 0. Entries without an index,
      // including delete and every asynchronous form, return only an HResult.
      addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
         new CoInterfaceVTBL.VirtualMethodCallback(this, "get", new HResult(), new Parameter[]{
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemObjectImpl())
         }, 3),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "delete", new HResult(), new Parameter[]{
            new BStr(),
            new Int32(),
            new IDispatchImpl() //ISWbemNamedValueSet
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "deleteAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "instancesOf", new HResult(), new Parameter[]{
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemObjectSetImpl())
         }, 3),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "instancesOfAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "subclassesOf", new HResult(), new Parameter[]{
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemObjectSetImpl())
         }, 3),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "subclassesOfAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "execQuery", new HResult(), new Parameter[]{
            new BStr(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemObjectSetImpl())
         }, 4),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "execQueryAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "associatorsOf", new HResult(), new Parameter[]{
            new BStr(),
            new BStr(),
            new BStr(),
            new BStr(),
            new BStr(),
            new VariantBool(),
            new VariantBool(),
            new BStr(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(),
            new Pointer(new ISWbemObjectSetImpl())
         }, 11),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "associatorsOfAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new BStr(),
            new BStr(),
            new BStr(),
            new BStr(),
            new VariantBool(),
            new VariantBool(),
            new BStr(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "referencesTo", new HResult(), new Parameter[]{
            new BStr(),
            new BStr(),
            new BStr(),
            new VariantBool(),
            new VariantBool(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemObjectSetImpl())
         }, 8),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "referencesToAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new BStr(),
            new BStr(),
            new VariantBool(),
            new VariantBool(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "execNotificationQuery", new HResult(), new Parameter[]{
            new BStr(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemEventSourceImpl())
         }, 4),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "execNotificationQueryAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "execMethod", new HResult(), new Parameter[]{
            new BStr(),
            new BStr(),
            new IDispatchImpl(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemObjectImpl())
         }, 5),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "execMethodAsync", new HResult(), new Parameter[]{
            new IDispatchImpl(),
            new BStr(),
            new BStr(),
            new IDispatchImpl(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getSecurity_", new HResult(), new Parameter[]{
            new Pointer(new ISWbemSecurityImpl())
         }, 0)
      });
   }
}
