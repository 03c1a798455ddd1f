package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObjectEx;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemRefreshableItem;
import com.renrilin.os.win.wmi.ISWbemRefresher;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Wrapper over the ISWbemRefreshableItem COM interface; every call goes through
 * invokeStandardVirtualMethod by vtable slot, so slot numbers must match the interface layout
 * exactly.
 */
public class ISWbemRefreshableItemImpl extends IDispatchImpl implements ISWbemRefreshableItem {

  // Interface identifier of <b>ISWbemRefreshableItem</b> COM interface
  public static final String INTERFACE_IDENTIFIER = "{5AD4BF92-DAAB-11D3-B38F-00105A1F473A}";

  // IID of <b>ISWbemRefreshableItem</b> COM interface
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  // Constructs <code>ISWbemRefreshableItemImpl</code>.
  public ISWbemRefreshableItemImpl() {
  }

  // Constructs <code>ISWbemRefreshableItemImpl</code> by existing instance of <code>IUnknownImpl</code>.
  // @param delegate IUnknown instance to copy
  protected ISWbemRefreshableItemImpl(IUnknownImpl delegate) throws ComException {
    super(delegate);
  }

  // Constructs <code>ISWbemRefreshableItemImpl</code> by existing instance of <code>IUnknown</code>.
  // @param delegate IUnknown instance to copy
  public ISWbemRefreshableItemImpl(IUnknown delegate) throws ComException {
    super(delegate);
  }

  // Constructs <code>ISWbemRefreshableItemImpl</code>.
  // @param classIdentifier CLSID of COM class in the form <code>{...}</code>
  // @param context class context
  public ISWbemRefreshableItemImpl(CLSID classIdentifier, ClsCtx context) throws ComException {
    super(classIdentifier, context);
  }

  // Constructs <code>ISWbemRefreshableItemImpl</code>.
  // @param classIdentifier CLSID of COM class in the form <code>{...}</code>
  // @param pUnkOuter The outer <b>IUnknown</b> of the component. This parameter can be <b>null</b>, as it is unless
  // the object is being created as part of an aggregate.
  // @param context class context
  public ISWbemRefreshableItemImpl(CLSID classIdentifier, IUnknownImpl pUnkOuter, ClsCtx context) throws ComException {
    super(classIdentifier, pUnkOuter, context);
  }

  /**
   * Slots 0 to 6 belong to IUnknown and IDispatch, so this interface's own members begin at slot
   * 7.
   */
  public Int32 getIndex() throws ComException {
    Int32 iIndex = new Int32();
    // The new Int32 is never null, so the null check always passes a Pointer and the COM call
    // writes the result into it.
    invokeStandardVirtualMethod(7, (byte)0x02, new Parameter[] {
      ((iIndex == null)?PTR_NULL:new Pointer(iIndex)),
    });
    return iIndex;
  }

  /**
   * The returned wrapper is created empty and filled by the COM call through the pointer; it is
   * usable only after the call returns without an exception.
   */
  public ISWbemRefresher getRefresher() throws ComException {
    ISWbemRefresherImpl objWbemRefresher = new ISWbemRefresherImpl();
    invokeStandardVirtualMethod(8, (byte)0x02, new Parameter[] {
      ((objWbemRefresher == null)?PTR_NULL:new Pointer(objWbemRefresher)),
    });
    return objWbemRefresher;
  }

  public VariantBool getIsSet() throws ComException {
    VariantBool bIsSet = new VariantBool();
    invokeStandardVirtualMethod(9, (byte)0x02, new Parameter[] {
      ((bIsSet == null)?PTR_NULL:new Pointer(bIsSet)),
    });
    return bIsSet;
  }

  public ISWbemObjectEx getObject() throws ComException {
    ISWbemObjectExImpl objWbemObject = new ISWbemObjectExImpl();
    invokeStandardVirtualMethod(10, (byte)0x02, new Parameter[] {
      ((objWbemObject == null)?PTR_NULL:new Pointer(objWbemObject)),
    });
    return objWbemObject;
  }

  public ISWbemObjectSet getObjectSet() throws ComException {
    ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
    invokeStandardVirtualMethod(11, (byte)0x02, new Parameter[] {
      ((objWbemObjectSet == null)?PTR_NULL:new Pointer(objWbemObjectSet)),
    });
    return objWbemObjectSet;
  }

  /**
   * Shares slot 12 with the no-argument overload; both must stay on the same slot.
   */
  public void remove(Int32 iFlags) throws ComException {
    invokeStandardVirtualMethod(12, (byte)0x02, new Parameter[] {
      // iFlags
      iFlags
    });
  }

  // This is an overloaded method. This signature is a special case: caller did not
  // specify optional parameters. To invoke the method with empty optional
  // parameters use <code>remove(Int32 iFlags)</code>.
  public void remove() throws ComException {
    // An unspecified Variant lets the COM side apply its own default for iFlags.
    invokeStandardVirtualMethod(12, (byte)0x02, new Parameter[] {
      // iFlags
      Variant.createUnspecifiedParameter()
    });
  }

  // Returns IID of <b>ISWbemRefreshableItem</b> COM interface
  public IID getIID() {
    return _iid;
  }

  /**
   * The copy wraps the same underlying COM interface rather than creating a new object.
   */
  public Object clone() {
    return new ISWbemRefreshableItemImpl(this);
  }
}
