/*
 * Server-side vtable reusing every ISWbemObjectVTBL entry; it passes an empty array, so it adds no
 * callbacks of its own.
 */
package com.renrilin.os.win.wmi.server;

import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.CoInterfaceVTBL;

public class ISWbemLastErrorVTBL extends ISWbemObjectVTBL {
    public ISWbemLastErrorVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);

        addMembers(new CoInterfaceVTBL.VirtualMethodCallback[0]);
    }
}
