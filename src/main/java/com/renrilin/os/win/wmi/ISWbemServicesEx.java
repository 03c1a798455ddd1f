/*
 * Extends the services interface with put calls, which write an ISWbemObjectEx back and return its
 * ISWbemObjectPath, either blocking or through a sink.
 */
package com.renrilin.os.win.wmi;

import com.jniwrapper.Int32;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;

/**
 * WMI Scripting Interface
 */
public interface ISWbemServicesEx extends ISWbemServices {
    String INTERFACE_IDENTIFIER = "{D2F68443-85DC-427E-91D8-366554CC754C}";

    public ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException;

    public ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Variant[] optionalParams) throws ComException;

    public ISWbemObjectPath put(ISWbemObjectEx objWbemObject) throws ComException;

    /**
     * Unlike the inherited async methods, putAsync types its sink as ISWbemSink rather than a bare
     * IDispatch, and the async context comes last.
     */
    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException;

    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Variant[] optionalParams) throws ComException;

    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject) throws ComException;
}
