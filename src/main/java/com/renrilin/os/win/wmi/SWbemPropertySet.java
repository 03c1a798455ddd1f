/*
 * Creates or adapts ISWbemPropertySet interfaces tied to CLASS_ID. create builds the object in a
 * chosen class context and passes it through OleFunctions.oleRun before returning it.
 * queryInterface leaves creation to whoever made the IUnknown and only requests this interface
 * from it.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemPropertySetImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemPropertySet extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{04B83D5C-21AE-11D2-8B33-00600806D9B6}");

    public SWbemPropertySet()
    {

    }

    public SWbemPropertySet(SWbemPropertySet swbemPropertySet)
    {
        super(swbemPropertySet);
    }

    public static ISWbemPropertySet create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemPropertySetImpl intf = new ISWbemPropertySetImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemPropertySet queryInterface(IUnknown unknown) throws ComException
    {
        // A new empty wrapper is used on every call, so each result is a separate Java object even
        // when the same unknown is queried twice.
        ISWbemPropertySetImpl result = new ISWbemPropertySetImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemPropertySet(this);
    }
}
