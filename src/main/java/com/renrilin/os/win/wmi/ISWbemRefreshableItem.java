/*
 * Java view of a COM dispatch interface for one entry held by a refresher. It exposes the entry's
 * index, its owning refresher, and the single object or object set it yields, and any call can
 * throw ComException.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;

/**
 * WMI Scripting Interface
 */
public interface ISWbemRefreshableItem extends IDispatch {
    /**
     * GUID string that names the COM interface this type binds to.
     */
    String INTERFACE_IDENTIFIER = "{5AD4BF92-DAAB-11D3-B38F-00105A1F473A}";

    public Int32 getIndex() throws ComException;

    public ISWbemRefresher getRefresher() throws ComException;

    public VariantBool getIsSet() throws ComException;

    public ISWbemObjectEx getObject() throws ComException;

    public ISWbemObjectSet getObjectSet() throws ComException;

    public void remove(Int32 iFlags) throws ComException;

    public void remove() throws ComException;
}
