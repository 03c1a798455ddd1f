package com.renrilin.os.win.vss.com;

/**
 * Enumerator of _VSS_OBJECT_PROP entries returned by query and queryProviders.
 */
public interface IVssEnumObject extends com.jniwrapper.win32.com.IUnknown {

    public static final String INTERFACE_IDENTIFIER = "{AE1C7110-2F60-11D3-8A39-00C04F72D8E3}";

    /**
     * Fetches up to celt entries; pceltFetched receives how many were actually filled, which may
     * be fewer at the end.
     */
    public void next(com.jniwrapper.UInt32 celt, _VSS_OBJECT_PROP pArray, com.jniwrapper.UInt32 pceltFetched)
        throws com.jniwrapper.win32.com.ComException;

    public void next(com.jniwrapper.UInt32 celt, _VSS_OBJECT_PROP[] pArray, com.jniwrapper.UInt32 pceltFetched)
        throws com.jniwrapper.win32.com.ComException;

    public void next(com.jniwrapper.UInt32 celt, _VSS_OBJECT_PROP pArray, com.jniwrapper.UInt32[] pceltFetched)
        throws com.jniwrapper.win32.com.ComException;

    public void skip(com.jniwrapper.UInt32 celt)
        throws com.jniwrapper.win32.com.ComException;

    public void reset()
        throws com.jniwrapper.win32.com.ComException;

    /**
     * Clones the enumerator into ppEnum with an independent position.
     */
    public void invokeClone(com.renrilin.os.win.vss.com.IVssEnumObject ppEnum)
        throws com.jniwrapper.win32.com.ComException;

    public void invokeClone(IVssEnumObject[] ppEnum)
        throws com.jniwrapper.win32.com.ComException;
}
