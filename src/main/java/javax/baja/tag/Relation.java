package javax.baja.tag;

import javax.baja.naming.BOrd;

/**
 * Relation represents a connection between Entities.
 *
 */
public interface Relation extends Taggable {

  /**
   * The direction of a relation. An inbound relation goes from the other end of this relation
   * to this entity.
   */
  public static final boolean INBOUND = true;
  
  /**
   * The direction of a relation. The outbound relation goes from this entity to the end of this
   * relation.
   */
  public static final boolean OUTBOUND = false;

  /**
   * The identifier for this Relation.
   */
  public Id getId();
  
  /**
   * Is this relation an inbound connection, from the endpoint Entity to this Entity?
   */
  public boolean isInbound();

  /**
   * Is this relation an outbound connection, from this Entity to the endpoint Entity?
   */
  public boolean isOutbound();

  /**
   * The Entity at the opposite end of this relation.
   */
  public Entity getEndpoint();

  /**
   * The Ord of the BComponent at the opposite end of this relation.
   */
  public BOrd getEndpointOrd();

  /**
   * The Tags for this Relation.
   */
  @Override
  public Tags tags();
  
  /**
   * Declared again so implementations define equality for relations, not rely on object identity.
   */
  @Override
  public boolean equals(Object obj);

  /**
   * Must agree with equals so relations work as keys in hash collections.
   */
  @Override
  public int hashCode();

}
