package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemDateTimeImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

/**
 * WMI Scripting Interface
 */
public class SWbemDateTime extends CoClass {

    /**
     * Class ID used to create the object; it must match the registered WMI date-time class ID or
     * creation fails.
     */
    public static final CLSID CLASS_ID = CLSID.create("{47DFBE54-CF76-11D3-B38F-00105A1F473A}");

    public SWbemDateTime() {
        super();
    }

    /**
     * Creates instance of the coclass.
     */
    public SWbemDateTime(SWbemDateTime object) {
        super(object);
    }

    /**
     * Creates instance of the main interface automatically binded to an object.
     *
     * @return instance of the main interface binded on the object.
     * @throws ComException on COM error
     */
    public static ISWbemDateTime create(ClsCtx dwClsContext) throws ComException {
        // The implementation object starts the COM object with the requested context, for example
        // in-process or local server.
        ISWbemDateTimeImpl newInterface = new ISWbemDateTimeImpl(CLASS_ID, dwClsContext);

        // Puts the new object into the running state before it is returned, so callers get a
        // usable interface.
        OleFunctions.oleRun(newInterface);

        return newInterface;
    }

    /**
     * Gets instance of the SWbemDateTime interface requested from the arbitrary interface.
     *
     * @param unknown iterface object to query interface from
     * @return instance of the SWbemDateTime interface requested from the arbitrary interface
     * @throws ComException on COM error
     */
    public static ISWbemDateTime queryInterface(IUnknown unknown)
            throws ComException {
        // Starts empty; the query call below binds it to the interface of the given object.
        ISWbemDateTimeImpl newInterface = new ISWbemDateTimeImpl();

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
        // Copies through the copy constructor so the clone stays a SWbemDateTime.
        return new SWbemDateTime(this);
    }


}
