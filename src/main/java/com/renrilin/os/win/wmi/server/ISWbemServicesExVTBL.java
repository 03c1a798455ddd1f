/*
 * Declares the native method table for the extended services interface. It builds on the full
 * services table and adds put and putAsync after it.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemObjectExImpl;
import com.renrilin.os.win.wmi.impl.ISWbemObjectPathImpl;
import com.renrilin.os.win.wmi.impl.ISWbemSinkImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Name: ISWbemServicesExVTBL
 * <hr>
 * <p><b>Description</b></p>
 * ISWbemServicesEx extends ISWbemServices by adding methods that provide additional capabilities.
 */
public class ISWbemServicesExVTBL extends ISWbemServicesVTBL
{
   /**
    * Constructor.
    *
    * @param classMetaInfo VTBL metainformation.
    */
   public ISWbemServicesExVTBL(CoClassMetaInfo classMetaInfo)
   {
      // The parent here is the services table, not the plain IDispatch one. All nineteen of its
      // entries are therefore registered before put and putAsync, which occupy the slots after
      // getSecurity_.
      super(classMetaInfo);

      // put returns an object path through the out pointer at index 3. putAsync starts with a sink
      // wrapper rather than a plain dispatch argument and reports only its HResult.
      addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
         new CoInterfaceVTBL.VirtualMethodCallback(this, "put", new HResult(), new Parameter[]{
            new ISWbemObjectExImpl(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemObjectPathImpl())
         }, 3),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "putAsync", new HResult(), new Parameter[]{
            new ISWbemSinkImpl(),
            new ISWbemObjectExImpl(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new IDispatchImpl()
         })
      });
   }
}
