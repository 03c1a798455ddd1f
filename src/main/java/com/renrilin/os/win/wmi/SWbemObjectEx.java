/*
 * Gives access to an ISWbemObjectEx interface in two ways. create builds one from CLASS_ID and the
 * requested class context, and queryInterface asks an IUnknown the caller already holds for it.
 * The class itself only reports CLASS_ID and copies itself through its copy constructor.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemObjectExImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemObjectEx extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{D6BDAFB2-9435-491F-BB87-6AA0F0BC31A2}");

    public SWbemObjectEx()
    {

    }

    public SWbemObjectEx(SWbemObjectEx swbemObjectEx)
    {
        super(swbemObjectEx);
    }

    public static ISWbemObjectEx create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemObjectExImpl intf = new ISWbemObjectExImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemObjectEx queryInterface(IUnknown unknown) throws ComException
    {
        // An empty wrapper is made first so that its getIID value names the interface to request,
        // and the same wrapper then receives the result.
        ISWbemObjectExImpl result = new ISWbemObjectExImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemObjectEx(this);
    }
}
