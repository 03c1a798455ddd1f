/*
 * Maps a native structure of an object-type tag followed by a union holding either snapshot or
 * provider properties, as filled by IVssEnumObject.next. Getters return the live members, so
 * reading them after a call shows what native code wrote.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;

public class _VSS_OBJECT_PROP extends Structure {

    private _VSS_OBJECT_TYPE _type;
    private VSS_OBJECT_UNION _obj;

    public _VSS_OBJECT_PROP() {
        super();
        _type = new _VSS_OBJECT_TYPE();
        _obj = new VSS_OBJECT_UNION();
        init();
    }

    public _VSS_OBJECT_PROP(com.renrilin.os.win.vss.com._VSS_OBJECT_PROP other) {
        super();
        // Each member is cloned before init registers it, so the copy owns separate memory laid
        // out in the same order.
        _type = (_VSS_OBJECT_TYPE)other._type.clone();
        _obj = (VSS_OBJECT_UNION)other._obj.clone();
        init();
    }

    private void init() {
        init(new Parameter[]{
            _type
            , _obj
        }, (short) 8);
    }

    public _VSS_OBJECT_TYPE getType() {
        return _type;
    }

    public VSS_OBJECT_UNION getObj() {
        return _obj;
    }

    public Object clone() {
        return new _VSS_OBJECT_PROP(this);
    }
}
