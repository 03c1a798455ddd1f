/*
 * Produces ISWbemQualifierSet interfaces for the COM class named by CLASS_ID. create makes a new
 * object in the requested class context and passes it to OleFunctions.oleRun first. queryInterface
 * converts an IUnknown the caller already has into the typed interface.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemQualifierSetImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemQualifierSet extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{04B83D5E-21AE-11D2-8B33-00600806D9B6}");

    public SWbemQualifierSet()
    {

    }

    public SWbemQualifierSet(SWbemQualifierSet swbemQualifierSet)
    {
        super(swbemQualifierSet);
    }

    public static ISWbemQualifierSet create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemQualifierSetImpl intf = new ISWbemQualifierSetImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemQualifierSet queryInterface(IUnknown unknown) throws ComException
    {
        // The wrapper is constructed without a class ID because nothing is created here; it only
        // supplies the IID and holds what the unknown returns.
        ISWbemQualifierSetImpl result = new ISWbemQualifierSetImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemQualifierSet(this);
    }
}
