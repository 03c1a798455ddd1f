/*
 * Supplies ISWbemServices interfaces tied to CLASS_ID. create builds a new object in a chosen
 * class context and runs it through OleFunctions.oleRun, while queryInterface requests the
 * interface from an IUnknown the caller holds. getCLSID and clone let CoClass treat this class
 * like the others.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemServicesImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemServices extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{04B83D63-21AE-11D2-8B33-00600806D9B6}");

    public SWbemServices()
    {

    }

    public SWbemServices(SWbemServices swbemServices)
    {
        super(swbemServices);
    }

    public static ISWbemServices create(ClsCtx dwClsContext) throws ComException
    {
        // The implementation wrapper is built directly from CLASS_ID and the context, so a
        // ComException here stops create before oleRun is reached.
        ISWbemServicesImpl intf = new ISWbemServicesImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemServices queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemServicesImpl result = new ISWbemServicesImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemServices(this);
    }
}
