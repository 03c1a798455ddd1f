package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.ISWbemNamedValueSet;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemSinkEvents;
import com.renrilin.os.win.wmi.WbemErrorEnum;
import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.IDispatchServer;

/**
 * Name: ISWbemSinkEventsServer
 * <hr>
 * <p><b>Description</b></p>
 * An empty implementation of the ISWbemSinkEvents interface.
 *
 * @see ISWbemSinkEvents
 */
public class ISWbemSinkEventsServer extends IDispatchServer implements ISWbemSinkEvents
{
   /**
    * Constructor.
    *
    * @param classImpl target class of this interface.
    */
   public ISWbemSinkEventsServer(CoClassMetaInfo classImpl)
   {
      // The base server is set up with the class metadata before methods can be registered against
      // it.
      super(classImpl);
      // Registration is what exposes the ISWbemSinkEvents methods to incoming dispatch calls.
      // Every overload in this class is then reachable, and each one ignores its arguments and
      // returns without doing anything. Override only the callbacks you need, including the
      // array-parameter variants where those are the ones invoked.
      registerMethods(ISWbemSinkEvents.class);
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnObjectReady(ISWbemObject, ISWbemNamedValueSet)}
    */
   public void OnObjectReady(ISWbemObject objWbemObject, ISWbemNamedValueSet objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnObjectReady(ISWbemObject[], ISWbemNamedValueSet)}
    */
   public void OnObjectReady(ISWbemObject[] objWbemObject, ISWbemNamedValueSet objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnObjectReady(ISWbemObject, ISWbemNamedValueSet[])}
    */
   public void OnObjectReady(ISWbemObject objWbemObject, ISWbemNamedValueSet[] objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnCompleted(WbemErrorEnum, ISWbemObject, ISWbemNamedValueSet)}
    */
   public void OnCompleted(WbemErrorEnum iHResult, ISWbemObject objWbemErrorObject, ISWbemNamedValueSet objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnCompleted(WbemErrorEnum, ISWbemObject[], ISWbemNamedValueSet)}
    */
   public void OnCompleted(WbemErrorEnum iHResult, ISWbemObject[] objWbemErrorObject, ISWbemNamedValueSet objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnCompleted(WbemErrorEnum, ISWbemObject, ISWbemNamedValueSet[])}
    */
   public void OnCompleted(WbemErrorEnum iHResult, ISWbemObject objWbemErrorObject, ISWbemNamedValueSet[] objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnProgress(Int32, Int32, BStr, ISWbemNamedValueSet)}
    */
   public void OnProgress(Int32 iUpperBound, Int32 iCurrent, BStr strMessage, ISWbemNamedValueSet objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnProgress(Int32, Int32, BStr, ISWbemNamedValueSet[])}
    */
   public void OnProgress(Int32 iUpperBound, Int32 iCurrent, BStr strMessage, ISWbemNamedValueSet[] objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnObjectPut(ISWbemObjectPath, ISWbemNamedValueSet)}
    */
   public void OnObjectPut(ISWbemObjectPath objWbemObjectPath, ISWbemNamedValueSet objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnObjectPut(ISWbemObjectPath[], ISWbemNamedValueSet)}
    */
   public void OnObjectPut(ISWbemObjectPath[] objWbemObjectPath, ISWbemNamedValueSet objWbemAsyncContext)
   {
   }

   /**
    * Empty implementation of {@link ISWbemSinkEvents#OnObjectPut(ISWbemObjectPath, ISWbemNamedValueSet[])}
    */
   public void OnObjectPut(ISWbemObjectPath objWbemObjectPath, ISWbemNamedValueSet[] objWbemAsyncContext)
   {
   }
}
