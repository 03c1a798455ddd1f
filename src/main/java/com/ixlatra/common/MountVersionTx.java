package com.ixlatra.common;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

import java.io.Serializable;

/**
 * The version of an archive's mount, raised on each transaction that moves the archive to another
 * node. Of two versions of the same archive the greater one is the more recent.
 */
public class MountVersionTx implements Serializable, Comparable<MountVersionTx>, IProtobufSerializable<LegacyStructure.MountVersionTx> {

    private static final long serialVersionUID = 8817030421652958023L;

    private long version;
    private long tx;

    public MountVersionTx() {
    }

    /**
     * Orders by version, then by transaction.
     */
    @Override
    public int compareTo(MountVersionTx other) {
        final int compare = Long.compare(version, other.version);
        return compare != 0 ? compare : Long.compare(tx, other.tx);
    }

    @Override
    public LegacyStructure.MountVersionTx toProtobuf() {
        return LegacyStructure.MountVersionTx.newBuilder().setVersion(version).setTx(tx).build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (!(message instanceof LegacyStructure.MountVersionTx)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        final LegacyStructure.MountVersionTx msg = (LegacyStructure.MountVersionTx) message;
        version = msg.getVersion();
        tx = msg.getTx();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MountVersionTx && compareTo((MountVersionTx) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(version) * 31 + Long.hashCode(tx);
    }

    @Override
    public String toString() {
        return "MountVersionTx[version=" + version + ", tx=" + tx + "]";
    }
}
