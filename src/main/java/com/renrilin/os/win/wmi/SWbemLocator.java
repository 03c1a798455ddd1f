package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemLocatorImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

/**
 * WMI Scripting Interface
 */
public class SWbemLocator extends CoClass {

    /**
     * Class ID used to create the locator; it must match the registered WMI locator class ID or
     * creation fails.
     */
    public static final CLSID CLASS_ID = CLSID.create("{76A64158-CB41-11D1-8B02-00600806D9B6}");

    public SWbemLocator() {
        super();
    }

    /**
     * Creates instance of the coclass.
     */
    public SWbemLocator(SWbemLocator object) {
        super(object);
    }

    /**
     * Creates instance of the main interface automatically binded to an object.
     *
     * @return instance of the main interface binded on the object.
     * @throws ComException on COM error
     */
    public static ISWbemLocator create(ClsCtx dwClsContext) throws ComException {
        // The implementation object starts the COM object with the requested context, for example
        // in-process or local server.
        ISWbemLocatorImpl newInterface = new ISWbemLocatorImpl(CLASS_ID, dwClsContext);

        // Puts the new object into the running state before it is returned, so callers get a
        // usable interface.
        OleFunctions.oleRun(newInterface);

        return newInterface;
    }

    /**
     * Gets instance of the SWbemLocator interface requested from the arbitrary interface.
     *
     * @param unknown iterface object to query interface from
     * @return instance of the SWbemLocator interface requested from the arbitrary interface
     * @throws ComException on COM error
     */
    public static ISWbemLocator queryInterface(IUnknown unknown)
            throws ComException {
        // Starts empty; the query call below binds it to the interface of the given object.
        ISWbemLocatorImpl newInterface = new ISWbemLocatorImpl();

        // Asks the given object for this interface ID; a ComException means the object does not
        // support it.
        unknown.queryInterface(newInterface.getIID(), newInterface);

        return newInterface;
    }

    public CLSID getCLSID() {
        return CLASS_ID;
    }

    public Object clone() {
        // Copies through the copy constructor so the clone stays a SWbemLocator.
        return new SWbemLocator(this);
    }


}
