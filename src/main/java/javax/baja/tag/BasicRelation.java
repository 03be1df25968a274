/*
 * Holds a relation by value in fixed fields; equality and hashing use the id, direction and
 * endpoint but not the tags, so two relations differing only in tags are equal.
 */
package javax.baja.tag;

import java.util.Objects;

import javax.baja.naming.BOrd;

/**
 * BasicRelation is a relation held by value: id, endpoint, tags and direction.
 */
public class BasicRelation
  implements Relation
{
  public BasicRelation(Id id, Entity endpoint, Tags tags, boolean inbound)
  {
    this.id = id;
    this.endpoint = endpoint;
    this.tags = tags;
    this.inbound = inbound;
  }

  public Id getId() { return id; }

  public boolean isInbound() { return inbound; }

  public boolean isOutbound() { return !inbound; }

  public Entity getEndpoint() { return endpoint; }

  /** The endpoint's ord, or BOrd.NULL. */
  public BOrd getEndpointOrd()
  {
    // A null endpoint, or one with no ord, gives BOrd.NULL, so toString has an ord to print.
    return endpoint == null ? BOrd.NULL : endpoint.getOrdToEntity().orElse(BOrd.NULL);
  }

  public Tags tags() { return tags; }

  public boolean equals(Object o)
  {
    if (!(o instanceof Relation)) return false;
    Relation r = (Relation)o;
    return id.equals(r.getId()) && inbound == r.isInbound() && Objects.equals(endpoint, r.getEndpoint());
  }

  public int hashCode() { return Objects.hash(id, endpoint, inbound); }

  /**
   * Direction prints as "<-" for inbound and "->" for outbound, before the id and the endpoint
   * ord.
   */
  public String toString() { return (inbound ? "<-" : "->") + id + " " + getEndpointOrd(); }

  private final Id id;
  private final Entity endpoint;
  private final Tags tags;
  private final boolean inbound;
}
