/*
 * Builds the COM callback table for a single WMI property, appended after the IDispatchVTBL
 * superclass members. It exposes the value, name, origin, CIM type, qualifier set and the local
 * and array flags. Only the value can be written.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.WbemCimtypeEnum;
import com.renrilin.os.win.wmi.impl.ISWbemQualifierSetImpl;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Adds no fields, so this table holds no state of its own beyond what the superclass keeps.
 */
public class ISWbemPropertyVTBL extends IDispatchVTBL {

    /**
     * The value travels as a Variant through a pointer in both directions. getValue uses a Pointer
     * with index 0, so the callee fills it. setValue uses Pointer.Const with no index, which marks
     * the Variant as input only. getIsLocal and getIsArray each write a VariantBool, and
     * getCIMType writes a WbemCimtypeEnum. getQualifiers_ hands back an ISWbemQualifierSetImpl,
     * the same wrapper type the object table returns.
     */
    public ISWbemPropertyVTBL(CoClassMetaInfo coClassMetaInfo) {
        super(coClassMetaInfo);
        // The trailing index marks the out parameter that receives the return value.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getValue", new HResult(), new Parameter[]{new Pointer(new Variant())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "setValue", new HResult(), new Parameter[]{new Pointer.Const(new Variant())}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getName", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsLocal", new HResult(), new Parameter[]{new Pointer(new VariantBool())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getOrigin", new HResult(), new Parameter[]{new Pointer(new BStr())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getCIMType", new HResult(), new Parameter[]{new Pointer(new WbemCimtypeEnum())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getQualifiers_", new HResult(), new Parameter[]{new Pointer(new ISWbemQualifierSetImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getIsArray", new HResult(), new Parameter[]{new Pointer(new VariantBool())}, 0)
        });
    }
}
