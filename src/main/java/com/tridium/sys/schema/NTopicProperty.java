/*
 * Property slot holding a BTopic value that also answers as a topic, taking event type and facets
 * from that value when it supplies them.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BFacets;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * TopicProperty represents a topic that is defined as fixed property
 */
public class NTopicProperty extends NProperty implements Topic
{

  public NTopicProperty(String name, int flags, BTopic defaultValue, BFacets facets)
  {
    super(name, flags, defaultValue, facets);
  }

  public final boolean isTopic() { return true; }

  public final Topic asTopic() { return this; }

  public Type getEventType()
  {
    // The topic value's own event type wins, and BValue.TYPE stands in when it has none.
    Type eventType = ((BTopic)value).getEventType();
    if (eventType == null) eventType = BValue.TYPE;
    return eventType;
  }

  public BFacets getFacets()
  {
    BFacets facets = ((BTopic)value).getFacets();
    // Topic facets are used only when present and non-null; otherwise the slot's facets apply.
    if (facets != null && !facets.isNull()) return facets;
    return super.getFacets();
  }

  public String toString()
  {
    return name + "! " + getEventType();
  }

}
