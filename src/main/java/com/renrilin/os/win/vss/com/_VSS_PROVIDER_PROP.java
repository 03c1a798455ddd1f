/*
 * Maps the native structure describing one shadow-copy provider. It holds the provider's
 * identifiers, its type and pointers to its name and version strings. Instances appear inside the
 * object union handed back by enumeration.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.com.types.GUID;

public class _VSS_PROVIDER_PROP extends Structure {

    private GUID _m_ProviderId;
    /**
     * The name and version fields hold pointers to wide strings rather than inline text. Reading
     * them means following the Pointer to its WideString.
     */
    private Pointer _m_pwszProviderName;
    private _VSS_PROVIDER_TYPE _m_eProviderType;
    private Pointer _m_pwszProviderVersion;
    private GUID _m_ProviderVersionId;
    private GUID _m_ClassId;

    public _VSS_PROVIDER_PROP() {
        super();
        _m_ProviderId = new GUID();
        _m_pwszProviderName = new Pointer(new WideString());
        _m_eProviderType = new _VSS_PROVIDER_TYPE();
        _m_pwszProviderVersion = new Pointer(new WideString());
        _m_ProviderVersionId = new GUID();
        _m_ClassId = new GUID();
        init();
    }

    /**
     * Clones every member before init, so a copy shares no native memory with the original while
     * keeping the same field order.
     */
    public _VSS_PROVIDER_PROP(com.renrilin.os.win.vss.com._VSS_PROVIDER_PROP other) {
        super();
        _m_ProviderId = (GUID)other._m_ProviderId.clone();
        _m_pwszProviderName = (Pointer)other._m_pwszProviderName.clone();
        _m_eProviderType = (_VSS_PROVIDER_TYPE)other._m_eProviderType.clone();
        _m_pwszProviderVersion = (Pointer)other._m_pwszProviderVersion.clone();
        _m_ProviderVersionId = (GUID)other._m_ProviderVersionId.clone();
        _m_ClassId = (GUID)other._m_ClassId.clone();
        init();
    }

    private void init() {
        // Member order and 8-byte alignment must match the native structure, or every later field
        // is read at the wrong offset.
        init(new Parameter[]{
            _m_ProviderId
            , _m_pwszProviderName
            , _m_eProviderType
            , _m_pwszProviderVersion
            , _m_ProviderVersionId
            , _m_ClassId
        }, (short) 8);
    }

    /**
     * Getters hand out the live member objects rather than copies. Writing through them therefore
     * changes this structure's own memory.
     */
    public GUID getM_ProviderId() {
        return _m_ProviderId;
    }

    public Pointer getM_pwszProviderName() {
        return _m_pwszProviderName;
    }

    public _VSS_PROVIDER_TYPE getM_eProviderType() {
        return _m_eProviderType;
    }

    public Pointer getM_pwszProviderVersion() {
        return _m_pwszProviderVersion;
    }

    public GUID getM_ProviderVersionId() {
        return _m_ProviderVersionId;
    }

    public GUID getM_ClassId() {
        return _m_ClassId;
    }

    public Object clone() {
        return new _VSS_PROVIDER_PROP(this);
    }
}
