/*
 * Converts EventIndex objects to and from PlanEventStructure.EventIndex protobuf messages, one at
 * a time or as lists. The event type crosses by enum constant name, the uid in its primitive form
 * and the timestamp as epoch milliseconds.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.EventUid;
import com.renrilin.protos.shared.planevent.PlanEventStructure;
import com.renrilin.shareplan.planevent.PlanEventType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class EventIndexProtoAdapter {

  // POJO to proto

  public static List<PlanEventStructure.EventIndex> toProto(Collection<EventIndex> pojos) {
    // Keeps the input's iteration order. A null collection throws NullPointerException.
    List<PlanEventStructure.EventIndex> list = new ArrayList<PlanEventStructure.EventIndex>();
    for (EventIndex pojo : pojos) {
      list.add(toProto(pojo));
    }
    return list;
  }

  public static PlanEventStructure.EventIndex toProto(EventIndex pojo) {
    final PlanEventStructure.EventIndex.Builder builder = PlanEventStructure.EventIndex.newBuilder();

    // Types are matched by constant name through valueOf, so a name missing on the other side
    // throws IllegalArgumentException.
    builder.setEventType(PlanEventStructure.PlanEventType.valueOf(pojo.getEventType().name()));
    builder.setEventUid(pojo.getEventUid().asPrimitive());
    // Sends the Date as milliseconds since the epoch.
    builder.setTimestamp(pojo.getEventTS().getTime());
    
    return builder.build();
  }

  // proto to POJO

  public static List<EventIndex> fromProto(Collection<PlanEventStructure.EventIndex> protos) {
    List<EventIndex> list = new ArrayList<EventIndex>();
    for (PlanEventStructure.EventIndex proto : protos) {
      list.add(fromProto(proto));
    }
    return list;
  }

  public static EventIndex fromProto(PlanEventStructure.EventIndex proto) {
    // The same name-based mapping applies in reverse, into PlanEventType.
    final PlanEventType eventType = PlanEventType.valueOf(proto.getEventType().name());
    final EventUid eventUid = EventUid.of(proto.getEventUid());
    final Date eventTS = new Date(proto.getTimestamp());

    return new EventIndex(eventType, eventUid, eventTS);
  }
}
