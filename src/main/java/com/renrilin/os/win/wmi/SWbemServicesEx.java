/*
 * Creates or adapts ISWbemServicesEx interfaces for the COM class named by CLASS_ID. create
 * instantiates the class in a caller-chosen context and calls OleFunctions.oleRun on it.
 * queryInterface instead fills a fresh wrapper from an existing IUnknown.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemServicesExImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemServicesEx extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{62E522DC-8CF3-40A8-8B2E-37D595651E40}");

    public SWbemServicesEx()
    {

    }

    public SWbemServicesEx(SWbemServicesEx swbemServicesEx)
    {
        super(swbemServicesEx);
    }

    public static ISWbemServicesEx create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemServicesExImpl intf = new ISWbemServicesExImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemServicesEx queryInterface(IUnknown unknown) throws ComException
    {
        // getIID comes from the empty wrapper rather than a constant here, so the requested
        // interface always matches the wrapper type that receives it.
        ISWbemServicesExImpl result = new ISWbemServicesExImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemServicesEx(this);
    }
}
