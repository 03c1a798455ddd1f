/*
 * Turns model objects into protobuf request messages for peer queries. Each public build method
 * creates a fresh builder, copies in plan uids, destination guids or storage versions in their
 * asPrimitive form, and returns the built message. PlanNetworkMessenger calls these methods and
 * hands each result to its sender. The class keeps no state of its own.
 */
package com.renrilin.service.plan;

import com.renrilin.keys.DestinationGuid;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.protos.shared.authority.StorageMessages;
import com.renrilin.protos.shared.common.CoreStructure;

import java.util.Set;

public class PlanNetworkMessageFactory {

  /**
   * The request type alone says what is wanted, so no fields are set and the built message is
   * always empty.
   */
  public PlanAdministrationMessages.DestinationsGetRequest buildDestinationsGetRequest() {
    PlanAdministrationMessages.DestinationsGetRequest.Builder builder = PlanAdministrationMessages.DestinationsGetRequest.newBuilder();

    return builder.build();
  }

  /**
   * Like the destinations request, this sets no fields and returns an empty message.
   */
  public PlanAdministrationMessages.PlansGetRequest buildPlansGetRequest() {
    PlanAdministrationMessages.PlansGetRequest.Builder builder = PlanAdministrationMessages.PlansGetRequest.newBuilder();

    return builder.build();
  }

  public StorageMessages.StorageGetRequest buildStorageGetRequest(Set<PlanNetworkMessenger.PlanDestinations> planDestinations) {
    StorageMessages.StorageGetRequest.Builder builder = StorageMessages.StorageGetRequest.newBuilder();

    // A null set leaves the storage destination list empty. requestPlanStorage(guid) relies on
    // this to send a request that lists no destinations.
    if (planDestinations != null) {
      for (PlanNetworkMessenger.PlanDestinations planDests : planDestinations) {
        builder.addStorageDestinations(toProtoStorageDestinations(planDests));
      }
    }
    return builder.build();
  }

  /**
   * Each PlanDestinations becomes one repeated entry, in the set's iteration order. A null or
   * empty set gives an empty request.
   */
  public PlanAdministrationMessages.PlanNetworksRequest buildPlanNetworksRequest(Set<PlanNetworkMessenger.PlanDestinations> planDestinations) {
    PlanAdministrationMessages.PlanNetworksRequest.Builder builder = PlanAdministrationMessages.PlanNetworksRequest.newBuilder();

    if (planDestinations != null) {
      for (PlanNetworkMessenger.PlanDestinations planDests : planDestinations) {
        builder.addPlanDestinations(toProtoPlanDestinations(planDests));
      }
    }
    return builder.build();
  }

  public StorageMessages.StorageVersionUpdateRequest buildStorageVersionUpdateRequest(Set<PlanStorage> storageArchives) {
    StorageMessages.StorageVersionUpdateRequest.Builder builder = StorageMessages.StorageVersionUpdateRequest.newBuilder();
    // There is no null check here, unlike the get requests, so storageArchives must be non-null or
    // the loop throws NullPointerException. An empty set gives an empty request.
    for (PlanStorage storage : storageArchives) {
      builder.addPlanStorage(toProto(storage));
    }
    return builder.build();
  }

  public StorageMessages.StorageValidationRequest buildStorageValidationRequest(Set<PlanStorage> storageArchives) {
    StorageMessages.StorageValidationRequest.Builder builder = StorageMessages.StorageValidationRequest.newBuilder();
    // The encoding is the same as the version update request; only the message type differs.
    for (PlanStorage storage : storageArchives) {
      builder.addPlanStorage(toProto(storage));
    }
    return builder.build();
  }

  public PlanAdministrationMessages.PlanMembershipRequest buildPlanMembershipRequest(Set<Plan> plans) {
    PlanAdministrationMessages.PlanMembershipRequest.Builder builder = PlanAdministrationMessages.PlanMembershipRequest.newBuilder();

    // Only each plan's uid is sent. plans must be non-null, and PlanNetworkMessenger skips this
    // call when the set is null or empty.
    for (Plan plan : plans) {
      builder.addPlanUid(plan.getPlanUid().asPrimitive());
    }

    return builder.build();
  }

  /**
   * Builds the nested StorageVersion from the archive version and location fields first, then
   * wraps it with the plan uid and destination guid, all taken from the same PlanStorage.
   */
  private CoreStructure.PlanStorage toProto(PlanStorage storageArchive) {
    CoreStructure.StorageVersion version = CoreStructure.StorageVersion.newBuilder().setVersion(storageArchive.getArchiveVersion())
        .setLocationId(storageArchive.getLocationId())
        .setLocationVersion(storageArchive.getLocationVersion()).build();
    return CoreStructure.PlanStorage.newBuilder().setPlanUid(storageArchive.getPlanUid().asPrimitive())
        .setDestinationGuid(storageArchive.getDestinationGuid().asPrimitive()).setStorageVersion(version).build();
  }

  /**
   * planUid and destinations must both be non-null. Each destination guid is appended to the
   * repeated field in its primitive form.
   */
  private CoreStructure.PlanStorageDestinations toProtoStorageDestinations(PlanNetworkMessenger.PlanDestinations planDestinations) {
    CoreStructure.PlanStorageDestinations.Builder builder = CoreStructure.PlanStorageDestinations.newBuilder();
    builder.setPlanUid(planDestinations.planUid.asPrimitive());
    for (DestinationGuid destGuid : planDestinations.destinations) {
      builder.addDestinationGuids(destGuid.asPrimitive());
    }
    return builder.build();
  }

  /**
   * Holds the same content as toProtoStorageDestinations but builds the plan administration
   * message type used by buildPlanNetworksRequest.
   */
  private PlanAdministrationStructure.PlanDestinations toProtoPlanDestinations(PlanNetworkMessenger.PlanDestinations planDestinations) {
    PlanAdministrationStructure.PlanDestinations.Builder builder = PlanAdministrationStructure.PlanDestinations.newBuilder();
    builder.setPlanUid(planDestinations.planUid.asPrimitive());
    for (DestinationGuid destGuid : planDestinations.destinations) {
      builder.addDestinationGuids(destGuid.asPrimitive());
    }
    return builder.build();
  }
}
