/*
 * Maps the native structure describing one snapshot: its ids, a count, six string pointers, the
 * provider id, attributes, a creation timestamp and a state. getSnapshotProperties fills it, and
 * it also sits in the object union. The scalar fields get int or long getters and setters. The
 * GUID, Pointer and state fields are handed out as live objects.
 */
package com.renrilin.os.win.vss.com;

import com.jniwrapper.Int32;
import com.jniwrapper.Int64;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.com.types.GUID;

public class _VSS_SNAPSHOT_PROP extends Structure {

    private GUID _m_SnapshotId;
    private GUID _m_SnapshotSetId;
    private Int32 _m_lSnapshotsCount;
    /**
     * These six fields hold pointers to wide strings, not inline text. The WideString each one
     * points to supplies the text once native code has filled the structure.
     */
    private Pointer _m_pwszSnapshotDeviceObject;
    private Pointer _m_pwszOriginalVolumeName;
    private Pointer _m_pwszOriginatingMachine;
    private Pointer _m_pwszServiceMachine;
    private Pointer _m_pwszExposedName;
    private Pointer _m_pwszExposedPath;
    private GUID _m_ProviderId;
    private Int32 _m_lSnapshotAttributes;
    /**
     * Kept as a raw 64-bit value; the class does no conversion to a Java date.
     */
    private Int64 _m_tsCreationTimestamp;
    private _VSS_SNAPSHOT_STATE _m_eStatus;

    public _VSS_SNAPSHOT_PROP() {
        super();
        _m_SnapshotId = new GUID();
        _m_SnapshotSetId = new GUID();
        _m_lSnapshotsCount = new Int32();
        _m_pwszSnapshotDeviceObject = new Pointer(new WideString());
        _m_pwszOriginalVolumeName = new Pointer(new WideString());
        _m_pwszOriginatingMachine = new Pointer(new WideString());
        _m_pwszServiceMachine = new Pointer(new WideString());
        _m_pwszExposedName = new Pointer(new WideString());
        _m_pwszExposedPath = new Pointer(new WideString());
        _m_ProviderId = new GUID();
        _m_lSnapshotAttributes = new Int32();
        _m_tsCreationTimestamp = new Int64();
        _m_eStatus = new _VSS_SNAPSHOT_STATE();
        init();
    }

    /**
     * Clones each of the thirteen members and then registers them in the same order. The copy
     * therefore has its own memory and an identical layout.
     */
    public _VSS_SNAPSHOT_PROP(com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP other) {
        super();
        _m_SnapshotId = (GUID)other._m_SnapshotId.clone();
        _m_SnapshotSetId = (GUID)other._m_SnapshotSetId.clone();
        _m_lSnapshotsCount = (Int32)other._m_lSnapshotsCount.clone();
        _m_pwszSnapshotDeviceObject = (Pointer)other._m_pwszSnapshotDeviceObject.clone();
        _m_pwszOriginalVolumeName = (Pointer)other._m_pwszOriginalVolumeName.clone();
        _m_pwszOriginatingMachine = (Pointer)other._m_pwszOriginatingMachine.clone();
        _m_pwszServiceMachine = (Pointer)other._m_pwszServiceMachine.clone();
        _m_pwszExposedName = (Pointer)other._m_pwszExposedName.clone();
        _m_pwszExposedPath = (Pointer)other._m_pwszExposedPath.clone();
        _m_ProviderId = (GUID)other._m_ProviderId.clone();
        _m_lSnapshotAttributes = (Int32)other._m_lSnapshotAttributes.clone();
        _m_tsCreationTimestamp = (Int64)other._m_tsCreationTimestamp.clone();
        _m_eStatus = (_VSS_SNAPSHOT_STATE)other._m_eStatus.clone();
        init();
    }

    private void init() {
        // The order here is the native field order, and with 8-byte alignment it decides every
        // offset. For example, with 8-byte pointers, the two 16-byte GUIDs end at 32 and the Int32
        // count ends at 36. The first pointer then starts at 40, and swapping any two entries
        // would shift every field after them.
        init(new Parameter[]{
            _m_SnapshotId
            , _m_SnapshotSetId
            , _m_lSnapshotsCount
            , _m_pwszSnapshotDeviceObject
            , _m_pwszOriginalVolumeName
            , _m_pwszOriginatingMachine
            , _m_pwszServiceMachine
            , _m_pwszExposedName
            , _m_pwszExposedPath
            , _m_ProviderId
            , _m_lSnapshotAttributes
            , _m_tsCreationTimestamp
            , _m_eStatus
        }, (short) 8);
    }

    public GUID getM_SnapshotId() {
        return _m_SnapshotId;
    }

    public GUID getM_SnapshotSetId() {
        return _m_SnapshotSetId;
    }

    /**
     * Casts the Int32 wrapper's value to int. The setter writes straight into the structure's
     * memory.
     */
    public int getM_lSnapshotsCount() {
        return (int)_m_lSnapshotsCount.getValue();
    }

    public void setM_lSnapshotsCount(int value) {
        _m_lSnapshotsCount.setValue(value);
    }

    public Pointer getM_pwszSnapshotDeviceObject() {
        return _m_pwszSnapshotDeviceObject;
    }

    public Pointer getM_pwszOriginalVolumeName() {
        return _m_pwszOriginalVolumeName;
    }

    public Pointer getM_pwszOriginatingMachine() {
        return _m_pwszOriginatingMachine;
    }

    public Pointer getM_pwszServiceMachine() {
        return _m_pwszServiceMachine;
    }

    public Pointer getM_pwszExposedName() {
        return _m_pwszExposedName;
    }

    public Pointer getM_pwszExposedPath() {
        return _m_pwszExposedPath;
    }

    public GUID getM_ProviderId() {
        return _m_ProviderId;
    }

    public int getM_lSnapshotAttributes() {
        return (int)_m_lSnapshotAttributes.getValue();
    }

    public void setM_lSnapshotAttributes(int value) {
        _m_lSnapshotAttributes.setValue(value);
    }

    /**
     * Returns the raw Int64 value unchanged; no epoch or unit conversion happens.
     */
    public long getM_tsCreationTimestamp() {
        return _m_tsCreationTimestamp.getValue();
    }

    public void setM_tsCreationTimestamp(long value) {
        _m_tsCreationTimestamp.setValue(value);
    }

    public _VSS_SNAPSHOT_STATE getM_eStatus() {
        return _m_eStatus;
    }

    public Object clone() {
        return new _VSS_SNAPSHOT_PROP(this);
    }
}
