/*
 * Wraps the COM class named by CLASS_ID and hands out its ISWbemObject interface. create builds a
 * new instance from CLASS_ID and the caller's class context, while queryInterface gets the same
 * interface from an existing COM object. getCLSID and clone let the CoClass base handle this type
 * like other coclasses.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemObjectImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemObject extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{04B83D62-21AE-11D2-8B33-00600806D9B6}");

    public SWbemObject()
    {

    }

    public SWbemObject(SWbemObject swbemObject)
    {
        super(swbemObject);
    }

    public static ISWbemObject create(ClsCtx dwClsContext) throws ComException
    {
        // The new interface goes through OleFunctions.oleRun before it is returned, so callers
        // receive it only after that call completes without throwing.
        ISWbemObjectImpl intf = new ISWbemObjectImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemObject queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemObjectImpl result = new ISWbemObjectImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemObject(this);
    }
}
