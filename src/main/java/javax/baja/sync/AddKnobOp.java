/*
 * Carries one link's knob to a proxy component. Commit builds a ProxyKnob from the knob id, the
 * source slot, the target ord and the target slot name, then adds it to the component's slot map
 * under the source slot. Encode and decode each run the SyncOp version first and then handle these
 * four values as attributes.
 */
package javax.baja.sync;

import com.tridium.sys.engine.ProxyKnob;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

/**
 * AddKnobOp tells a proxy of a link's source component about the link:
 * committing it gives the proxy a knob to the link's target.
 */
public class AddKnobOp
  extends SyncOp
{
  /** For decode. */
  public AddKnobOp() {}

  public int getId() { return ADD_KNOB; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    ComponentSlotMap map = (ComponentSlotMap)component.fw(Fw.SLOT_MAP);
    Slot slot = component.getSlot(sourceSlot);
    // The knob is registered under the component's own Slot object for sourceSlot, which the line
    // above looks up by name.
    map.addKnob(slot, new ProxyKnob(id, component, slot, targetOrd, targetSlot));
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    // These attribute keys must match the ones decode reads. The ord is written as its string form
    // so that decode can rebuild it with BOrd.make.
    out.attr("i", id).attr("s", sourceSlot).attr("o", targetOrd.encodeToString()).attr("t", targetSlot).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    // A missing id attribute decodes as -1.
    id = in.elem().geti("i", -1);
    sourceSlot = in.elem().get("s");
    targetOrd = BOrd.make(in.elem().get("o"));
    targetSlot = in.elem().get("t");
  }

  public String toString()
  {
    return "AddKnob: " + componentToString() + "." + sourceSlot + " -> " + targetOrd + "." + targetSlot;
  }

  int id;
  String sourceSlot;
  BOrd targetOrd;
  String targetSlot;
}
