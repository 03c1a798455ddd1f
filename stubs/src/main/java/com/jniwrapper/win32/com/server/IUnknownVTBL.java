/*
 * Stand-in for JNIWrapper (com.jniwrapper), which no registry serves; see com.jniwrapper.Parameter.
 */
package com.jniwrapper.win32.com.server;

/**
 * The virtual table of a served interface that derives straight from IUnknown.
 */
public class IUnknownVTBL extends CoInterfaceVTBL {

    public IUnknownVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
    }
}
