package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemMethodImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

/**
 * WMI Scripting Interface
 */
public class SWbemMethod extends CoClass {

    /**
     * Class ID used to create the object; it must match the registered WMI method class ID or
     * creation fails.
     */
    public static final CLSID CLASS_ID = CLSID.create("{04B83D5B-21AE-11D2-8B33-00600806D9B6}");

    public SWbemMethod() {
        super();
    }

    /**
     * Creates instance of the coclass.
     */
    public SWbemMethod(SWbemMethod object) {
        super(object);
    }

    /**
     * Creates instance of the main interface automatically binded to an object.
     *
     * @return instance of the main interface binded on the object.
     * @throws ComException on COM error
     */
    public static ISWbemMethod create(ClsCtx dwClsContext) throws ComException {
        // The implementation object starts the COM object with the requested context, for example
        // in-process or local server.
        ISWbemMethodImpl newInterface = new ISWbemMethodImpl(CLASS_ID, dwClsContext);

        // Puts the new object into the running state before it is returned, so callers get a
        // usable interface.
        OleFunctions.oleRun(newInterface);

        return newInterface;
    }

    /**
     * Gets instance of the SWbemMethod interface requested from the arbitrary interface.
     *
     * @param unknown iterface object to query interface from
     * @return instance of the SWbemMethod interface requested from the arbitrary interface
     * @throws ComException on COM error
     */
    public static ISWbemMethod queryInterface(IUnknown unknown)
            throws ComException {
        // Starts empty; the query call below binds it to the interface of the given object.
        ISWbemMethodImpl newInterface = new ISWbemMethodImpl();

        // Asks the given object for this interface ID; a ComException means the object does not
        // support it.
        unknown.queryInterface(newInterface.getIID(), newInterface);

        return newInterface;
    }

    public CLSID getCLSID() {
        return CLASS_ID;
    }

    public Object clone() {
        // Copies through the copy constructor so the clone stays a SWbemMethod.
        return new SWbemMethod(this);
    }


}
