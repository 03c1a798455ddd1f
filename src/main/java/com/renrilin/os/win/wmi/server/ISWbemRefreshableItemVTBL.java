/*
 * Declares the native method table for one item held in a refresher. It lets COM callers read the
 * item's index, its owning refresher, its set flag, and the single object or object set it tracks.
 * The IDispatch base registers its slots first. Six callbacks then follow: five getters with an
 * out pointer at index 0, and a remove entry that takes an Int32 by value and returns only an
 * HResult.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemObjectExImpl;
import com.renrilin.os.win.wmi.impl.ISWbemObjectSetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemRefresherImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Name: ISWbemRefreshableItemVTBL
 * <hr>
 * <p><b>Description</b></p>
 * The ISWbemRefreshableItem interface represents an item within an ISWbemRefresher collection.
 *
 * @see com.renrilin.os.win.wmi.ISWbemRefresher
 */
public class ISWbemRefreshableItemVTBL extends IDispatchVTBL
{
   /**
    * Constructor.
    *
    * @param classMetaInfo VTBL metainformation.
    */
   public ISWbemRefreshableItemVTBL(CoClassMetaInfo classMetaInfo)
   {
      // Registers the inherited IDispatch slots before the item-specific entries, so those come
      // after them.
      super(classMetaInfo);

      // Each getter has a single parameter, so its trailing 0 names that parameter as the out
      // pointer. getObject and getObjectSet fill pointers to different wrapper types: an extended
      // object for one and an object set for the other.
      addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getIndex", new HResult(), new Parameter[]{
            new Pointer(new Int32())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getRefresher", new HResult(), new Parameter[]{
            new Pointer(new ISWbemRefresherImpl())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsSet", new HResult(), new Parameter[]{
            new Pointer(new VariantBool())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getObject", new HResult(), new Parameter[]{
            new Pointer(new ISWbemObjectExImpl())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "getObjectSet", new HResult(), new Parameter[]{
            new Pointer(new ISWbemObjectSetImpl())
         }, 0),
         new CoInterfaceVTBL.VirtualMethodCallback(this, "remove", new HResult(), new Parameter[]{
            new Int32()
         })
      });
   }
}
