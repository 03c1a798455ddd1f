package com.renrilin.os.win.wmi.server;

import com.jniwrapper.Parameter;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/*
* SWbemSink
*
* Properties Methods Events
* ---------- ---------------- -------
*            Cancel()
*/
/**
 * Name: ISWbemSinkVTBL
 * <hr>
 * <p><b>Description</b></p>
 * The ISWbemSink interface represents a container of asynch operation which allows to cancel
 * these operations.
 * The functionality of this interface is similar to the <i>IWbemServices::CancelAsyncCall</i>
 * API.
 */
public class ISWbemSinkVTBL extends IDispatchVTBL
{
   /**
    * Constructor.
    *
    * @param classMetaInfo VTBL metainformation.
    */
   public ISWbemSinkVTBL(CoClassMetaInfo classMetaInfo)
   {
      // The IDispatch base slots come first, and the single cancel slot follows them.
      super(classMetaInfo);

      // The cancel entry has an empty parameter array and no result index, so the call only
      // returns an HResult. It still needs its own slot after the inherited ones.
      addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
         new CoInterfaceVTBL.VirtualMethodCallback(this, "cancel", new HResult(), new Parameter[]{
         })
      });
   }
}
