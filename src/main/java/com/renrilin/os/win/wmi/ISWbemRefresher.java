/*
 * Java declaration of a COM dispatch collection of refreshable items. Entries are added by object
 * path or by class, looked up by index or enumerated, refreshed together, and removed one at a
 * time or all at once. Each add call takes an ISWbemServicesEx connection and returns the new
 * item.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;

/**
 * WMI Scripting Interface
 */
public interface ISWbemRefresher extends IDispatch {
    String INTERFACE_IDENTIFIER = "{14D8250E-D9C2-11D3-B38F-00105A1F473A}";

    /**
     * The enumerator comes back as a bare IUnknown, so an enumeration interface has to be queried
     * from it before walking the items.
     */
    public IUnknown get_NewEnum() throws ComException;

    public ISWbemRefreshableItem item(Int32 iIndex) throws ComException;

    public Int32 getCount() throws ComException;

    /**
     * Each add and addEnum comes in three forms: explicit flags with a named-value set, a Variant
     * array of optional arguments, or the path or class alone.
     */
    public ISWbemRefreshableItem add(ISWbemServicesEx wbemService, BStr strObjectPath, Int32 iFlags, IDispatch wbemNamedValueSet) throws ComException;

    public ISWbemRefreshableItem add(ISWbemServicesEx wbemService, BStr strObjectPath, Variant[] optionalParams) throws ComException;

    public ISWbemRefreshableItem add(ISWbemServicesEx wbemService, BStr strObjectPath) throws ComException;

    public ISWbemRefreshableItem addEnum(ISWbemServicesEx wbemService, BStr strClass, Int32 iFlags, IDispatch wbemNamedValueSet) throws ComException;

    public ISWbemRefreshableItem addEnum(ISWbemServicesEx wbemService, BStr strClass, Variant[] optionalParams) throws ComException;

    public ISWbemRefreshableItem addEnum(ISWbemServicesEx wbemService, BStr strClass) throws ComException;

    /**
     * Entries are removed by the same Int32 index that item takes, not by passing an item
     * reference.
     */
    public void remove(Int32 iIndex, Int32 iFlags) throws ComException;

    public void remove(Int32 iIndex) throws ComException;

    public void refresh(Int32 iFlags) throws ComException;

    public void refresh() throws ComException;

    public VariantBool getAutoReconnect() throws ComException;

    public void setAutoReconnect(VariantBool bAutoReconnect) throws ComException;

    public void deleteAll() throws ComException;
}
