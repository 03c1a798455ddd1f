/*
 * Exposes the WMI scripting SWbemServices COM interface to Java by calling the native object's
 * methods through fixed virtual-table slots. Each operation has up to three overloads that share
 * one slot: a full form taking typed arguments, a form taking a Variant array whose entries fill
 * the optional positions in order, and a short form that marks every optional position as
 * unspecified. Synchronous calls create an empty ISWbemObjectImpl, ISWbemObjectSetImpl or
 * ISWbemEventSourceImpl, pass it through a Pointer so the native call fills it as the out
 * argument, and return it. Asynchronous calls take the sink first and return nothing. Null
 * reference arguments are sent as null pointers, and non-null ones are wrapped in Const.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemEventSource;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.renrilin.os.win.wmi.ISWbemServices;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Each public method builds its argument array in the exact positional order the COM method
 * expects and hands it, with a slot number, to invokeStandardVirtualMethod inherited from
 * IDispatchImpl. The array order and the slot number are the whole contract: reordering entries or
 * changing a slot sends the arguments to a different native method. Slots run from 7 for get to 25
 * for getSecurity_, and each Async method uses the slot one above its non-async counterpart.
 */
public class ISWbemServicesImpl extends IDispatchImpl implements ISWbemServices
{
   /**
    * The interface identifier in registry GUID text form; it is parsed once into _iid, and getIID
    * reports that parsed value, so editing this text changes which interface this wrapper reports
    * itself as implementing.
    */
   public static final String INTERFACE_IDENTIFIER = "{76A6415C-CB41-11D1-8B02-00600806D9B6}";
   /**
    * Static and built when the class loads, so every instance shares this one IID object and
    * getIID never allocates a new one.
    */
   private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

   /**
    * Leaves the wrapper with nothing bound. Throughout this class, wrappers made with a
    * no-argument constructor serve as out-argument targets: they are passed by Pointer and filled
    * by the native call.
    */
   public ISWbemServicesImpl()
   {
   }

   /**
    * Protected; clone builds its copy through this constructor by passing the current instance, so
    * changing it changes what clone returns.
    */
   protected ISWbemServicesImpl(final IUnknownImpl that) throws ComException
   {
      super(that);
   }

   /**
    * Wraps an existing IUnknown reference; any failure in the superclass constructor surfaces as
    * the declared ComException.
    */
   public ISWbemServicesImpl(final IUnknown that) throws ComException
   {
      super(that);
   }

   /**
    * Creates a new COM object from a class id in the given execution context, through the
    * superclass constructor.
    */
   public ISWbemServicesImpl(final CLSID clsid, final ClsCtx dwClsContext) throws ComException
   {
      super(clsid, dwClsContext);
   }

   /**
    * Like the class-id constructor, but also passes an outer unknown so the new object can be
    * created as part of a COM aggregate.
    */
   public ISWbemServicesImpl(final CLSID clsid, final IUnknownImpl pUnkOuter, final ClsCtx dwClsContext) throws ComException
   {
      super(clsid, pUnkOuter, dwClsContext);
   }

   /**
    * Fetches one object by path. The in arguments go in the order path, flags, named-value set; a
    * null path or a null named-value set is sent as a null pointer, while iFlags goes into the
    * array as given. Any IDispatch passed here must also be a Parameter, or the cast throws
    * ClassCastException before the native call.
    */
   public ISWbemObject get(final BStr strObjectPath, final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException
   {
      // The result wrapper must exist before the call so its address can be handed to native code
      // as the out argument. If the invoke throws, the ComException propagates and this wrapper is
      // never returned.
      final ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
      // Slot 7 with four entries: three in arguments followed by the out pointer, which must stay
      // last.
      invokeStandardVirtualMethod(
         7,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            objWbemObject == null ? PTR_NULL : new Pointer(objWbemObject), // objWbemObject [out]
         }
      );
      // After a successful invoke this holds whatever object the native method wrote through the
      // Pointer.
      return objWbemObject;
   }

   /**
    * The array fills the path, flags and named-value-set positions in that order; the path is one
    * of the optional entries here. For example, {pathVariant} sends pathVariant, unspecified,
    * unspecified, then the out pointer. Entries past index 2 are ignored, and a null or empty
    * array makes this call equivalent to get().
    */
   public ISWbemObject get(final Variant[] optParams) throws ComException
   {
      final ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
      // Each position checks the array length separately, so a short array is padded with
      // unspecified Variants rather than throwing ArrayIndexOutOfBoundsException.
      invokeStandardVirtualMethod(
         7,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            objWbemObject == null ? PTR_NULL : new Pointer(objWbemObject), // objWbemObject [out]
         }
      );
      return objWbemObject;
   }

   /**
    * Every optional position, the object path included, is sent as an unspecified Variant, leaving
    * all of them to the native method's defaults.
    */
   public ISWbemObject get() throws ComException
   {
      final ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
      invokeStandardVirtualMethod(
         7,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            objWbemObject == null ? PTR_NULL : new Pointer(objWbemObject), // objWbemObject [out]
         }
      );
      return objWbemObject;
   }

   /**
    * Asynchronous form of get on slot 8. The sink comes first, then the same path, flags and
    * named-value set as get, then an async context; there is no out argument. Per the WMI
    * scripting API, results go to the sink rather than back to the Java caller, so the sink should
    * not be null. A null sink is still sent as a null pointer.
    */
   public void getAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                        final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         8,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Four optional positions follow the sink: path, flags, named-value set and async context. For
    * example, {a, b} sends sink, a, b, unspecified, unspecified. Extra entries past index 3 are
    * dropped.
    */
   public void getAsync(final IDispatch objWbemSink, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         8,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Only the sink is given; all four trailing positions are unspecified, so the object path is
    * left to the native default as well.
    */
   public void getAsync(final IDispatch objWbemSink) throws ComException
   {
      invokeStandardVirtualMethod(
         8,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Deletes by path on slot 9. There are three in arguments and no out argument, so success is
    * shown only by the absence of a ComException.
    */
   public void delete(final BStr strObjectPath, final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException
   {
      invokeStandardVirtualMethod(
         9,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
         }
      );
   }

   /**
    * Here the path is always typed, and the array covers only flags (index 0) and the named-value
    * set (index 1). A three-entry array such as {f, n, x} sends f and n and silently drops x.
    */
   public void delete(final BStr strObjectPath, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         9,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Both trailing positions, flags and named-value set, are sent unspecified.
    */
   public void delete(final BStr strObjectPath) throws ComException
   {
      invokeStandardVirtualMethod(
         9,                               // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Asynchronous delete on slot 10: sink, path, flags, named-value set and async context, all as
    * in arguments.
    */
   public void deleteAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                           final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         10,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Three optional positions follow the typed sink and path: flags, named-value set and async
    * context. A null array sends all three unspecified.
    */
   public void deleteAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         10,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Sink and path only; the remaining three positions are unspecified.
    */
   public void deleteAsync(final IDispatch objWbemSink, final BStr strObjectPath) throws ComException
   {
      invokeStandardVirtualMethod(
         10,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Lists instances of a class on slot 11. The class name, flags and named-value set come before
    * the out pointer, which receives the result set.
    */
   public ISWbemObjectSet instancesOf(final BStr strClass, final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException
   {
      // A fresh, unbound set wrapper per call, so two calls never share a result object.
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         11,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strClass == null ? PTR_NULL : new Const(strClass)), // strClass [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      // Returned even when the native side reports no instances; emptiness has to be checked on
      // the set itself.
      return objWbemObjectSet;
   }

   /**
    * The class name is typed; the array supplies flags (index 0) and the named-value set (index
    * 1). For example, {flagsVariant} leaves the named-value set unspecified.
    */
   public ISWbemObjectSet instancesOf(final BStr strClass, final Variant[] optParams) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         11,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strClass == null ? PTR_NULL : new Const(strClass)), // strClass [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Only the class name is given; flags and the named-value set are unspecified.
    */
   public ISWbemObjectSet instancesOf(final BStr strClass) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         11,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strClass == null ? PTR_NULL : new Const(strClass)), // strClass [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Asynchronous instancesOf on slot 12: sink, class name, flags, named-value set, async context.
    */
   public void instancesOfAsync(final IDispatch objWbemSink, final BStr strClass, final Int32 iFlags, final IDispatch objWbemNamedValueSet,
                                final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         12,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strClass == null ? PTR_NULL : new Const(strClass)), // strClass [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Three optional positions follow sink and class name: flags, named-value set, async context.
    */
   public void instancesOfAsync(final IDispatch objWbemSink, final BStr strClass, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         12,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strClass == null ? PTR_NULL : new Const(strClass)), // strClass [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Sink and class name only, with the three trailing positions unspecified.
    */
   public void instancesOfAsync(final IDispatch objWbemSink, final BStr strClass) throws ComException
   {
      invokeStandardVirtualMethod(
         12,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strClass == null ? PTR_NULL : new Const(strClass)), // strClass [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Lists subclasses on slot 13. The superclass name, flags and named-value set precede the out
    * pointer.
    */
   public ISWbemObjectSet subclassesOf(final BStr strSuperclass, final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         13,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strSuperclass == null ? PTR_NULL : new Const(strSuperclass)), // strSuperclass [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * No typed superclass here: index 0 of the array fills the superclass position, index 1 the
    * flags and index 2 the named-value set. A null array sends all three unspecified, which makes
    * this call equivalent to subclassesOf().
    */
   public ISWbemObjectSet subclassesOf(final Variant[] optParams) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         13,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * The superclass position is unspecified too, so which classes are listed is left to the native
    * default.
    */
   public ISWbemObjectSet subclassesOf() throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         13,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Asynchronous subclassesOf on slot 14: sink, superclass, flags, named-value set, async
    * context.
    */
   public void subclassesOfAsync(final IDispatch objWbemSink, final BStr strSuperclass, final Int32 iFlags,
                                 final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         14,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strSuperclass == null ? PTR_NULL : new Const(strSuperclass)), // strSuperclass [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Four optional positions follow the sink: superclass (0), flags (1), named-value set (2),
    * async context (3).
    */
   public void subclassesOfAsync(final IDispatch objWbemSink, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         14,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Only the sink is given; all four remaining positions, the superclass included, are
    * unspecified.
    */
   public void subclassesOfAsync(final IDispatch objWbemSink) throws ComException
   {
      invokeStandardVirtualMethod(
         14,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Runs a query on slot 15. The query text and the query language are separate BStr positions,
    * each sent as a null pointer when null, followed by flags, the named-value set and the out
    * pointer.
    */
   public ISWbemObjectSet execQuery(final BStr strQuery, final BStr strQueryLanguage, final Int32 iFlags, final IDispatch objWbemNamedValueSet) throws ComException
   {
      // Created before the invoke so native code can write the result set through the Pointer
      // below.
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         15,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            (Parameter)(strQueryLanguage == null ? PTR_NULL : new Const(strQueryLanguage)), // strQueryLanguage [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * The query is typed; the array fills language (0), flags (1) and named-value set (2). For
    * example, {langVariant} sends query, langVariant, unspecified, unspecified, then the out
    * pointer.
    */
   public ISWbemObjectSet execQuery(final BStr strQuery, final Variant[] optParams) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         15,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Only the query text is given; language, flags and the named-value set are unspecified.
    */
   public ISWbemObjectSet execQuery(final BStr strQuery) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         15,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Asynchronous execQuery on slot 16. The flags parameter is named lFlags here but occupies the
    * same fourth in-position as iFlags elsewhere; the sink precedes the query and the async
    * context comes last.
    */
   public void execQueryAsync(final IDispatch objWbemSink, final BStr strQuery, final BStr strQueryLanguage, final Int32 lFlags,
                              final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         16,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            (Parameter)(strQueryLanguage == null ? PTR_NULL : new Const(strQueryLanguage)), // strQueryLanguage [in]
            lFlags, // lFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Four optional positions follow sink and query: language, flags, named-value set, async
    * context.
    */
   public void execQueryAsync(final IDispatch objWbemSink, final BStr strQuery, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         16,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Sink and query only; the four trailing positions are unspecified.
    */
   public void execQueryAsync(final IDispatch objWbemSink, final BStr strQuery) throws ComException
   {
      invokeStandardVirtualMethod(
         16,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Slot 17 with twelve entries: eleven in arguments and the out pointer. The BStr and IDispatch
    * arguments are switched to null pointers when null, but the two VariantBool flags and iFlags
    * are placed in the array exactly as given, with no null substitution.
    */
   public ISWbemObjectSet associatorsOf(final BStr strObjectPath, final BStr strAssocClass, final BStr strResultClass, final BStr strResultRole,
                                        final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                        final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier, final Int32 iFlags,
                                        final IDispatch objWbemNamedValueSet) throws ComException
   {
      // Filled through the trailing Pointer; this is the only value returned, and it is discarded
      // if the invoke throws.
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         17,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strAssocClass == null ? PTR_NULL : new Const(strAssocClass)), // strAssocClass [in]
            (Parameter)(strResultClass == null ? PTR_NULL : new Const(strResultClass)), // strResultClass [in]
            (Parameter)(strResultRole == null ? PTR_NULL : new Const(strResultRole)), // strResultRole [in]
            (Parameter)(strRole == null ? PTR_NULL : new Const(strRole)), // strRole [in]
            bClassesOnly, // bClassesOnly [in]
            bSchemaOnly, // bSchemaOnly [in]
            (Parameter)(strRequiredAssocQualifier == null ? PTR_NULL : new Const(strRequiredAssocQualifier)), // strRequiredAssocQualifier [in]
            (Parameter)(strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier)), // strRequiredQualifier [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Ten optional positions follow the typed path: assocClass 0, resultClass 1, resultRole 2, role
    * 3, classesOnly 4, schemaOnly 5, requiredAssocQualifier 6, requiredQualifier 7, flags 8,
    * named-value set 9. To set only classesOnly, the array needs at least five entries, with
    * indices 0 to 3 set to unspecified Variants.
    */
   public ISWbemObjectSet associatorsOf(final BStr strObjectPath, final Variant[] optParams) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      // Each index is tested against the length on its own, so an array of length 5 fills
      // positions 0 to 4 and pads the last five positions.
      invokeStandardVirtualMethod(
         17,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 4 ? optParams[4] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 5 ? optParams[5] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 6 ? optParams[6] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 7 ? optParams[7] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 8 ? optParams[8] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 9 ? optParams[9] : Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Path only: ten unspecified Variants stand in for every optional position, keeping the array
    * at the twelve entries that slot 17 expects.
    */
   public ISWbemObjectSet associatorsOf(final BStr strObjectPath) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         17,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Asynchronous associatorsOf on slot 18 with thirteen in arguments: the sink first, the eleven
    * associatorsOf inputs, then the async context. As in the synchronous form, the VariantBool and
    * Int32 values are passed without null substitution.
    */
   public void associatorsOfAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strAssocClass, final BStr strResultClass,
                                  final BStr strResultRole, final BStr strRole, final VariantBool bClassesOnly, final VariantBool bSchemaOnly,
                                  final BStr strRequiredAssocQualifier, final BStr strRequiredQualifier, final Int32 iFlags,
                                  final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         18,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strAssocClass == null ? PTR_NULL : new Const(strAssocClass)), // strAssocClass [in]
            (Parameter)(strResultClass == null ? PTR_NULL : new Const(strResultClass)), // strResultClass [in]
            (Parameter)(strResultRole == null ? PTR_NULL : new Const(strResultRole)), // strResultRole [in]
            (Parameter)(strRole == null ? PTR_NULL : new Const(strRole)), // strRole [in]
            bClassesOnly, // bClassesOnly [in]
            bSchemaOnly, // bSchemaOnly [in]
            (Parameter)(strRequiredAssocQualifier == null ? PTR_NULL : new Const(strRequiredAssocQualifier)), // strRequiredAssocQualifier [in]
            (Parameter)(strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier)), // strRequiredQualifier [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Eleven optional positions follow sink and path: the ten listed for associatorsOf plus the
    * async context at index 10. For example, an eleven-entry array whose index 10 holds the
    * context and whose other entries are unspecified passes only the context.
    */
   public void associatorsOfAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         18,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 4 ? optParams[4] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 5 ? optParams[5] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 6 ? optParams[6] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 7 ? optParams[7] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 8 ? optParams[8] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 9 ? optParams[9] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 10 ? optParams[10] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Sink and path only; eleven unspecified Variants fill the rest.
    */
   public void associatorsOfAsync(final IDispatch objWbemSink, final BStr strObjectPath) throws ComException
   {
      invokeStandardVirtualMethod(
         18,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Slot 19 with nine entries: path, resultClass, role, the two VariantBool flags,
    * requiredQualifier, iFlags and the named-value set, then the out pointer. Unlike associatorsOf
    * there are no assocClass, resultRole or requiredAssocQualifier positions, so argument arrays
    * cannot be reused between the two.
    */
   public ISWbemObjectSet referencesTo(final BStr strObjectPath, final BStr strResultClass, final BStr strRole, final VariantBool bClassesOnly,
                                       final VariantBool bSchemaOnly, final BStr strRequiredQualifier, final Int32 iFlags,
                                       final IDispatch objWbemNamedValueSet) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         19,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strResultClass == null ? PTR_NULL : new Const(strResultClass)), // strResultClass [in]
            (Parameter)(strRole == null ? PTR_NULL : new Const(strRole)), // strRole [in]
            bClassesOnly, // bClassesOnly [in]
            bSchemaOnly, // bSchemaOnly [in]
            (Parameter)(strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier)), // strRequiredQualifier [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Seven optional positions follow the path: resultClass 0, role 1, classesOnly 2, schemaOnly 3,
    * requiredQualifier 4, flags 5, named-value set 6. Setting only flags therefore needs an array
    * of length 6 with indices 0 to 4 unspecified.
    */
   public ISWbemObjectSet referencesTo(final BStr strObjectPath, final Variant[] optParams) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         19,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 4 ? optParams[4] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 5 ? optParams[5] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 6 ? optParams[6] : Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Path only; seven unspecified Variants keep the array at the nine entries slot 19 expects.
    */
   public ISWbemObjectSet referencesTo(final BStr strObjectPath) throws ComException
   {
      final ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
      invokeStandardVirtualMethod(
         19,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            objWbemObjectSet == null ? PTR_NULL : new Pointer(objWbemObjectSet), // objWbemObjectSet [out]
         }
      );
      return objWbemObjectSet;
   }

   /**
    * Asynchronous referencesTo on slot 20: the sink, the eight referencesTo inputs, then the async
    * context. The VariantBool and Int32 values again go in unchanged.
    */
   public void referencesToAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strResultClass, final BStr strRole,
                                 final VariantBool bClassesOnly, final VariantBool bSchemaOnly, final BStr strRequiredQualifier, final Int32 iFlags,
                                 final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         20,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strResultClass == null ? PTR_NULL : new Const(strResultClass)), // strResultClass [in]
            (Parameter)(strRole == null ? PTR_NULL : new Const(strRole)), // strRole [in]
            bClassesOnly, // bClassesOnly [in]
            bSchemaOnly, // bSchemaOnly [in]
            (Parameter)(strRequiredQualifier == null ? PTR_NULL : new Const(strRequiredQualifier)), // strRequiredQualifier [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Eight optional positions follow sink and path: the seven from referencesTo plus the async
    * context at index 7.
    */
   public void referencesToAsync(final IDispatch objWbemSink, final BStr strObjectPath, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         20,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 4 ? optParams[4] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 5 ? optParams[5] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 6 ? optParams[6] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 7 ? optParams[7] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Sink and path only, with eight unspecified trailing positions.
    */
   public void referencesToAsync(final IDispatch objWbemSink, final BStr strObjectPath) throws ComException
   {
      invokeStandardVirtualMethod(
         20,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Slot 21 with the same input layout as execQuery, but the out argument is an event-source
    * wrapper, not an object set.
    */
   public ISWbemEventSource execNotificationQuery(final BStr strQuery, final BStr strQueryLanguage, final Int32 iFlags,
                                                  final IDispatch objWbemNamedValueSet) throws ComException
   {
      // An unbound event-source wrapper that the native call fills; it is meaningful only after
      // the invoke returns without throwing.
      final ISWbemEventSourceImpl objWbemEventSource = new ISWbemEventSourceImpl();
      invokeStandardVirtualMethod(
         21,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            (Parameter)(strQueryLanguage == null ? PTR_NULL : new Const(strQueryLanguage)), // strQueryLanguage [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            objWbemEventSource == null ? PTR_NULL : new Pointer(objWbemEventSource), // objWbemEventSource [out]
         }
      );
      return objWbemEventSource;
   }

   /**
    * The array fills language (0), flags (1) and named-value set (2) after the typed query, as in
    * execQuery.
    */
   public ISWbemEventSource execNotificationQuery(final BStr strQuery, final Variant[] optParams) throws ComException
   {
      final ISWbemEventSourceImpl objWbemEventSource = new ISWbemEventSourceImpl();
      invokeStandardVirtualMethod(
         21,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            objWbemEventSource == null ? PTR_NULL : new Pointer(objWbemEventSource), // objWbemEventSource [out]
         }
      );
      return objWbemEventSource;
   }

   /**
    * Query text only; the other three in positions are unspecified.
    */
   public ISWbemEventSource execNotificationQuery(final BStr strQuery) throws ComException
   {
      final ISWbemEventSourceImpl objWbemEventSource = new ISWbemEventSourceImpl();
      invokeStandardVirtualMethod(
         21,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            objWbemEventSource == null ? PTR_NULL : new Pointer(objWbemEventSource), // objWbemEventSource [out]
         }
      );
      return objWbemEventSource;
   }

   /**
    * Asynchronous execNotificationQuery on slot 22: sink, query, language, flags, named-value set,
    * async context.
    */
   public void execNotificationQueryAsync(final IDispatch objWbemSink, final BStr strQuery, final BStr strQueryLanguage, final Int32 iFlags,
                                          final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         22,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            (Parameter)(strQueryLanguage == null ? PTR_NULL : new Const(strQueryLanguage)), // strQueryLanguage [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Four optional positions follow sink and query: language, flags, named-value set, async
    * context.
    */
   public void execNotificationQueryAsync(final IDispatch objWbemSink, final BStr strQuery, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         22,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Sink and query only; four unspecified Variants follow.
    */
   public void execNotificationQueryAsync(final IDispatch objWbemSink, final BStr strQuery) throws ComException
   {
      invokeStandardVirtualMethod(
         22,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strQuery == null ? PTR_NULL : new Const(strQuery)), // strQuery [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Calls a method on the object at a path, on slot 23. The input-parameters object is an
    * IDispatch cast to Parameter like the others, and the object returned is the method's
    * out-parameters object, not the target object.
    */
   public ISWbemObject execMethod(final BStr strObjectPath, final BStr strMethodName, final IDispatch objWbemInParameters, final Int32 iFlags,
                                  final IDispatch objWbemNamedValueSet) throws ComException
   {
      // The out-parameters wrapper, filled through the trailing Pointer by the native call.
      final ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
      invokeStandardVirtualMethod(
         23,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strMethodName == null ? PTR_NULL : new Const(strMethodName)), // strMethodName [in]
            (Parameter)(objWbemInParameters == null ? PTR_NULL : new Const((Parameter)objWbemInParameters)), // objWbemInParameters [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            objWbemOutParameters == null ? PTR_NULL : new Pointer(objWbemOutParameters), // objWbemOutParameters [out]
         }
      );
      return objWbemOutParameters;
   }

   /**
    * Path and method name are typed; the array fills input parameters (0), flags (1) and
    * named-value set (2). For example, {inParamsVariant} passes input parameters and leaves flags
    * and the named-value set unspecified.
    */
   public ISWbemObject execMethod(final BStr strObjectPath, final BStr strMethodName, final Variant[] optParams) throws ComException
   {
      final ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
      invokeStandardVirtualMethod(
         23,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strMethodName == null ? PTR_NULL : new Const(strMethodName)), // strMethodName [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            objWbemOutParameters == null ? PTR_NULL : new Pointer(objWbemOutParameters), // objWbemOutParameters [out]
         }
      );
      return objWbemOutParameters;
   }

   /**
    * Path and method name only; input parameters, flags and the named-value set are unspecified.
    */
   public ISWbemObject execMethod(final BStr strObjectPath, final BStr strMethodName) throws ComException
   {
      final ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
      invokeStandardVirtualMethod(
         23,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strMethodName == null ? PTR_NULL : new Const(strMethodName)), // strMethodName [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            objWbemOutParameters == null ? PTR_NULL : new Pointer(objWbemOutParameters), // objWbemOutParameters [out]
         }
      );
      return objWbemOutParameters;
   }

   /**
    * Asynchronous execMethod on slot 24 with seven in arguments: sink, path, method name, input
    * parameters, flags, named-value set, async context.
    */
   public void execMethodAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strMethodName, final IDispatch objWbemInParameters,
                               final Int32 iFlags, final IDispatch objWbemNamedValueSet, final IDispatch objWbemAsyncContext) throws ComException
   {
      invokeStandardVirtualMethod(
         24,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strMethodName == null ? PTR_NULL : new Const(strMethodName)), // strMethodName [in]
            (Parameter)(objWbemInParameters == null ? PTR_NULL : new Const((Parameter)objWbemInParameters)), // objWbemInParameters [in]
            iFlags, // iFlags [in]
            (Parameter)(objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)), // objWbemNamedValueSet [in]
            (Parameter)(objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)), // objWbemAsyncContext [in]
         }
      );
   }

   /**
    * Four optional positions follow sink, path and method name: input parameters, flags,
    * named-value set, async context.
    */
   public void execMethodAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strMethodName, final Variant[] optParams) throws ComException
   {
      invokeStandardVirtualMethod(
         24,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strMethodName == null ? PTR_NULL : new Const(strMethodName)), // strMethodName [in]
            optParams != null && optParams.length > 0 ? optParams[0] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 1 ? optParams[1] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 2 ? optParams[2] : Variant.createUnspecifiedParameter(),
            optParams != null && optParams.length > 3 ? optParams[3] : Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Sink, path and method name only; all four trailing positions are unspecified.
    */
   public void execMethodAsync(final IDispatch objWbemSink, final BStr strObjectPath, final BStr strMethodName) throws ComException
   {
      invokeStandardVirtualMethod(
         24,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            (Parameter)(objWbemSink == null ? PTR_NULL : new Const((Parameter)objWbemSink)), // objWbemSink [in]
            (Parameter)(strObjectPath == null ? PTR_NULL : new Const(strObjectPath)), // strObjectPath [in]
            (Parameter)(strMethodName == null ? PTR_NULL : new Const(strMethodName)), // strMethodName [in]
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
         }
      );
   }

   /**
    * Slot 25 takes no in arguments, only the out pointer, so the array has a single entry; the
    * trailing underscore in the method name is part of the interface name as it stands.
    */
   public ISWbemSecurity getSecurity_() throws ComException
   {
      // An empty security wrapper, bound only once the native call writes into it through the
      // Pointer.
      final ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
      invokeStandardVirtualMethod(
         25,                              // virtual table index
         (byte)2,
         new Parameter[]
         {
            objWbemSecurity == null ? PTR_NULL : new Pointer(objWbemSecurity), // objWbemSecurity [out]
         }
      );
      return objWbemSecurity;
   }

   /**
    * Returns the shared static IID parsed from INTERFACE_IDENTIFIER, so every instance reports the
    * same identifier object.
    */
   public IID getIID()
   {
      return _iid;
   }

   /**
    * Builds the copy by passing this instance to the protected constructor, so what the copy
    * shares with the original is decided by the superclass constructor that call reaches.
    */
   public Object clone()
   {
      return new ISWbemServicesImpl(this);
   }
}
