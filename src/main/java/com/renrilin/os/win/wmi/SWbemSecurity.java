/*
 * Gives access to ISWbemSecurity either by creating the COM class in CLASS_ID or by querying an
 * existing object. create also passes the new interface to OleFunctions.oleRun before returning
 * it. The class keeps no fields of its own besides the class ID constant.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemSecurityImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemSecurity extends CoClass
{
    /**
     * Fixed at class load. create uses it to instantiate the COM class, and getCLSID reports the
     * same value for every instance.
     */
    public static final CLSID CLASS_ID = CLSID.create("{B54D66E9-2287-11D2-8B33-00600806D9B6}");

    public SWbemSecurity()
    {

    }

    public SWbemSecurity(SWbemSecurity swbemSecurity)
    {
        super(swbemSecurity);
    }

    public static ISWbemSecurity create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemSecurityImpl intf = new ISWbemSecurityImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemSecurity queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemSecurityImpl result = new ISWbemSecurityImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemSecurity(this);
    }
}
