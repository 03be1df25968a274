/*
 * Fires a named topic on a component on commit, with an event value. Encode writes the name and
 * the event after the SyncOp header, and decode reads both back.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

/**
 * FireTopicOp fires a topic of a component with an event.
 */
public class FireTopicOp
  extends SyncOp
{
  /** For decode. */
  public FireTopicOp() {}

  public int getId() { return FIRE_TOPIC; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    Slot slot = component.getSlot(name);
    // A name that is unknown, or that names a slot which is not a topic, fails the commit with
    // IllegalStateException instead of firing.
    if (slot == null || !slot.isTopic()) throw new IllegalStateException("No topic " + name + " on " + componentToString());
    component.fire(slot.asTopic(), event);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("n", name);
    // The event attribute is written only when there is an event. An op with a null event carries
    // just the name.
    if (event != null) out.attr("v", event);
    out.end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    name = in.elem().get("n");
    event = in.value("v");
  }

  public String toString()
  {
    return "FireTopic: " + componentToString() + "." + name + " " + event;
  }

  String name;
  BValue event;
}
