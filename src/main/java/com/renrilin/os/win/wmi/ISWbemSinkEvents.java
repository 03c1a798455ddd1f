/*
 * Adds nothing to IDispatch except the sink events interface identifier.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * WMI Scripting Interface
 */
public interface ISWbemSinkEvents extends IDispatch {
    String INTERFACE_IDENTIFIER = "{75718CA0-F029-11D1-A1AC-00C04FB6C223}";
}
