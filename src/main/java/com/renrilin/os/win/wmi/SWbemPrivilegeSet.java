/*
 * Hands out ISWbemPrivilegeSet interfaces for the COM class named by CLASS_ID. create instantiates
 * the class in the caller's context and passes the result to OleFunctions.oleRun. queryInterface
 * takes an existing IUnknown and fills a fresh wrapper with the interface it returns.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemPrivilegeSetImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemPrivilegeSet extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{26EE67BE-5804-11D2-8B4A-00600806D9B6}");

    public SWbemPrivilegeSet()
    {

    }

    public SWbemPrivilegeSet(SWbemPrivilegeSet swbemPrivilegeSet)
    {
        super(swbemPrivilegeSet);
    }

    public static ISWbemPrivilegeSet create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemPrivilegeSetImpl intf = new ISWbemPrivilegeSetImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemPrivilegeSet queryInterface(IUnknown unknown) throws ComException
    {
        // The wrapper starts empty and is filled by the unknown's queryInterface call. Both steps
        // must happen in this order because the wrapper's IID is needed for the request.
        ISWbemPrivilegeSetImpl result = new ISWbemPrivilegeSetImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemPrivilegeSet(this);
    }
}
