/*
 * Removes knobs from a proxy component's slot map on commit: each knob whose id equals the encoded
 * id is removed. Only that id travels after the SyncOp header.
 */
package javax.baja.sync;

import com.tridium.sys.engine.NKnob;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.Context;

/**
 * RemoveKnobOp removes a knob, by id, from a proxy of a link's source component.
 */
public class RemoveKnobOp
  extends SyncOp
{
  /** For decode. */
  public RemoveKnobOp() {}

  public int getId() { return REMOVE_KNOB; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    ComponentSlotMap map = (ComponentSlotMap)component.fw(Fw.SLOT_MAP);
    // Each matching knob is removed from the slot it reports through getSourceSlot. If no knob has
    // the id, the map is left unchanged.
    for (NKnob knob : map.getKnobs())
      if (knob.id == id) map.removeKnob(knob.getSourceSlot(), knob);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("i", id).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    // A missing id attribute decodes as -1.
    id = in.elem().geti("i", -1);
  }

  public String toString()
  {
    return "RemoveKnob: " + componentToString() + " " + id;
  }

  int id;
}
