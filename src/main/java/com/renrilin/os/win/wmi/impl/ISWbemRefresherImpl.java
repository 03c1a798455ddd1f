package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemRefreshableItem;
import com.renrilin.os.win.wmi.ISWbemRefresher;
import com.renrilin.os.win.wmi.ISWbemServicesEx;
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
 * Wrapper over the ISWbemRefresher COM interface; method order follows vtable slots 7 to 16, after
 * the IUnknown and IDispatch slots.
 */
public class ISWbemRefresherImpl extends IDispatchImpl implements ISWbemRefresher {

  // Interface identifier of <b>ISWbemRefresher</b> COM interface
  public static final String INTERFACE_IDENTIFIER = "{14D8250E-D9C2-11D3-B38F-00105A1F473A}";

  // IID of <b>ISWbemRefresher</b> COM interface
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  // Constructs <code>ISWbemRefresherImpl</code>.
  public ISWbemRefresherImpl() {
  }

  // Constructs <code>ISWbemRefresherImpl</code> by existing instance of <code>IUnknownImpl</code>.
  // @param delegate IUnknown instance to copy
  protected ISWbemRefresherImpl(IUnknownImpl delegate) throws ComException {
    super(delegate);
  }

  // Constructs <code>ISWbemRefresherImpl</code> by existing instance of <code>IUnknown</code>.
  // @param delegate IUnknown instance to copy
  public ISWbemRefresherImpl(IUnknown delegate) throws ComException {
    super(delegate);
  }

  // Constructs <code>ISWbemRefresherImpl</code>.
  // @param classIdentifier CLSID of COM class in the form <code>{...}</code>
  // @param context class context
  public ISWbemRefresherImpl(CLSID classIdentifier, ClsCtx context) throws ComException {
    super(classIdentifier, context);
  }

  // Constructs <code>ISWbemRefresherImpl</code>.
  // @param classIdentifier CLSID of COM class in the form <code>{...}</code>
  // @param pUnkOuter The outer <b>IUnknown</b> of the component. This parameter can be <b>null</b>, as it is unless
  // the object is being created as part of an aggregate.
  // @param context class context
  public ISWbemRefresherImpl(CLSID classIdentifier, IUnknownImpl pUnkOuter, ClsCtx context) throws ComException {
    super(classIdentifier, pUnkOuter, context);
  }

  /**
   * Returns an enumerator as a plain IUnknown; the caller must query it for the interface it
   * needs.
   */
  public IUnknown get_NewEnum() throws ComException {
    IUnknownImpl pUnk = new IUnknownImpl();
    invokeStandardVirtualMethod(7, (byte)0x02, new Parameter[] {
      ((pUnk == null)?PTR_NULL:new Pointer(pUnk)),
    });
    return pUnk;
  }

  public ISWbemRefreshableItem item(Int32 iIndex) throws ComException {
    ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
    // The input index comes first and the output pointer last, matching the COM signature order.
    invokeStandardVirtualMethod(8, (byte)0x02, new Parameter[] {
      // iIndex
      iIndex,

      ((objWbemRefreshableItem == null)?PTR_NULL:new Pointer(objWbemRefreshableItem)),
    });
    return objWbemRefreshableItem;
  }

  public Int32 getCount() throws ComException {
    Int32 iCount = new Int32();
    invokeStandardVirtualMethod(9, (byte)0x02, new Parameter[] {
      ((iCount == null)?PTR_NULL:new Pointer(iCount)),
    });
    return iCount;
  }

  /**
   * Slot 10 is shared by three overloads; they differ only in how the two optional arguments are
   * filled.
   */
  public ISWbemRefreshableItem add(ISWbemServicesEx objWbemServices, BStr bsInstancePath, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
    ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
    // Null inputs are passed as null pointers, not omitted, so the argument count stays at five.
    invokeStandardVirtualMethod(10, (byte)0x02, new Parameter[] {
      ((objWbemServices == null)?PTR_NULL:new Const((Parameter)objWbemServices)),

      ((bsInstancePath == null)?PTR_NULL:new Const(bsInstancePath)),

      // iFlags
      iFlags,

      ((objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter)objWbemNamedValueSet)),

      ((objWbemRefreshableItem == null)?PTR_NULL:new Pointer(objWbemRefreshableItem)),
    });
    return objWbemRefreshableItem;
  }

  /**
   * Only the first two entries of optParams2 are used; missing entries, or a null or empty array,
   * become unspecified parameters and extra entries are ignored.
   */
  public ISWbemRefreshableItem add(ISWbemServicesEx objWbemServices, BStr bsInstancePath, Variant optParams2[]) throws ComException {
    ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
    invokeStandardVirtualMethod(10, (byte)0x02, new Parameter[] {
      ((objWbemServices == null)?PTR_NULL:new Const((Parameter)objWbemServices)),

      ((bsInstancePath == null)?PTR_NULL:new Const(bsInstancePath)),

      ((optParams2 == null) || (optParams2.length <= 0))?Variant.createUnspecifiedParameter():optParams2[0],
      ((optParams2 == null) || (optParams2.length <= 1))?Variant.createUnspecifiedParameter():optParams2[1],
      ((objWbemRefreshableItem == null)?PTR_NULL:new Pointer(objWbemRefreshableItem)),
    });
    return objWbemRefreshableItem;
  }

  // This is an overloaded method. This signature is a special case: caller did not
  // specify optional parameters. To invoke the method with empty optional
  // parameters use <code>add(ISWbemServicesEx objWbemServices, BStr bsInstancePath, Int32 iFlags, IDispatch
  // objWbemNamedValueSet)</code>.
  public ISWbemRefreshableItem add(ISWbemServicesEx objWbemServices, BStr bsInstancePath) throws ComException {
    ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
    invokeStandardVirtualMethod(10, (byte)0x02, new Parameter[] {
      ((objWbemServices == null)?PTR_NULL:new Const((Parameter)objWbemServices)),

      ((bsInstancePath == null)?PTR_NULL:new Const(bsInstancePath)),

      Variant.createUnspecifiedParameter(),
      Variant.createUnspecifiedParameter(),
      ((objWbemRefreshableItem == null)?PTR_NULL:new Pointer(objWbemRefreshableItem)),
    });
    return objWbemRefreshableItem;
  }

  /**
   * Same layout as add, on slot 11, but takes a class name instead of an instance path.
   */
  public ISWbemRefreshableItem addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
    ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
    invokeStandardVirtualMethod(11, (byte)0x02, new Parameter[] {
      ((objWbemServices == null)?PTR_NULL:new Const((Parameter)objWbemServices)),

      ((bsClassName == null)?PTR_NULL:new Const(bsClassName)),

      // iFlags
      iFlags,

      ((objWbemNamedValueSet == null)?PTR_NULL:new Const((Parameter)objWbemNamedValueSet)),

      ((objWbemRefreshableItem == null)?PTR_NULL:new Pointer(objWbemRefreshableItem)),
    });
    return objWbemRefreshableItem;
  }

  /**
   * As with add, at most two optional values are read from optParams2 and absent ones are sent as
   * unspecified.
   */
  public ISWbemRefreshableItem addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName, Variant optParams2[]) throws ComException {
    ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
    invokeStandardVirtualMethod(11, (byte)0x02, new Parameter[] {
      ((objWbemServices == null)?PTR_NULL:new Const((Parameter)objWbemServices)),

      ((bsClassName == null)?PTR_NULL:new Const(bsClassName)),

      ((optParams2 == null) || (optParams2.length <= 0))?Variant.createUnspecifiedParameter():optParams2[0],
      ((optParams2 == null) || (optParams2.length <= 1))?Variant.createUnspecifiedParameter():optParams2[1],
      ((objWbemRefreshableItem == null)?PTR_NULL:new Pointer(objWbemRefreshableItem)),
    });
    return objWbemRefreshableItem;
  }

  // This is an overloaded method. This signature is a special case: caller did not
  // specify optional parameters. To invoke the method with empty optional
  // parameters use <code>addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName, Int32 iFlags, IDispatch
  // objWbemNamedValueSet)</code>.
  public ISWbemRefreshableItem addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName) throws ComException {
    ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
    invokeStandardVirtualMethod(11, (byte)0x02, new Parameter[] {
      ((objWbemServices == null)?PTR_NULL:new Const((Parameter)objWbemServices)),

      ((bsClassName == null)?PTR_NULL:new Const(bsClassName)),

      Variant.createUnspecifiedParameter(),
      Variant.createUnspecifiedParameter(),
      ((objWbemRefreshableItem == null)?PTR_NULL:new Pointer(objWbemRefreshableItem)),
    });
    return objWbemRefreshableItem;
  }

  /**
   * iIndex is required, and only iFlags has a shorter overload.
   */
  public void remove(Int32 iIndex, Int32 iFlags) throws ComException {
    invokeStandardVirtualMethod(12, (byte)0x02, new Parameter[] {
      // iIndex
      iIndex,

      // iFlags
      iFlags
    });
  }

  // This is an overloaded method. This signature is a special case: caller did not
  // specify optional parameters. To invoke the method with empty optional
  // parameters use <code>remove(Int32 iIndex, Int32 iFlags)</code>.
  public void remove(Int32 iIndex) throws ComException {
    invokeStandardVirtualMethod(12, (byte)0x02, new Parameter[] {
      // iIndex
      iIndex,

      // iFlags
      Variant.createUnspecifiedParameter()
    });
  }

  /**
   * Slot 13; the no-argument overload sends an unspecified iFlags.
   */
  public void refresh(Int32 iFlags) throws ComException {
    invokeStandardVirtualMethod(13, (byte)0x02, new Parameter[] {
      // iFlags
      iFlags
    });
  }

  // This is an overloaded method. This signature is a special case: caller did not
  // specify optional parameters. To invoke the method with empty optional
  // parameters use <code>refresh(Int32 iFlags)</code>.
  public void refresh() throws ComException {
    invokeStandardVirtualMethod(13, (byte)0x02, new Parameter[] {
      // iFlags
      Variant.createUnspecifiedParameter()
    });
  }

  /**
   * The local variable is named bCount, but it holds the AutoReconnect flag read from slot 14.
   */
  public VariantBool getAutoReconnect() throws ComException {
    VariantBool bCount = new VariantBool();
    invokeStandardVirtualMethod(14, (byte)0x02, new Parameter[] {
      ((bCount == null)?PTR_NULL:new Pointer(bCount)),
    });
    return bCount;
  }

  /**
   * Setter on slot 15, paired with the getter on slot 14.
   */
  public void setAutoReconnect(VariantBool bCount) throws ComException {
    invokeStandardVirtualMethod(15, (byte)0x02, new Parameter[] {
      // bCount
      bCount
    });
  }

  /**
   * Takes no arguments, so an empty parameter array is passed.
   */
  public void deleteAll() throws ComException {
    invokeStandardVirtualMethod(16, (byte)0x02, new Parameter[] {
    });
  }

  // Returns IID of <b>ISWbemRefresher</b> COM interface
  public IID getIID() {
    return _iid;
  }

  public Object clone() {
    return new ISWbemRefresherImpl(this);
  }
}
