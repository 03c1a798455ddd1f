/*
 * Server-side vtable for the extended object interface; it inherits every ISWbemObjectVTBL entry
 * and appends four callbacks for refreshing, reading system properties and converting the object
 * to and from text.
 */
package com.renrilin.os.win.wmi.server;

import com.renrilin.os.win.wmi.WbemObjectTextFormatEnum;
import com.renrilin.os.win.wmi.impl.ISWbemPropertySetImpl;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

public class ISWbemObjectExVTBL extends ISWbemObjectVTBL {
    public ISWbemObjectExVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // Only getSystemProperties_ and getText_ return data, through the Pointer at positions 0
        // and 3. refresh_ and setFromText_ take only inputs, an Int32 and a dispatch pointer after
        // setFromText_'s text and format, so they carry no trailing index.
        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[]{
                new CoInterfaceVTBL.VirtualMethodCallback(this, "refresh_", new HResult(),
                        new Parameter[]{new Int32(), new IDispatchImpl()}),
                new CoInterfaceVTBL.VirtualMethodCallback(this, "getSystemProperties_", new HResult(),
                        new Parameter[]{new Pointer(new ISWbemPropertySetImpl())}, 0),
                new CoInterfaceVTBL.VirtualMethodCallback(this, "getText_", new HResult(),
                        new Parameter[]{new WbemObjectTextFormatEnum(), new Int32(), new IDispatchImpl(), new Pointer(new BStr())}, 3),
                new CoInterfaceVTBL.VirtualMethodCallback(this, "setFromText_", new HResult(),
                        new Parameter[]{new BStr(), new WbemObjectTextFormatEnum(), new Int32(), new IDispatchImpl()})});
    }
}
