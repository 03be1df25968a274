/*
 * Removes relation knobs from a proxy component's slot map on commit: each relation knob whose id
 * equals the encoded id is removed. Only that id travels after the SyncOp header.
 */
package javax.baja.sync;

import com.tridium.sys.engine.NRelationKnob;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.Context;

/**
 * RemoveRelationKnobOp removes a relation knob, by id, from a proxy of a
 * relation's endpoint.
 */
public class RemoveRelationKnobOp
  extends SyncOp
{
  /** For decode. */
  public RemoveRelationKnobOp() {}

  public int getId() { return REMOVE_RELATION_KNOB; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    ComponentSlotMap map = (ComponentSlotMap)component.fw(Fw.SLOT_MAP);
    // Relation knobs are matched by id alone and removed without a slot, unlike in RemoveKnobOp.
    // If no knob has the id, the map is left unchanged.
    for (NRelationKnob knob : map.getRelationKnobs())
      if (knob.id == id) map.removeRelationKnob(knob);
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
    return "RemoveRelationKnob: " + componentToString() + " " + id;
  }

  int id;
}
