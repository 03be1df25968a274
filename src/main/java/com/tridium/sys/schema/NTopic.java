/*
 * Frozen topic slot that reports itself only as a topic. Its name starts null and, like the event
 * class and cached event type, can be filled by copyFrom from another topic slot.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * NTopic is the slot implementation of a frozen topic.
 */
public class NTopic
  extends NSlot
  implements Topic
{

  public NTopic(int flags, BFacets facets)
  {
    super(null, flags, facets, true);
  }

  public final boolean isProperty() { return false; }

  public final boolean isAction() { return false; }

  public final boolean isTopic() { return true; }

  public final Property asProperty() { throw new ClassCastException(); }

  public final Action asAction() { throw new ClassCastException(); }

  public final Topic asTopic() { return this; }

  /**
   * With no event class the result is null; otherwise the class is resolved through Sys once and
   * cached.
   */
  public Type getEventType()
  {
    if (eventClass == null) return null;
    if (eventType == null) eventType = Sys.getType(eventClass);
    return eventType;
  }

  void copyFrom(NSlot slot)
  {
    super.copyFrom(slot);

    // The source must also be an NTopic, or this cast throws ClassCastException.
    NTopic n = (NTopic)slot;

    this.eventClass   = n.eventClass;
    this.eventType    = n.eventType;
  }

  /**
   * For example, name "fired" with no event class gives "fired! null".
   */
  public String toString()
  {
    return name + "! " + getEventType();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  Class<?>  eventClass;
  Type      eventType;
}
