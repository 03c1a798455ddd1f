/*
 * Creates or obtains ISWbemObjectPath interfaces for the COM class named by CLASS_ID. create
 * instantiates that class in the given ClsCtx and passes it to OleFunctions.oleRun. queryInterface
 * instead reuses an object the caller already holds, so no new instance is made.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemObjectPathImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemObjectPath extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{5791BC26-CE9C-11D1-97BF-0000F81E849C}");

    public SWbemObjectPath()
    {

    }

    public SWbemObjectPath(SWbemObjectPath swbemObjectPath)
    {
        super(swbemObjectPath);
    }

    public static ISWbemObjectPath create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemObjectPathImpl intf = new ISWbemObjectPathImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemObjectPath queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemObjectPathImpl result = new ISWbemObjectPathImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    /**
     * Copies by passing this instance to the copy constructor, which forwards it to the CoClass
     * copy constructor, so the clone reports the same CLASS_ID.
     */
    public Object clone()
    {
        return new SWbemObjectPath(this);
    }
}
