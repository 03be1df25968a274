package javax.baja.sys;

import com.tridium.sys.engine.LocalRelationKnob;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.Fw;
import com.tridium.sys.tag.RelationTags;

import javax.baja.naming.BOrd;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Tags;

/**
 * BRelation relates the component holding it (the relation component)
 * to an endpoint component, named by sourceOrd.  While active, the
 * endpoint holds a relation knob pointing back at it.
 */
public class BRelation
  extends BStruct
  implements Relation
{

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////

  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);

  public BOrd getSourceOrd() { return (BOrd)get(sourceOrd); }
  public void setSourceOrd(BOrd v) { set(sourceOrd, v, null); }

  public static final Property relationId = newProperty(0, "", null);

  public String getRelationId() { return getString(relationId); }
  public void setRelationId(String v) { setString(relationId, v, null); }

  public static final Property relationTags = newProperty(0, BFacets.NULL, null);

  public BFacets getRelationTags() { return (BFacets)get(relationTags); }
  public void setRelationTags(BFacets v) { set(relationTags, v, null); }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BRelation()
  {
  }

  public BRelation(Id id, BComponent endpoint)
  {
    // The direction is the OUTBOUND constant.
    this(id, endpoint, OUTBOUND);
  }

  /**
   * Relate to the endpoint under the id; the endpoint is kept directly
   * and, when it has a handle, by its handle ord.
   */
  public BRelation(Id id, BComponent endpoint, boolean isInbound)
  {
    // Stored as the qualified name. getId rebuilds the Id from it.
    setRelationId(id.getQName());
    this.endpoint = endpoint;
    this.inbound = isInbound;
    // sourceOrd stays BOrd.NULL when there is no endpoint or the endpoint has no handle.
    BOrd h = endpoint == null ? null : endpoint.getHandleOrd();
    if (h != null) setSourceOrd(h);
  }

////////////////////////////////////////////////////////////////
// Relation
////////////////////////////////////////////////////////////////

  public Id getId() { return Id.newId(getRelationId()); }

  public boolean isInbound() { return inbound; }

  public boolean isOutbound() { return !inbound; }

  /**
   * Is the endpoint held directly rather than only by ord.
   */
  public boolean isDirect() { return endpoint != null; }

  /**
   * Get the endpoint: the one held directly, else sourceOrd resolved
   * from the relation component; null if it does not resolve.
   */
  public Entity getEndpoint()
  {
    // A directly held endpoint wins over sourceOrd.
    if (endpoint != null) return endpoint;
    BOrd ord = getSourceOrd();
    BComponent base = getRelationComponent();
    // Without an ord, or without a parent component to resolve it against, there is no endpoint.
    if (ord.isNull() || base == null) return null;
    try
    {
      // The ord resolves relative to the relation component. A failure or a non-entity result
      // gives null.
      BObject obj = ord.get(base);
      return obj instanceof Entity ? (Entity)obj : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public BOrd getEndpointOrd()
  {
    BOrd ord = getSourceOrd();
    // When sourceOrd is unset, the direct endpoint's handle ord stands in.
    if (ord.isNull() && endpoint != null && endpoint.getHandleOrd() != null) return endpoint.getHandleOrd();
    return ord;
  }

  /**
   * Get the component holding this relation.
   */
  public BComponent getRelationComponent() { return getParentComponent(); }

  public Tags tags() { return new RelationTags(this); }

  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    // A BLink never equals a plain BRelation, even with the same id and ord.
    if (!(obj instanceof BRelation) || obj instanceof BLink != this instanceof BLink) return false;
    BRelation r = (BRelation)obj;
    // hashCode uses only the id, which equal relations share.
    return getRelationId().equals(r.getRelationId()) && getEndpointOrd().equals(r.getEndpointOrd());
  }

  public int hashCode() { return getRelationId().hashCode(); }

////////////////////////////////////////////////////////////////
// Activation
////////////////////////////////////////////////////////////////

  /**
   * Put a relation knob on the endpoint component.
   */
  public void activateRelation()
  {
    // Already active, so the knob is not added twice.
    if (knob != null) return;
    Entity e = getEndpoint();
    // An endpoint that does not resolve to a component leaves the relation inactive.
    if (!(e instanceof BComponent)) return;
    // The holder is kept so deactivation removes the knob from this same component, even if
    // sourceOrd later resolves elsewhere.
    knobHolder = (BComponent)e;
    knob = new LocalRelationKnob(this);
    ((ComponentSlotMap)knobHolder.fw(Fw.SLOT_MAP)).addRelationKnob(knob);
  }

  /**
   * Take the relation knob off the endpoint component.
   */
  public void deactivateRelation()
  {
    // Does nothing when the relation is not active.
    if (knob == null) return;
    ((ComponentSlotMap)knobHolder.fw(Fw.SLOT_MAP)).removeRelationKnob(knob);
    knob = null;
    knobHolder = null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelation.class);

  private BComponent endpoint;
  private boolean inbound;
  private LocalRelationKnob knob;
  private BComponent knobHolder;
}
