/*
 * Declares the native method table for a refresher collection. It covers enumeration, indexed
 * lookup, count, adding single objects or enumerations, removal, refresh, the auto-reconnect flag
 * and clearing everything. The IDispatch base registers its slots first, and ten callbacks are
 * then appended in a fixed order. Entries that hand a value back name the position of their out
 * pointer as the last constructor argument. The others return only an HResult.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemRefreshableItemImpl;
import com.renrilin.os.win.wmi.impl.ISWbemServicesExImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Name: ISWbemRefresherVTBL
 * <hr>
 * <p><b>Description</b></p>
 * The ISWbemRefresher interface represents a collection of live objects and provides
 * support for periodic refreshes of those objects and their properties, without requiring an
 * additional query.
 */
public class ISWbemRefresherVTBL extends IDispatchVTBL
{
   /**
    * Constructor.
    *
    * @param classMetaInfo VTBL metainformation.
    */
   public ISWbemRefresherVTBL(CoClassMetaInfo classMetaInfo)
   {
      // Registers the inherited IDispatch slots; this must happen before addMembers so the
      // refresher entries follow them.
      super(classMetaInfo);

      // item passes 1 because its Int32 comes first and the out pointer second. add and addEnum
      // share the same five-parameter shape: a services object, a string, an Int32 and a dispatch
      // argument, ahead of the out pointer at index 4. remove, refresh and setAutoReconnect report
      // nothing back. deleteAll registers an empty parameter array, so its slot takes no
      // arguments.
      addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
         new CoInterfaceVTBL.VirtualMethodCallback(this, "get_NewEnum", new HResult(), new Parameter[]{
            new Pointer(new IUnknownImpl())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "item", new HResult(), new Parameter[]{
            new Int32(),
            new Pointer(new ISWbemRefreshableItemImpl())
         }, 1),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getCount", new HResult(), new Parameter[]{
            new Pointer(new Int32())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "add", new HResult(), new Parameter[]{
            new ISWbemServicesExImpl(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemRefreshableItemImpl())
         }, 4),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "addEnum", new HResult(), new Parameter[]{
            new ISWbemServicesExImpl(),
            new BStr(),
            new Int32(),
            new IDispatchImpl(), //ISWbemNamedValueSet
            new Pointer(new ISWbemRefreshableItemImpl())
         }, 4),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "remove", new HResult(), new Parameter[]{
            new Int32(),
            new Int32()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "refresh", new HResult(), new Parameter[]{
            new Int32()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getAutoReconnect", new HResult(), new Parameter[]{
            new Pointer(new VariantBool())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "setAutoReconnect", new HResult(), new Parameter[]{
            new VariantBool()
         }),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "deleteAll", new HResult(), new Parameter[]{})
      });
   }
}
