package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemEventSourceImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

/**
 * WMI Scripting Interface
 */
public class SWbemEventSource extends CoClass {

    /**
     * Class ID used to create the object; it must match the registered WMI event source class ID
     * or creation fails.
     */
    public static final CLSID CLASS_ID = CLSID.create("{04B83D58-21AE-11D2-8B33-00600806D9B6}");

    public SWbemEventSource() {
        super();
    }

    /**
     * Creates instance of the coclass.
     */
    public SWbemEventSource(SWbemEventSource object) {
        super(object);
    }

    /**
     * Creates instance of the main interface automatically binded to an object.
     *
     * @return instance of the main interface binded on the object.
     * @throws ComException on COM error
     */
    public static ISWbemEventSource create(ClsCtx dwClsContext) throws ComException {
        // The implementation object starts the COM object with the requested context, for example
        // in-process or local server.
        ISWbemEventSourceImpl newInterface = new ISWbemEventSourceImpl(CLASS_ID, dwClsContext);

        // Puts the new object into the running state before it is returned, so callers get a
        // usable interface.
        OleFunctions.oleRun(newInterface);

        return newInterface;
    }

    /**
     * Gets instance of the SWbemEventSource interface requested from the arbitrary interface.
     *
     * @param unknown iterface object to query interface from
     * @return instance of the SWbemEventSource interface requested from the arbitrary interface
     * @throws ComException on COM error
     */
    public static ISWbemEventSource queryInterface(IUnknown unknown)
            throws ComException {
        // Starts empty; the query call below binds it to the interface of the given object.
        ISWbemEventSourceImpl newInterface = new ISWbemEventSourceImpl();

        // Asks the given object for this interface ID; a ComException means the object does not
        // support it.
        unknown.queryInterface(newInterface.getIID(), newInterface);

        return newInterface;
    }

    public CLSID getCLSID() {
        return CLASS_ID;
    }

    @Override
    public Object clone() {
        // Copies through the copy constructor so the clone stays a SWbemEventSource.
        return new SWbemEventSource(this);
    }


}
