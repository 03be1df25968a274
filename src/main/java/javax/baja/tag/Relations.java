package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Relations are the relations of an entity to other entities, each
 * inbound or outbound.
 */
public interface Relations
{
  /** Directions for filter: bits of inbound and outbound. */
  public static final int INBOUND = 1;
  /**
   * Directions are bit flags, so they can be combined with |.
   */
  public static final int OUTBOUND = 2;
  /**
   * ANY is 3, both bits, so a direction test for either bit passes, e.g. 3 & INBOUND is non-zero.
   */
  public static final int ANY = INBOUND | OUTBOUND;

  /** A relation of the id, if any. */
  public Optional<Relation> get(Id id);

  /** Make the outbound relations of the id go to exactly the endpoints. */
  public Collection<Relation> set(Id id, Collection<? extends Entity> endpoints);

  /** Make the relations of the id, in the direction, go to exactly the endpoints. */
  public Collection<Relation> set(Id id, Collection<? extends Entity> endpoints, boolean isInbound);

  /** Add a relation of the id to the endpoint. */
  public Relation add(Id id, Entity endpoint, boolean isInbound);

  /** Add the relation. */
  public Relation add(Relation relation);

  /** Remove the relation of the id to the endpoint. */
  public boolean remove(Id id, Entity endpoint);

  /** Remove the relation. */
  public boolean remove(Relation relation);

  /** The relations in the direction (INBOUND, OUTBOUND or ANY) passing the condition. */
  public Collection<Relation> filter(Predicate<Relation> condition, int direction);
}
