/*
 * Builds the COM callback table for a WMI property collection, appended after the IDispatchVTBL
 * superclass members. Properties are looked up and removed by a BStr name plus an Int32. Additions
 * also carry a CIM type and a VariantBool, and return the new property through an out pointer.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.WbemCimtypeEnum;
import com.renrilin.os.win.wmi.impl.ISWbemPropertyImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Adds no fields; the five registered callbacks define the collection's COM surface.
 */
public class ISWbemPropertySetVTBL extends IDispatchVTBL {

    /**
     * add has five parameters: a BStr, a WbemCimtypeEnum, a VariantBool, an Int32 and a Pointer to
     * ISWbemPropertyImpl. Its index 4 therefore selects that last pointer. item writes its result
     * at index 2, after a BStr and an Int32. remove takes the same BStr and Int32 but has no
     * index, so only the HResult comes back.
     */
    public ISWbemPropertySetVTBL(CoClassMetaInfo coClassMetaInfo) {
        super(coClassMetaInfo);
        // The trailing index marks the out parameter that receives the return value.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
            new CoInterfaceVTBL.VirtualMethodCallback(this, "get_NewEnum", new HResult(), new Parameter[]{new Pointer(new IUnknownImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "item", new HResult(), new Parameter[]{new BStr(), new Int32(), new Pointer(new ISWbemPropertyImpl())}, 2),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getCount", new HResult(), new Parameter[]{new Pointer(new Int32())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "add", new HResult(), new Parameter[]{new BStr(), new WbemCimtypeEnum(), new VariantBool(), new Int32(), new Pointer(new ISWbemPropertyImpl())}, 4),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "remove", new HResult(), new Parameter[]{new BStr(), new Int32()})
        });
    }
}
