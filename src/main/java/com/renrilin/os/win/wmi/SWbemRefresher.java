/*
 * Hands out ISWbemRefresher interfaces for the COM class named by CLASS_ID. create builds a new
 * instance with the given class context and runs it through OleFunctions.oleRun. queryInterface
 * reuses an existing IUnknown, so two routes yield the same interface type.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemRefresherImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemRefresher extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{D269BF5C-D9C1-11D3-B38F-00105A1F473A}");

    public SWbemRefresher()
    {

    }

    public SWbemRefresher(SWbemRefresher swbemRefresher)
    {
        super(swbemRefresher);
    }

    public static ISWbemRefresher create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemRefresherImpl intf = new ISWbemRefresherImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemRefresher queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemRefresherImpl result = new ISWbemRefresherImpl();
        // The unknown object is asked for the IID the wrapper reports, and the same wrapper
        // receives the answer. That wrapper is then returned as ISWbemRefresher.
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemRefresher(this);
    }
}
