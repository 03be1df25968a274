/*
 * Presents a local relation as a relation knob: each accessor reads from the wrapped relation,
 * with the relation ord taken from the relation component and the endpoint cast to a component.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelation;

/**
  * LocalRelationKnob is a relation knob backed by a local relation.
  */
public final class LocalRelationKnob
  extends NRelationKnob
{

  public LocalRelationKnob(BRelation relation)
  {
    // Ids come from this class's own counter, separate from the one in LocalKnob, starting at 0.
    super(idCounter++);
    this.relation = relation;
  }

  public final boolean isLocal() { return true; }

  public final boolean isProxy() { return false; }

  public void copyFrom(NRelationKnob knob)
  {
    Thread.dumpStack();
  }

  public BRelation getRelation() { return relation; }

  public String getRelationId() { return relation.getRelationId(); }

  public BOrd getRelationOrd() { return relation.getRelationComponent().getOrdInSpace(); }

  public BComponent getRelationComponent() { return relation.getRelationComponent(); }

  public BOrd getEndpointOrd() { return relation.getEndpointOrd(); }

  /**
   * Throws ClassCastException when the endpoint is not a component.
   */
  public BComponent getEndpointComponent() { return (BComponent)relation.getEndpoint(); }

  public BFacets getRelationTags() { return relation.getRelationTags(); }

  public final BRelation relation;

  private static int idCounter = 0;             // counter to generate ids
}
