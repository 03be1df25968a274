package javax.baja.sys;

import javax.baja.naming.BOrd;

/**
 * A RelationKnob describes one relation between a source
 * component and a target endpoint.
 *
 */
public interface RelationKnob
{
  /**
   * Return the relation.
   */
  public BRelation getRelation();

  /**
   * Get the relationId as a displayName string.
   */
  public String getRelationId();

  /**
   * Get the navOrd from the source component owning
   * the relation.
   */
  public BOrd getRelationOrd();

  /**
   * Get the facets tagging the relation for this knob.
   */
  public BFacets getRelationTags();

  /**
   * Get the source component owning the relation.
   */
  public BComponent getRelationComponent();

  /**
   * Get the navOrd for the target endpoint.
   */
  public BOrd getEndpointOrd();

  /**
   * Get the target endpoint component.
   */
  public BComponent getEndpointComponent();

}
