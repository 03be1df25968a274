/*
 * Carries one relation knob to a proxy component. Commit builds a ProxyRelationKnob from the knob
 * id, the relation id, the tags and the relation ord, then adds it to the component's slot map.
 * Encode writes those four after the SyncOp header, with tags and ord as strings. Decode reads
 * them back under the same keys.
 */
package javax.baja.sync;

import com.tridium.sys.engine.ProxyRelationKnob;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;

import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

/**
 * AddRelationKnobOp tells a proxy of a relation's endpoint about the
 * relation: committing it gives the proxy a relation knob.
 */
public class AddRelationKnobOp
  extends SyncOp
{
  /** For decode. */
  public AddRelationKnobOp() {}

  public int getId() { return ADD_RELATION_KNOB; }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx)
    throws Exception
  {
    ComponentSlotMap map = (ComponentSlotMap)component.fw(Fw.SLOT_MAP);
    // Unlike a link knob in AddKnobOp, a relation knob is added to the map without a slot.
    map.addRelationKnob(new ProxyRelationKnob(id, relationId, tags, component, relationOrd));
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("i", id).attr("r", relationId).attr("x", tags.encodeToString())
       .attr("o", relationOrd.encodeToString()).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, space, in);
    // A missing id decodes as -1. A missing tags attribute is passed to the facets decoder as an
    // empty string.
    id = in.elem().geti("i", -1);
    relationId = in.elem().get("r");
    tags = (BFacets)BFacets.NULL.decodeFromString(in.elem().get("x", ""));
    relationOrd = BOrd.make(in.elem().get("o"));
  }

  public String toString()
  {
    return "AddRelationKnob: " + componentToString() + " " + relationId + " " + relationOrd;
  }

  int id;
  String relationId;
  BFacets tags;
  BOrd relationOrd;
}
