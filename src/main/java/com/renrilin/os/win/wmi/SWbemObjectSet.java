/*
 * Supplies ISWbemObjectSet interfaces, either freshly created from CLASS_ID or requested from an
 * existing IUnknown. Both static methods return the implementation wrapper typed as the interface.
 * Instances of the class carry no state of their own beyond what CoClass keeps.
 */
package com.renrilin.os.win.wmi;

import com.renrilin.os.win.wmi.impl.ISWbemObjectSetImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.CoClass;
import com.jniwrapper.win32.ole.OleFunctions;

public class SWbemObjectSet extends CoClass
{
    public static final CLSID CLASS_ID = CLSID.create("{04B83D61-21AE-11D2-8B33-00600806D9B6}");

    public SWbemObjectSet()
    {

    }

    public SWbemObjectSet(SWbemObjectSet swbemObjectSet)
    {
        super(swbemObjectSet);
    }

    public static ISWbemObjectSet create(ClsCtx dwClsContext) throws ComException
    {
        ISWbemObjectSetImpl intf = new ISWbemObjectSetImpl(CLASS_ID, dwClsContext);
        OleFunctions.oleRun(intf);
        return intf;
    }

    public static ISWbemObjectSet queryInterface(IUnknown unknown) throws ComException
    {
        // The wrapper's own IID drives the request, so whatever interface ISWbemObjectSetImpl
        // declares is what the unknown object is asked for.
        ISWbemObjectSetImpl result = new ISWbemObjectSetImpl();
        unknown.queryInterface(result.getIID(), result);
        return result;
    }

    public CLSID getCLSID()
    {
        return CLASS_ID;
    }

    public Object clone()
    {
        return new SWbemObjectSet(this);
    }
}
