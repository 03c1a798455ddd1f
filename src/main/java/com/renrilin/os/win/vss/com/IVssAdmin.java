/*
 * Declares the Java side of a Windows COM interface for registering and unregistering shadow-copy
 * providers, listing them, and aborting every snapshot still in progress. Every method reports
 * failure by throwing ComException.
 */
package com.renrilin.os.win.vss.com;

public interface IVssAdmin extends com.jniwrapper.win32.com.IUnknown {

    public static final String INTERFACE_IDENTIFIER = "{77ED5996-2F63-11D3-8A39-00C04F72D8E3}";

    public void registerProvider(com.jniwrapper.win32.com.types.GUID refProviderId, com.jniwrapper.win32.com.types.GUID refClassId, com.jniwrapper.WideString wszProviderName, _VSS_PROVIDER_TYPE eProviderType, com.jniwrapper.WideString wszProviderVersion, com.jniwrapper.win32.com.types.GUID refProviderVersionId)
        throws com.jniwrapper.win32.com.ComException;

    public void unregisterProvider(com.jniwrapper.win32.com.types.GUID refProviderId)
        throws com.jniwrapper.win32.com.ComException;

    /**
     * Both overloads return an IVssEnumObject whose next calls fill _VSS_OBJECT_PROP entries. They
     * differ only in taking one wrapper or an array as the out-parameter.
     */
    public void queryProviders(com.renrilin.os.win.vss.com.IVssEnumObject ppEnum)
        throws com.jniwrapper.win32.com.ComException;

    public void queryProviders(IVssEnumObject[] ppEnum)
        throws com.jniwrapper.win32.com.ComException;

    public void abortAllSnapshotsInProgress()
        throws com.jniwrapper.win32.com.ComException;
}
