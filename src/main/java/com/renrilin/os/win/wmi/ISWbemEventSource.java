/*
 * Binds a WMI event source: nextEvent returns the next event as an ISWbemObject, with an optional
 * wait limit in milliseconds.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;

public interface ISWbemEventSource extends IDispatch {

	String INTERFACE_IDENTIFIER = "{27D54D92-0EBE-11D2-8B22-00600806D9B6}";

	ISWbemObject nextEvent(Int32 timeoutMs) throws ComException;

	ISWbemObject nextEvent() throws ComException;

	ISWbemSecurity getSecurity_() throws ComException;
}
