/*
 * Builds the COM callback table for a single WMI object, with twenty-five entries appended after
 * the IDispatchVTBL superclass members. The synchronous operations take their inputs followed by
 * an out pointer to a wrapper type. Each Async_ counterpart has a different shape: it adds a
 * leading IDispatchImpl, replaces the out pointer with a trailing IDispatchImpl, and registers no
 * return index. The remaining entries are accessors that return related wrappers such as
 * qualifier, property and method sets.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.impl.ISWbemMethodSetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemObjectImpl;
import com.renrilin.os.win.wmi.impl.ISWbemObjectPathImpl;
import com.renrilin.os.win.wmi.impl.ISWbemObjectSetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemPropertySetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemQualifierSetImpl;
import com.renrilin.os.win.wmi.impl.ISWbemSecurityImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.server.IDispatchVTBL;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

/**
 * Adds no fields, so the table's contents come entirely from the superclass plus the constructor's
 * member list.
 */
public class ISWbemObjectVTBL extends IDispatchVTBL {

    /**
     * Slot order is significant because COM callers index the vtable by position, so the
     * sync/async pairs must stay in this sequence. Each return index equals the parameter count
     * minus one. For example, associators_ has eleven parameters, so its index is 10; references_
     * has eight, so its index is 7; execMethod_ has five, so its index is 4. delete_ is the only
     * synchronous operation with no index, since its Int32 and IDispatchImpl are both inputs.
     * compareTo_ writes a VariantBool at index 2 after an IDispatchImpl and an Int32.
     * getObjectText_, spawnDerivedClass_ and spawnInstance_ each take one Int32 and write their
     * result at index 1. Interface inputs are passed as IDispatchImpl by value, while interface
     * results use a Pointer to the specific wrapper. getDerivation_ is the one accessor that
     * writes a Variant.
     */
    public ISWbemObjectVTBL(CoClassMetaInfo coClassMetaInfo) {
        // Runs first, so that addMembers appends to a table the superclass has already set up from
        // this meta information.
        super(coClassMetaInfo);
        // The trailing index marks the out parameter that receives the return value.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
            new CoInterfaceVTBL.VirtualMethodCallback(this, "put_", new HResult(), new Parameter[]{new Int32(), new IDispatchImpl(), new Pointer(new ISWbemObjectPathImpl())}, 2),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "putAsync_", new HResult(), new Parameter[]{new IDispatchImpl(), new Int32(), new IDispatchImpl(), new IDispatchImpl()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "delete_", new HResult(), new Parameter[]{new Int32(), new IDispatchImpl()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "deleteAsync_", new HResult(), new Parameter[]{new IDispatchImpl(), new Int32(), new IDispatchImpl(), new IDispatchImpl()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "instances_", new HResult(), new Parameter[]{new Int32(), new IDispatchImpl(), new Pointer(new ISWbemObjectSetImpl())}, 2),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "instancesAsync_", new HResult(), new Parameter[]{new IDispatchImpl(), new Int32(), new IDispatchImpl(), new IDispatchImpl()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "subclasses_", new HResult(), new Parameter[]{new Int32(), new IDispatchImpl(), new Pointer(new ISWbemObjectSetImpl())}, 2),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "subclassesAsync_", new HResult(), new Parameter[]{new IDispatchImpl(), new Int32(), new IDispatchImpl(), new IDispatchImpl()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "associators_", new HResult(), new Parameter[]{new BStr(), new BStr(), new BStr(), new BStr(), new VariantBool(), new VariantBool(), new BStr(), new BStr(), new Int32(), new IDispatchImpl(), new Pointer(new ISWbemObjectSetImpl())}, 10),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "associatorsAsync_", new HResult(), new Parameter[]{new IDispatchImpl(), new BStr(), new BStr(), new BStr(), new BStr(), new VariantBool(), new VariantBool(), new BStr(), new BStr(), new Int32(), new IDispatchImpl(), new IDispatchImpl()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "references_", new HResult(), new Parameter[]{new BStr(), new BStr(), new VariantBool(), new VariantBool(), new BStr(), new Int32(), new IDispatchImpl(), new Pointer(new ISWbemObjectSetImpl())}, 7),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "referencesAsync_", new HResult(), new Parameter[]{new IDispatchImpl(), new BStr(), new BStr(), new VariantBool(), new VariantBool(), new BStr(), new Int32(), new IDispatchImpl(), new IDispatchImpl()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "execMethod_", new HResult(), new Parameter[]{new BStr(), new IDispatchImpl(), new Int32(), new IDispatchImpl(), new Pointer(new ISWbemObjectImpl())}, 4),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "execMethodAsync_", new HResult(), new Parameter[]{new IDispatchImpl(), new BStr(), new IDispatchImpl(), new Int32(), new IDispatchImpl(), new IDispatchImpl()}),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "clone_", new HResult(), new Parameter[]{new Pointer(new ISWbemObjectImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getObjectText_", new HResult(), new Parameter[]{new Int32(), new Pointer(new BStr())}, 1),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "spawnDerivedClass_", new HResult(), new Parameter[]{new Int32(), new Pointer(new ISWbemObjectImpl())}, 1),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "spawnInstance_", new HResult(), new Parameter[]{new Int32(), new Pointer(new ISWbemObjectImpl())}, 1),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "compareTo_", new HResult(), new Parameter[]{new IDispatchImpl(), new Int32(), new Pointer(new VariantBool())}, 2),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getQualifiers_", new HResult(), new Parameter[]{new Pointer(new ISWbemQualifierSetImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getProperties_", new HResult(), new Parameter[]{new Pointer(new ISWbemPropertySetImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getMethods_", new HResult(), new Parameter[]{new Pointer(new ISWbemMethodSetImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getDerivation_", new HResult(), new Parameter[]{new Pointer(new Variant())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getPath_", new HResult(), new Parameter[]{new Pointer(new ISWbemObjectPathImpl())}, 0),
            new CoInterfaceVTBL.VirtualMethodCallback(this, "getSecurity_", new HResult(), new Parameter[]{new Pointer(new ISWbemSecurityImpl())}, 0)
        });
    }
}
