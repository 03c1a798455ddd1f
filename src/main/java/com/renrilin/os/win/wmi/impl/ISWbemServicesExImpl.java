package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObjectEx;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemServicesEx;
import com.renrilin.os.win.wmi.ISWbemSink;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Extends ISWbemServicesImpl, so the inherited members keep their lower slots and the Ex members
 * begin at slot 26.
 */
public class ISWbemServicesExImpl extends ISWbemServicesImpl implements ISWbemServicesEx {

  // Interface identifier of <b>ISWbemServicesEx</b> COM interface
  public static final String INTERFACE_IDENTIFIER = "{D2F68443-85DC-427E-91D8-366554CC754C}";

  // IID of <b>ISWbemServicesEx</b> COM interface
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  // Constructs <code>ISWbemServicesExImpl</code>.
  public ISWbemServicesExImpl() {
  }

  // Constructs <code>ISWbemServicesExImpl</code> by existing instance of <code>IUnknownImpl</code>.
  // @param delegate IUnknown instance to copy
  protected ISWbemServicesExImpl(IUnknownImpl delegate) throws ComException {
    super(delegate);
  }

  // Constructs <code>ISWbemServicesExImpl</code> by existing instance of <code>IUnknown</code>.
  // @param delegate IUnknown instance to copy
  public ISWbemServicesExImpl(IUnknown delegate) throws ComException {
    super(delegate);
  }

  // Constructs <code>ISWbemServicesExImpl</code>.
  // @param classIdentifier CLSID of COM class in the form <code>{...}</code>
  // @param context class context
  public ISWbemServicesExImpl(CLSID classIdentifier, ClsCtx context) throws ComException {
    super(classIdentifier, context);
  }

  // Constructs <code>ISWbemServicesExImpl</code>.
  // @param classIdentifier CLSID of COM class in the form <code>{...}</code>
  // @param pUnkOuter The outer <b>IUnknown</b> of the component. This parameter can be <b>null</b>, as it is unless
  // the object is being created as part of an aggregate.
  // @param context class context
  public ISWbemServicesExImpl(CLSID classIdentifier, IUnknownImpl pUnkOuter, ClsCtx context) throws ComException {
    super(classIdentifier, pUnkOuter, context);
  }

  /**
   * Three overloads share slot 26, and the output object path is always the last argument.
   */
  public ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
    ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
    invokeStandardVirtualMethod(26, (byte)0x02, new Parameter[] {
      ((objWbemObject == null)?PTR_NULL:new Const((Parameter)objWbemObject)),

      // iFlags
      iFlags,

      ((objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter)objWbemNamedValueSet)),

      ((objWbemObjectPath == null)?PTR_NULL:new Pointer(objWbemObjectPath)),
    });
    return objWbemObjectPath;
  }

  /**
   * Only optParams1[0] and optParams1[1] are used, standing for iFlags and the named value set;
   * missing entries become unspecified parameters.
   */
  public ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Variant optParams1[]) throws ComException {
    ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
    invokeStandardVirtualMethod(26, (byte)0x02, new Parameter[] {
      ((objWbemObject == null)?PTR_NULL:new Const((Parameter)objWbemObject)),

      ((optParams1 == null) || (optParams1.length <= 0))?Variant.createUnspecifiedParameter():optParams1[0],
      ((optParams1 == null) || (optParams1.length <= 1))?Variant.createUnspecifiedParameter():optParams1[1],
      ((objWbemObjectPath == null)?PTR_NULL:new Pointer(objWbemObjectPath)),
    });
    return objWbemObjectPath;
  }

  // This is an overloaded method. This signature is a special case: caller did not
  // specify optional parameters. To invoke the method with empty optional
  // parameters use <code>put(ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch objWbemNamedValueSet)</code>.
  public ISWbemObjectPath put(ISWbemObjectEx objWbemObject) throws ComException {
    ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
    invokeStandardVirtualMethod(26, (byte)0x02, new Parameter[] {
      ((objWbemObject == null)?PTR_NULL:new Const((Parameter)objWbemObject)),

      Variant.createUnspecifiedParameter(),
      Variant.createUnspecifiedParameter(),
      ((objWbemObjectPath == null)?PTR_NULL:new Pointer(objWbemObjectPath)),
    });
    return objWbemObjectPath;
  }

  /**
   * Asynchronous variant on slot 27 with no output argument; results are delivered through
   * objWbemSink.
   */
  public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
    invokeStandardVirtualMethod(27, (byte)0x02, new Parameter[] {
      ((objWbemSink == null)?PTR_NULL:new Const((Parameter)objWbemSink)),

      ((objWbemObject == null)?PTR_NULL:new Const((Parameter)objWbemObject)),

      // iFlags
      iFlags,

      ((objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter)objWbemNamedValueSet)),

      ((objWbemAsyncContext == null)?PTR_NULL:new Const((Parameter)objWbemAsyncContext)),
    });
  }

  /**
   * Up to three optional values are read, for flags, named values and async context; the rest are
   * ignored.
   */
  public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Variant optParams2[]) throws ComException {
    invokeStandardVirtualMethod(27, (byte)0x02, new Parameter[] {
      ((objWbemSink == null)?PTR_NULL:new Const((Parameter)objWbemSink)),

      ((objWbemObject == null)?PTR_NULL:new Const((Parameter)objWbemObject)),

      ((optParams2 == null) || (optParams2.length <= 0))?Variant.createUnspecifiedParameter():optParams2[0],
      ((optParams2 == null) || (optParams2.length <= 1))?Variant.createUnspecifiedParameter():optParams2[1],
      ((optParams2 == null) || (optParams2.length <= 2))?Variant.createUnspecifiedParameter():optParams2[2],
    });
  }

  // This is an overloaded method. This signature is a special case: caller did not
  // specify optional parameters. To invoke the method with empty optional
  // parameters use <code>putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch
  // objWbemNamedValueSet, IDispatch objWbemAsyncContext)</code>.
  public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject) throws ComException {
    // All three optional arguments are sent as unspecified so that the COM side applies its
    // defaults.
    invokeStandardVirtualMethod(27, (byte)0x02, new Parameter[] {
      ((objWbemSink == null)?PTR_NULL:new Const((Parameter)objWbemSink)),

      ((objWbemObject == null)?PTR_NULL:new Const((Parameter)objWbemObject)),

      Variant.createUnspecifiedParameter(),
      Variant.createUnspecifiedParameter(),
      Variant.createUnspecifiedParameter(),
    });
  }

  // Returns IID of <b>ISWbemServicesEx</b> COM interface
  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemServicesExImpl(this);
  }
}
