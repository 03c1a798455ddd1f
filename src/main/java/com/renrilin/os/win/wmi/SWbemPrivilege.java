/*
 * Gives typed access to ISWbemPrivilege for the COM class in CLASS_ID. create makes a new instance
 * in a chosen class context and runs it through OleFunctions.oleRun, while queryInterface asks an
 * existing object for the interface. Neither path stores anything on this class.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemPrivilegeImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemPrivilege extends CoClass
{
    /**
     * Shared by create, which instantiates this class, and getCLSID, which reports it. Changing it
     * changes the COM class that both refer to.
     */
    public static final CLSID CLASS_ID = CLSID.create("{26EE67BC-5804-11D2-8B4A-00600806D9B6}");

    public SWbemPrivilege()
    {

    }

    public SWbemPrivilege(SWbemPrivilege swbemPrivilege)
    {
        super(swbemPrivilege);
    }

    public static ISWbemPrivilege create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemPrivilegeImpl intf = new ISWbemPrivilegeImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemPrivilege queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemPrivilegeImpl result = new ISWbemPrivilegeImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemPrivilege(this);
    }
}
