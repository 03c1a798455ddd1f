/*
 * Converts protobuf messages from PlanAdministrationStructure and CoreStructure into the plan
 * model objects, and converts PlanStorage and Plan back to proto. Each list method sizes its
 * result to the input and hands each element to an overloaded fromProto, which Java picks by the
 * element's message type. Optional proto fields are checked with their has-methods before reading.
 * An absent field becomes null on the model side, except a destination's authority cluster guid,
 * which becomes 0.
 */
package com.renrilin.service.plan;

import com.renrilin.backup.DataKey;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.keys.ClusterGuid;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.Location;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.protos.shared.common.CoreStructure;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlanNetworkProtoAdapter {

    public static List<Destination> destinationsFromProto(Collection<PlanAdministrationStructure.Destination> protos) {
        List<Destination> destinations = new ArrayList<Destination>(protos.size());
        for (PlanAdministrationStructure.Destination proto : protos) {
            destinations.add(fromProto(proto));
        }
        return destinations;
    }

    public static Destination fromProto(PlanAdministrationStructure.Destination proto) {
        DestinationGuid guid = DestinationGuid.of(proto.getDestinationGuid());
        String name = proto.getName();

        // Stays 0, not null, when the destination has no authority peer, because the local is a
        // primitive long.
        long authClusterGuid = 0;
        if (proto.hasAuthorityPeer()) {
            authClusterGuid = proto.getAuthorityPeer().getClusterGuid();
        }
        return new Destination(guid, name, authClusterGuid);
    }

    public static List<Plan> plansFromProto(Collection<PlanAdministrationStructure.Plan> protos) {
        List<Plan> list = new ArrayList<Plan>(protos.size());
        for (PlanAdministrationStructure.Plan proto : protos) {
            list.add(fromProto(proto));
        }
        return list;
    }

    public static Plan fromProto(PlanAdministrationStructure.Plan proto) {
        PlanUid planUid = PlanUid.of(proto.getPlanUid());
        // The plan type is mapped by constant name. If the proto type's name has no matching
        // PlanType constant, valueOf throws IllegalArgumentException.
        PlanType planType = PlanType.valueOf(proto.getType().name());
        String c42User = proto.getCreatorUid();
        int strategy = proto.getArchiveHashStrategyVersion();
        Plan plan = new Plan(planUid, planType, c42User, strategy);
        if (proto.hasName()) {
            plan.setName(proto.getName());
        }
        // A data key that is present but holds zero bytes is turned into null by dataKeyFromProto,
        // so it is treated the same as an absent key.
        if (proto.hasDataKey()) {
            plan.setDataEncryptionKey(dataKeyFromProto(proto.getDataKey()));
        }
        if (proto.hasSourceComputerGuid()) {
            plan.setSourceComputerGuid(proto.getSourceComputerGuid());
        }
        return plan;
    }

    public static List<StorageManager.PeerPlanStorage> peerPlanStorageFromProto(Collection<PlanAdministrationStructure.PeerPlanStorage> protos) {
        List<StorageManager.PeerPlanStorage> list = new ArrayList<StorageManager.PeerPlanStorage>(protos.size());
        for (PlanAdministrationStructure.PeerPlanStorage proto : protos) {
            list.add(fromProto(proto));
        }
        return list;
    }

    public static StorageManager.PeerPlanStorage fromProto(PlanAdministrationStructure.PeerPlanStorage proto) {
        // Neither submessage is checked with a has-method, so an unset one is converted from its
        // proto default instance.
        PlanStorage storage = PlanNetworkProtoAdapter.fromProto(proto.getPlanStorage());
        PlanPeer storagePeer = PlanNetworkProtoAdapter.fromProto(proto.getLocation());

        return new StorageManager.PeerPlanStorage(storage, storagePeer);

    }

    public static List<PlanStorage> planStorageFromProto(Collection<CoreStructure.PlanStorage> protos) {
        List<PlanStorage> list = new ArrayList<PlanStorage>(protos.size());
        for (CoreStructure.PlanStorage proto : protos) {
            list.add(fromProto(proto));
        }
        return list;
    }

    public static PlanStorage fromProto(CoreStructure.PlanStorage proto) {
        PlanUid planUid = PlanUid.of(proto.getPlanUid());
        long destinationGuid = proto.getDestinationGuid();

        // These are boxed so that a missing StorageVersion leaves all three as null rather than 0.
        Long archiveVersion = null;
        Integer locationId = null;
        Integer locationVersion = null;

        // Inside a present StorageVersion the three fields are read without has-checks, so an
        // unset inner field becomes its proto default value rather than null.
        if (proto.hasStorageVersion()) {
            archiveVersion = proto.getStorageVersion().getVersion();
            locationId = proto.getStorageVersion().getLocationId();
            locationVersion = proto.getStorageVersion().getLocationVersion();
        }

        PlanStorage planStorage =
                PlanStorage.newBuilder().planUid(planUid).destinationGuid(DestinationGuid.of(destinationGuid))
                        .archiveVersion(archiveVersion).locationId(locationId).locationVersion(locationVersion).build();

        return planStorage;
    }

    public static CoreStructure.PlanStorage toProto(PlanStorage model) {
        CoreStructure.PlanStorage.Builder ps = CoreStructure.PlanStorage.newBuilder();
        ps.setPlanUid(model.getPlanUid().asPrimitive());
        ps.setDestinationGuid(model.getDestinationGuid().asPrimitive());

        // The StorageVersion is attached even when all three model values are null. A later
        // fromProto then finds hasStorageVersion true and reads each unset field as its proto
        // default.
        CoreStructure.StorageVersion.Builder sv = CoreStructure.StorageVersion.newBuilder();

        if (model.getArchiveVersion() != null) {
            sv.setVersion(model.getArchiveVersion());
        }

        if (model.getLocationId() != null) {
            sv.setLocationId(model.getLocationId());
        }

        if (model.getLocationVersion() != null) {
            sv.setLocationVersion(model.getLocationVersion());
        }

        ps.setStorageVersion(sv);
        return ps.build();
    }

    public static PlanPeerNetwork fromProto(PlanAdministrationStructure.PlanPeerNetwork proto) {
        PlanUid planUid = PlanUid.of(proto.getPlanUid());
        // The peer set collapses peers that PlanPeer.equals treats as equal, and that check
        // ignores locations and the transport key.
        Set<PlanPeer> peers = planPeersFromProto(proto.getPeersList());
        List<Long> destinationsList = proto.getDestinationsList();
        // If the repeated field holds the same destination guid more than once, the HashSet keeps
        // it only once.
        Set<DestinationGuid> destinationGuids = new HashSet<DestinationGuid>(destinationsList.size());
        for (Long d : destinationsList) {
            destinationGuids.add(DestinationGuid.of(d));
        }
        return new PlanPeerNetwork(planUid, peers, destinationGuids);
    }

    public static Set<PlanPeer> planPeersFromProto(Collection<PlanAdministrationStructure.PlanPeer> protos) {
        // HashSet.add keeps the element already present. If two protos differ only in locations or
        // transport key, the first one converted is the one kept.
        Set<PlanPeer> peers = new HashSet<PlanPeer>(protos.size());
        for (PlanAdministrationStructure.PlanPeer proto : protos) {
            peers.add(fromProto(proto));
        }
        return peers;
    }

    public static PlanPeer fromProto(PlanAdministrationStructure.PlanPeer proto) {
        ComputerGuid guid = ComputerGuid.of(proto.getGuid());
        // Each optional part of the peer is null when its proto field is absent. The peer type is
        // read without a check, so an unset type gives the proto default.
        Location publicLocation =
                proto.hasPublicLocation() ? PlanNetworkProtoAdapter.fromProto(proto.getPublicLocation()) : null;
        Location privateLocation =
                proto.hasPrivateLocation() ? PlanNetworkProtoAdapter.fromProto(proto.getPrivateLocation()) : null;
        X509PublicKey transportKey =
                proto.hasTransportPublicKey() ? PlanNetworkProtoAdapter.publicKeyFromProto(proto
                        .getTransportPublicKey()) : null;
        ClusterGuid clusterGuid = proto.hasClusterGuid() ? ClusterGuid.of(proto.getClusterGuid()) : null;
        DestinationGuid destinationGuid = proto.hasDestinationGuid() ? DestinationGuid.of(proto.getDestinationGuid()) : null;
        PlanAdministrationStructure.PeerType peerType = proto.getPeerType();

        return new PlanPeer(guid, clusterGuid, destinationGuid, publicLocation, privateLocation, transportKey,
                peerType);
    }

    public static Location fromProto(CoreStructure.Location proto) {

        // A location without an address becomes null whatever its port is. An address without a
        // port takes the proto default port.
        return proto.hasAddress() ? new Location(proto.getAddress(), proto.getPort()) : null;
    }

    private static DataKey dataKeyFromProto(ByteString protoDataKey) {
        byte[] bytes = protoDataKey.toByteArray();
        // An empty ByteString counts as no key. For example, a DataKey written by toProto with a
        // zero-length array comes back here as null.
        if (bytes.length == 0) {
            return null;
        }
        return new DataKey(bytes);
    }

    private static X509PublicKey publicKeyFromProto(ByteString protoDataKey) {
        byte[] bytes = protoDataKey.toByteArray();
        // As with the data key, an empty transport key becomes null instead of an X509PublicKey
        // built from no bytes.
        if (bytes.length == 0) {
            return null;
        }
        return new X509PublicKey(bytes);
    }

    /**
     * Takes a List, unlike the Collection parameters of the other list converters. It returns one
     * membership per proto, in input order, and reads all five fields without has-checks.
     */
    public static List<PlanMembership> fromProto(List<PlanAdministrationStructure.PlanMembership> protos) {
        List<PlanMembership> memberships = new ArrayList<PlanMembership>(protos.size());
        for (PlanAdministrationStructure.PlanMembership proto : protos) {
            PlanMembership.Builder builder =
                    new PlanMembership.Builder().planUid(PlanUid.of(proto.getPlanUid())).exists(proto.getPlanExists())
                            .active(proto.getPlanIsActive()).userIsMember(proto.getUserIsMember())
                            .deviceIsMember(proto.getDeviceIsMember());
            memberships.add(builder.build());
        }
        return memberships;
    }

    /**
     * This is the reverse of fromProto(Plan). Name, data key and source computer guid are set only
     * when non-null, because protobuf builder setters reject null. The creator uid and the hash
     * strategy version are always set.
     */
    @VisibleForTesting
    static PlanAdministrationStructure.Plan toProto(Plan plan) {
        PlanAdministrationStructure.Plan.Builder builder = PlanAdministrationStructure.Plan.newBuilder();
        builder.setPlanUid(plan.getPlanUid().asPrimitive());
        builder.setType(PlanAdministrationStructure.PlanType.valueOf(plan.getType().name()));
        builder.setCreatorUid(plan.getCreatorUid());
        if (plan.getName() != null) {
            builder.setName(plan.getName());
        }
        if (plan.getDataEncryptionKey() != null) {
            // ByteString.copyFrom copies the key bytes, so the proto does not share the DataKey's
            // array.
            builder.setDataKey(ByteString.copyFrom(plan.getDataEncryptionKey().getArray()));
        }
        if (plan.getSourceComputerGuid() != null) {
            builder.setSourceComputerGuid(plan.getSourceComputerGuid());
        }
        builder.setArchiveHashStrategyVersion(plan.getArchiveHashStrategyVersion());
        return builder.build();
    }
}
