/*
 * Identifies one plan event by type, uid and timestamp. It is built either from an IPlanEvent or
 * from the three parts, which is how EventIndexProtoAdapter builds it. All three parts must be
 * non-null. Equality and hashing use all three, so two indexes with the same uid but different
 * timestamps are distinct as set or map keys.
 */
package com.renrilin.plan.planevent;

import com.renrilin.keys.EventUid;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.renrilin.shareplan.planevent.PlanEventType;
import com.google.common.base.Preconditions;

import java.util.Date;

/**
 * Identifies a plan event by its type, uid and timestamp.
 *
 */
public class EventIndex {

  private final PlanEventType eventType;
  private final EventUid eventUid;
  private final Date eventTS;

  public EventIndex(IPlanEvent event) {
    // The event's raw uid is wrapped with EventUid.of, and the event's Date is stored as given.
    this(event.getEventType(), EventUid.of(event.getUid()), event.getEventTS());
  }

  public EventIndex(PlanEventType eventType, EventUid eventUid, Date eventTS) {
    // Guava's checkNotNull throws NullPointerException, so a constructed index holds no null
    // field.
    Preconditions.checkNotNull(eventType);
    Preconditions.checkNotNull(eventUid);
    Preconditions.checkNotNull(eventTS);

    this.eventType = eventType;
    this.eventUid = eventUid;
    this.eventTS = eventTS;
  }

  public PlanEventType getEventType() {
    return eventType;
  }

  public EventUid getEventUid() {
    return eventUid;
  }

  public Date getEventTS() {
    // Returns the stored Date itself, so changing it would change this index's hash and equality.
    return eventTS;
  }

  @Override
  public int hashCode() {
    // Combines the three fields with the usual multiplier of 31, consistent with equals.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((eventType == null) ? 0 : eventType.hashCode());
    result = prime * result + ((eventUid == null) ? 0 : eventUid.hashCode());
    result = prime * result + ((eventTS == null) ? 0 : eventTS.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, so a subclass instance never equals an EventIndex.
    if (getClass() != obj.getClass()) {
      return false;
    }
    EventIndex other = (EventIndex) obj;
    if (eventType == null) {
      if (other.eventType != null) {
        return false;
      }
    } else if (!eventType.equals(other.eventType)) {
      return false;
    }
    if (eventUid == null) {
      if (other.eventUid != null) {
        return false;
      }
    } else if (!eventUid.equals(other.eventUid)) {
      return false;
    }
    if (eventTS == null) {
      if (other.eventTS != null) {
        return false;
      }
    } else if (!eventTS.equals(other.eventTS)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    return "EventIndex [eventType=" + eventType + ", eventUid=" + eventUid + ", eventTS=" + eventTS + "]";
  }

}
