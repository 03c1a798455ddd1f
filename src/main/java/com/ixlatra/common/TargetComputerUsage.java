package com.ixlatra.common;

import com.renrilin.protos.api.IProtobufSerializable;
import com.renrilin.protos.api.ProtoException;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.Date;

/**
 * One source computer backing up to one target computer, as the authority reports it: the
 * destination that holds the archive, its size and last activity, and where the archive is
 * mounted.
 */
public class TargetComputerUsage implements Serializable, IProtobufSerializable<LegacyStructure.TargetComputerUsage> {

    private static final long serialVersionUID = -3194850628911434506L;

    private long sourceGuid;
    private long targetGuid;
    private Long destinationGuid;
    private Long archiveBytes;
    private Date lastActivity;
    private int archiveHashStrategyVersion;
    private MountVersionTx mountVersionTx;
    /**
     * The node that holds the archive when it is not the target itself.
     */
    private Computer mountPeerOverride;

    public TargetComputerUsage() {
    }

    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public void setTargetGuid(long targetGuid) {
        this.targetGuid = targetGuid;
    }

    public Long getDestinationGuid() {
        return destinationGuid;
    }

    public void setDestinationGuid(Long destinationGuid) {
        this.destinationGuid = destinationGuid;
    }

    public Long getArchiveBytes() {
        return archiveBytes;
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public int getArchiveHashStrategyVersion() {
        return archiveHashStrategyVersion;
    }

    public MountVersionTx getMountVersionTx() {
        return mountVersionTx;
    }

    public void setMountVersionTx(MountVersionTx mountVersionTx) {
        this.mountVersionTx = mountVersionTx;
    }

    public Computer getMountPeerOverride() {
        return mountPeerOverride;
    }

    public void setMountPeerOverride(Computer mountPeerOverride) {
        this.mountPeerOverride = mountPeerOverride;
    }

    @Override
    public LegacyStructure.TargetComputerUsage toProtobuf() {
        final LegacyStructure.TargetComputerUsage.Builder builder = LegacyStructure.TargetComputerUsage.newBuilder();
        builder.setSourceGuid(sourceGuid);
        builder.setTargetGuid(targetGuid);
        if (destinationGuid != null) {
            builder.setDestinationGuid(destinationGuid);
        }
        if (archiveBytes != null) {
            builder.setArchiveBytes(archiveBytes);
        }
        if (lastActivity != null) {
            builder.setLastActivity(lastActivity.getTime());
        }
        builder.setArchiveHashStrategyVersion(archiveHashStrategyVersion);
        if (mountVersionTx != null) {
            builder.setMountVersionTx(mountVersionTx.toProtobuf());
        }
        if (mountPeerOverride != null) {
            builder.setMountPeerOverride((LegacyStructure.Computer) mountPeerOverride.toProtobuf());
        }
        return builder.build();
    }

    /**
     * Fields absent from the message keep their current values.
     */
    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if (!(message instanceof LegacyStructure.TargetComputerUsage)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        final LegacyStructure.TargetComputerUsage msg = (LegacyStructure.TargetComputerUsage) message;
        sourceGuid = msg.getSourceGuid();
        targetGuid = msg.getTargetGuid();
        if (msg.hasDestinationGuid()) {
            destinationGuid = msg.getDestinationGuid();
        }
        if (msg.hasArchiveBytes()) {
            archiveBytes = msg.getArchiveBytes();
        }
        if (msg.hasLastActivity()) {
            lastActivity = new Date(msg.getLastActivity());
        }
        archiveHashStrategyVersion = msg.getArchiveHashStrategyVersion();
        if (msg.hasMountVersionTx()) {
            final MountVersionTx m = new MountVersionTx();
            m.fromProtobuf(msg.getMountVersionTx());
            mountVersionTx = m;
        }
        if (msg.hasMountPeerOverride()) {
            final Computer c = new Computer();
            c.fromProtobuf(msg.getMountPeerOverride());
            mountPeerOverride = c;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("[");
        buffer.append("sourceGuid=").append(sourceGuid);
        buffer.append(", targetGuid=").append(targetGuid);
        buffer.append(", destinationGuid=").append(destinationGuid);
        buffer.append(", archiveBytes=").append(archiveBytes);
        buffer.append(", lastActivity=").append(lastActivity);
        buffer.append(", archiveHashStrategyVersion=").append(archiveHashStrategyVersion);
        buffer.append(", mountVersionTx=").append(mountVersionTx);
        buffer.append(", mountPeerOverride=").append(mountPeerOverride != null ? mountPeerOverride.getGuid() : null);
        buffer.append("]");
        return buffer.toString();
    }
}
