/*
 * Provides ISWbemProperty interfaces for the COM class in CLASS_ID. A new instance comes from
 * create, which uses the given class context and then calls OleFunctions.oleRun. An existing
 * object is adapted by queryInterface, and getCLSID and clone serve the CoClass base.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemPropertyImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemProperty extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{04B83D5D-21AE-11D2-8B33-00600806D9B6}");

    public SWbemProperty()
    {

    }

    public SWbemProperty(SWbemProperty swbemProperty)
    {
        super(swbemProperty);
    }

    public static ISWbemProperty create(ClsCtx dwClsContext) throws ComException
    {
        // dwClsContext is passed straight through with CLASS_ID, so the caller's ClsCtx alone
        // picks the context for the new instance.
        ISWbemPropertyImpl intf = new ISWbemPropertyImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemProperty queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemPropertyImpl result = new ISWbemPropertyImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemProperty(this);
    }
}
