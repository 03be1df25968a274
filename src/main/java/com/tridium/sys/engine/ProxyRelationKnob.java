/*
 * Represents a relation whose relation object is not held here. It reports itself as a proxy and
 * not local, and returns null for both the relation and the relation component. It keeps only the
 * endpoint component, plus the relation ord, id and tags passed in at construction or copied by
 * copyFrom.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelation;

public final class ProxyRelationKnob extends NRelationKnob {

  public ProxyRelationKnob(int id,
                           String relationId,
                           BFacets relationTags,
                           BComponent endpoint,
                           BOrd relationOrd)
  {
    super(id);
    this.endpoint = endpoint;
    this.relationOrd = relationOrd;
    this.relationId = relationId;
    this.relationTags = relationTags;
  }

  @Override
  public final boolean isLocal() { return false; }

  @Override
  public final boolean isProxy() { return true; }

  @Override
  public String getRelationId()
  {
    return relationId;
  }

  @Override
  public BRelation getRelation()
  {
    return null;
  }

  @Override
  public BOrd getRelationOrd()
  {
    return relationOrd;
  }

  @Override
  public BComponent getRelationComponent()
  {
    return null;
  }

  /**
   * The endpoint ord is read from the endpoint component on every call rather than stored, so it
   * always matches that component's current ord in its space.
   */
  @Override
  public BOrd getEndpointOrd()
  {
    return endpoint.getOrdInSpace();
  }

  @Override
  public BComponent getEndpointComponent()
  {
    return endpoint;
  }

  @Override
  public BFacets getRelationTags()
  {
    return relationTags;
  }

  /**
   * Copies the ord, id and tags from another proxy knob but keeps this knob's own endpoint. If the
   * argument is not a proxy knob, the cast fails, the exception is printed, and this knob is left
   * unchanged.
   */
  @Override
  public void copyFrom(NRelationKnob x)
  {
    try
    {
      ProxyRelationKnob r = (ProxyRelationKnob)x;

      this.relationOrd = r.relationOrd;
      this.relationId = r.getRelationId();
      this.relationTags = r.getRelationTags();
    }
      catch(Exception e) { e.printStackTrace(); }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  BComponent endpoint;
  BOrd relationOrd;

  String relationId;
  BFacets relationTags;
}
