/*
 * Exposes ISWbemQualifier through two static routes. create instantiates the COM class in CLASS_ID
 * for a given ClsCtx and runs it with OleFunctions.oleRun, and queryInterface gets the interface
 * from an existing IUnknown. Instances only report CLASS_ID and clone themselves.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemQualifierImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemQualifier extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{04B83D5F-21AE-11D2-8B33-00600806D9B6}");

    public SWbemQualifier()
    {

    }

    public SWbemQualifier(SWbemQualifier swbemQualifier)
    {
        super(swbemQualifier);
    }

    public static ISWbemQualifier create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemQualifierImpl intf = new ISWbemQualifierImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemQualifier queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemQualifierImpl result = new ISWbemQualifierImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    /**
     * Builds the copy through the copy constructor, which passes this instance on to CoClass, so
     * the clone's getCLSID gives the same CLASS_ID.
     */
    public Object clone()
    {
        return new SWbemQualifier(this);
    }
}
