/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.automation.server;

import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.IUnknownVTBL;

/**
 * The virtual table of a served interface that derives from IDispatch.
 */
public class IDispatchVTBL extends IUnknownVTBL {

    public IDispatchVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
    }
}
