/*
 * Offers typed ISWbemRefreshableItem interfaces for the COM class in CLASS_ID. create instantiates
 * that class in the caller's ClsCtx and hands the result to OleFunctions.oleRun before returning
 * it. queryInterface skips creation and asks an existing IUnknown for the interface.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemRefreshableItemImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemRefreshableItem extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{8C6854BC-DE4B-11D3-B390-00105A1F473A}");

    public SWbemRefreshableItem()
    {

    }

    public SWbemRefreshableItem(SWbemRefreshableItem swbemRefreshableItem)
    {
        super(swbemRefreshableItem);
    }

    public static ISWbemRefreshableItem create(ClsCtx dwClsContext) throws ComException
    {
        // CLASS_ID together with the caller's context decides what gets instantiated. The wrapper
        // is then passed to OleFunctions.oleRun, and any ComException from either step propagates
        // to the caller.
        ISWbemRefreshableItemImpl intf = new ISWbemRefreshableItemImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemRefreshableItem queryInterface(IUnknown unknown) throws ComException
    {
        ISWbemRefreshableItemImpl result = new ISWbemRefreshableItemImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemRefreshableItem(this);
    }
}
