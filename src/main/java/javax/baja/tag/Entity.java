package javax.baja.tag;

import java.util.Optional;

import javax.baja.naming.BOrd;

/**
 * Entity is a point in a graph-like structure which encapsulates and provides access to some 
 * number of Tags and related Entities (Relations).
 *
 */
public interface Entity extends Taggable {
  /**
   * The relations linked to this entity.
   */
  public Relations relations();
  /**
   * Empty when the entity has no ord by which it can be reached.
   */
  public Optional<BOrd> getOrdToEntity();
}
