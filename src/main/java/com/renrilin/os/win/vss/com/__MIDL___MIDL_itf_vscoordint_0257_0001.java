/*
 * Maps a native union that overlays snapshot properties and provider properties in the same
 * memory. getSnap and getProv switch which member is active before returning it.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.Parameter;
import com.jniwrapper.Union;

public class __MIDL___MIDL_itf_vscoordint_0257_0001 extends Union {

    private _VSS_SNAPSHOT_PROP _snap;
    private _VSS_PROVIDER_PROP _prov;

    public __MIDL___MIDL_itf_vscoordint_0257_0001() {
        super();
        _snap = new _VSS_SNAPSHOT_PROP();
        _prov = new _VSS_PROVIDER_PROP();
        init();
    }

    public __MIDL___MIDL_itf_vscoordint_0257_0001(com.renrilin.os.win.vss.com.__MIDL___MIDL_itf_vscoordint_0257_0001 other) {
        super(other);
        // The copy takes its members from the union's member list by position. Index 0 must stay
        // the snapshot and index 1 the provider, matching the order init registers them.
        final Parameter[] unionMembers = getMembers();
        _snap = (_VSS_SNAPSHOT_PROP)unionMembers[0];
        _prov = (_VSS_PROVIDER_PROP)unionMembers[1];
    }

    private void init() {
        init(new Parameter[]{
            _snap
            , _prov
        });
    }

    public _VSS_SNAPSHOT_PROP getSnap() {
        // Makes _snap the active member before returning it. A later getProv switches away from
        // it, since only one view of the shared memory is active at a time.
        setActiveMember(_snap, true);
        return _snap;
    }

    public _VSS_PROVIDER_PROP getProv() {
        setActiveMember(_prov, true);
        return _prov;
    }

    public Object clone() {
        return new __MIDL___MIDL_itf_vscoordint_0257_0001(this);
    }
}
