package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemLastErrorImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

/**
 * WMI Scripting Interface
 */
public class SWbemLastError extends CoClass {

    /**
     * Class ID used to create the object; it must match the registered WMI last error class ID or
     * creation fails.
     */
    public static final CLSID CLASS_ID = CLSID.create("{C2FEEEAC-CFCD-11D1-8B05-00600806D9B6}");

    public SWbemLastError() {
        super();
    }

    /**
     * Creates instance of the coclass.
     */
    public SWbemLastError(SWbemLastError object) {
        super(object);
    }

    /**
     * Creates instance of the main interface automatically binded to an object.
     *
     * @return instance of the main interface binded on the object.
     * @throws ComException on COM error
     */
    public static ISWbemLastError create(ClsCtx dwClsContext) throws ComException {
        // The implementation object starts the COM object with the requested context, for example
        // in-process or local server.
        ISWbemLastErrorImpl newInterface = new ISWbemLastErrorImpl(CLASS_ID, dwClsContext);

        // Puts the new object into the running state before it is returned, so callers get a
        // usable interface.
        OleFunctions.oleRun(newInterface);

        return newInterface;
    }

    /**
     * Gets instance of the SWbemLastError interface requested from the arbitrary interface.
     *
     * @param unknown iterface object to query interface from
     * @return instance of the SWbemLastError interface requested from the arbitrary interface
     * @throws ComException on COM error
     */
    public static ISWbemLastError queryInterface(IUnknown unknown)
            throws ComException {
        // Starts empty; the query call below binds it to the interface of the given object.
        ISWbemLastErrorImpl newInterface = new ISWbemLastErrorImpl();

        // Asks the given object for this interface ID; a ComException means the object does not
        // support it.
        unknown.queryInterface(newInterface.getIID(), newInterface);

        return newInterface;
    }

    public CLSID getCLSID() {
        return CLASS_ID;
    }

    public Object clone() {
        // Copies through the copy constructor so the clone stays a SWbemLastError.
        return new SWbemLastError(this);
    }


}
