/*
 * Declares the server-side vtable of an asynchronous operation: cancel, invokeWait and
 * queryStatus, each returning HResult.
 */
package com.renrilin.os.win.vss.com.server;

import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.com.server.CoClassMetaInfo;
import com.jniwrapper.win32.com.server.IUnknownVTBL;

public class IVssAsyncVTBL extends IUnknownVTBL {
    public IVssAsyncVTBL(CoClassMetaInfo classMetaInfo) {
        super(classMetaInfo);
        // queryStatus's two pointer prototypes are out slots for the operation's HResult status
        // and an Int. Entry order fixes slot numbers, so it must be kept.
        addMembers(new VirtualMethodCallback[]{
                new VirtualMethodCallback(this, "cancel", new HResult(),
                        new Parameter[]{
                        }),
                new VirtualMethodCallback(this, "invokeWait", new HResult(),
                        new Parameter[]{
                        }),
                new VirtualMethodCallback(this, "queryStatus", new HResult(),
                        new Parameter[]{
                                new Pointer(new HResult()),
                                new Pointer(new Int())
                        })
        });
    }
}
