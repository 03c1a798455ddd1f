/*
 * Provides ISWbemSink interfaces for the COM class in CLASS_ID. create makes a new instance in the
 * given class context and passes it through OleFunctions.oleRun. queryInterface gets the interface
 * from an existing object without creating anything.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemSinkImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemSink extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{75718C9A-F029-11D1-A1AC-00C04FB6C223}");

    public SWbemSink()
    {

    }

    public SWbemSink(SWbemSink swbemSink)
    {
        super(swbemSink);
    }

    public static ISWbemSink create(ClsCtx dwClsContext) throws ComException
    {
        // Runs only after the wrapper was built without error, and the interface is returned only
        // if this call returns normally.
        ISWbemSinkImpl intf = new ISWbemSinkImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemSink queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemSinkImpl result = new ISWbemSinkImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemSink(this);
    }
}
