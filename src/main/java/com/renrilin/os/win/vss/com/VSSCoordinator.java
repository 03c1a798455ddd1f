/*
 * Creates or attaches to the COM object behind IVssCoordinator. create starts a new instance of
 * CLASS_ID in the requested context and puts it into the running state with oleRun. queryInterface
 * instead asks an existing object for the coordinator interface. Both return an
 * IVssCoordinatorImpl typed as the interface.
 */
package com.renrilin.os.win.vss.com;

import com.renrilin.os.win.vss.com.impl.IVssCoordinatorImpl;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class VSSCoordinator extends CoClass {

    public static final CLSID CLASS_ID = CLSID.create("{E579AB5F-1CC4-44B4-BED9-DE0991FF0623}");

    public VSSCoordinator() {
    }

    public VSSCoordinator(com.renrilin.os.win.vss.com.VSSCoordinator other) {
        super(other);
    }

    /**
     * Construction alone binds the class id and context. oleRun follows so that the object is
     * running before it is handed back.
     */
    public static IVssCoordinator create(final ClsCtx dwClsContext) throws com.jniwrapper.win32.com.ComException {
        final IVssCoordinatorImpl intf = new IVssCoordinatorImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static IVssCoordinator queryInterface(IUnknown unknown) throws com.jniwrapper.win32.com.ComException {
        // The impl starts empty. queryInterface on the existing object fills it with the
        // IID-matched interface, or throws ComException if the object lacks it.
        final IVssCoordinatorImpl result = new IVssCoordinatorImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID() {
        return CLASS_ID;
    }

    @Override
    public Object clone() {
        return new VSSCoordinator(this);
    }
}
