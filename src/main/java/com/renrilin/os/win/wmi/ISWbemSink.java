/*
 * COM interface for an asynchronous call's sink; cancel is its only method beyond those of
 * IDispatch.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;

/**
 * WMI Scripting Interface
 */
public interface ISWbemSink extends IDispatch {
    String INTERFACE_IDENTIFIER = "{75718C9F-F029-11D1-A1AC-00C04FB6C223}";

    public void cancel() throws ComException;
}
