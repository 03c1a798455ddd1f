/*
 * Extends the object wrapper with four more slots, 32 through 35, placed after the ones it
 * inherits: refresh_, getSystemProperties_, getText_ and setFromText_. refresh_, getText_ and
 * setFromText_ each come in three forms that reach the same slot: explicit flags and a named-value
 * set, an optional Variant array, or nothing. Missing trailing arguments are sent as unspecified
 * Variants. getText_ fills a new BStr through a pointer, while setFromText_ sends its text by
 * value and returns nothing.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObjectEx;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.WbemObjectTextFormatEnum;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemObjectExImpl extends ISWbemObjectImpl implements ISWbemObjectEx {
    public static final String INTERFACE_IDENTIFIER = "{269AD56A-8A67-4129-BC8C-0506DCFE9880}";
    private static final IID _iid = IID.create("{269AD56A-8A67-4129-BC8C-0506DCFE9880}");

    public ISWbemObjectExImpl() {
    }

    protected ISWbemObjectExImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemObjectExImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemObjectExImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemObjectExImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    //virtual function
    public void refresh_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        // The IDispatch argument is cast to Parameter, so it must also implement Parameter or a
        // ClassCastException is thrown before the native call; null is sent as a null pointer.
        Parameter[] pParams =
                {
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet)
                };
        invokeStandardVirtualMethod(32, (byte) 2, pParams);
    }

    //virtual function
    public void refresh_(Variant[] optParams0) throws ComException {
        // Only the first two array elements are used, and a null or short array is padded. For
        // example, a one-element array sends that element plus one unspecified Variant, and a
        // four-element array drops the last two.
        Parameter[] pParams =
                {
                        (((optParams0 != null) && (optParams0.length > 0)) ? optParams0[0] : Variant.createUnspecifiedParameter()),
                        (((optParams0 != null) && (optParams0.length > 1)) ? optParams0[1] : Variant.createUnspecifiedParameter())
                };
        invokeStandardVirtualMethod(32, (byte) 2, pParams);
    }

    //virtual function
    public void refresh_() throws ComException {
        // Both optional arguments are left unspecified so the native side sees them as absent.
        Parameter[] pParams =
                {
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                };
        invokeStandardVirtualMethod(32, (byte) 2, pParams);
    }

    //virtual function
    public ISWbemPropertySet getSystemProperties_() throws ComException {
        ISWbemPropertySetImpl objWbemPropertySet = new ISWbemPropertySetImpl();
        Parameter[] pParams =
                {
                        (objWbemPropertySet == null) ? PTR_NULL : new Pointer(objWbemPropertySet)
                };
        // Slot 33 fills a fresh property-set wrapper through the pointer.
        invokeStandardVirtualMethod(33, (byte) 2, pParams);

        return (ISWbemPropertySet) objWbemPropertySet;
    }

    //virtual function
    public BStr getText_(WbemObjectTextFormatEnum iObjectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        BStr bsText = new BStr();
        // The order is format, flags, named-value set, then the output pointer; the format enum is
        // passed by value like the flags.
        Parameter[] pParams =
                {
                        iObjectTextFormat,
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (bsText == null) ? PTR_NULL : new Pointer(bsText)
                };
        invokeStandardVirtualMethod(34, (byte) 2, pParams);

        return bsText;
    }

    //virtual function
    public BStr getText_(WbemObjectTextFormatEnum iObjectTextFormat, Variant[] optParams1) throws ComException {
        BStr bsText = new BStr();
        // Element 0 goes where the flags go and element 1 where the named-value set goes, and any
        // further elements are ignored.
        Parameter[] pParams =
                {
                        iObjectTextFormat,
                        (((optParams1 != null) && (optParams1.length > 0)) ? optParams1[0] : Variant.createUnspecifiedParameter()),
                        (((optParams1 != null) && (optParams1.length > 1)) ? optParams1[1] : Variant.createUnspecifiedParameter()),
                        (bsText == null) ? PTR_NULL : new Pointer(bsText)
                };
        invokeStandardVirtualMethod(34, (byte) 2, pParams);

        return bsText;
    }

    //virtual function
    public BStr getText_(WbemObjectTextFormatEnum iObjectTextFormat) throws ComException {
        BStr bsText = new BStr();
        Parameter[] pParams =
                {
                        iObjectTextFormat,
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (bsText == null) ? PTR_NULL : new Pointer(bsText)
                };
        invokeStandardVirtualMethod(34, (byte) 2, pParams);

        return bsText;
    }

    //virtual function
    public void setFromText_(BStr bsText, WbemObjectTextFormatEnum iObjectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        // The text goes in by value as a Const ahead of the format, and the same Parameter cast
        // rule applies to the named-value set.
        Parameter[] pParams =
                {
                        (bsText == null) ? PTR_NULL : new Const(bsText),
                        iObjectTextFormat,
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet)
                };
        invokeStandardVirtualMethod(35, (byte) 2, pParams);
    }

    //virtual function
    public void setFromText_(BStr bsText, WbemObjectTextFormatEnum iObjectTextFormat, Variant[] optParams2) throws ComException {
        // This pads the same way as the array form of refresh_: missing elements become
        // unspecified Variants and anything past the second is dropped.
        Parameter[] pParams =
                {
                        (bsText == null) ? PTR_NULL : new Const(bsText),
                        iObjectTextFormat,
                        (((optParams2 != null) && (optParams2.length > 0)) ? optParams2[0] : Variant.createUnspecifiedParameter()),
                        (((optParams2 != null) && (optParams2.length > 1)) ? optParams2[1] : Variant.createUnspecifiedParameter())
                };
        invokeStandardVirtualMethod(35, (byte) 2, pParams);
    }

    //virtual function
    public void setFromText_(BStr bsText, WbemObjectTextFormatEnum iObjectTextFormat) throws ComException {
        Parameter[] pParams =
                {
                        (bsText == null) ? PTR_NULL : new Const(bsText),
                        iObjectTextFormat,
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                };
        invokeStandardVirtualMethod(35, (byte) 2, pParams);
    }

    /**
     * Reports the extended interface's identifier from _iid.
     */
    public IID getIID() {
        return _iid;
    }

    public Object clone() {
        // Builds an ISWbemObjectExImpl rather than the base wrapper, so the copy keeps slots 32
        // through 35.
        return new ISWbemObjectExImpl(this);
    }
}
