package com.tridium.tag;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;

/**
 * Encapsulation of data that identifies a relation within the context of where it is used by
 * the outside world. This is especially helpful since relations themselves do not have references
 * to the entry that they belong to within the node. This class contains all of the data
 * that is needed to know what type of relation something is based on how it is used.
 * This class uses its current id, identifier on the endpoint,
 * ord of the opposite endpoint (if the endpoint is not mounted), and direction.
 */
public class RelationKey {
  private static final Logger LOGGER = Logger.getLogger("baja");

  private Id id;
  private Entity endpoint;
  private BOrd endpointOrd;
  private int direction;

  /**
   * Fields stay null until set; equals and hashCode need id, and the endpoint or its ord, set
   * first.
   */
  public RelationKey() {
  }

  public RelationKey(Id id, Entity endpoint, BOrd endpointOrd, int direction) {
    this.id = id;
    this.endpoint = endpoint;
    this.endpointOrd = endpointOrd;
    this.direction = direction;
  }

  public void setId(Id id) {
    this.id = id;
  }

  public void setEndpoint(Entity endpoint) {
    this.endpoint = endpoint;
  }

  public void setEndpointOrd(BOrd endpointOrd) {
    this.endpointOrd = endpointOrd;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RelationKey that = (RelationKey) o;
    // Both objects must have a non-null id, or this throws NullPointerException.
    if (direction == that.direction && id.equals(that.id)) {
      if (endpoint == null) {
        // With no endpoint, the ord decides equality and must not be null.
        return endpointOrd.equals(that.endpointOrd);
      } else {
        try {
          // An endpoint comparison that throws is logged and counts as not equal.
          return endpoint.equals(that.endpoint);
        } catch (Exception e) {
          LOGGER.log(Level.WARNING, e, () -> "RelationKey: failed to test endpoint equality");
          return false;
        }
      }
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, the endpoint or else its ord, so equal keys hash alike.
    int result = id.hashCode();
    if (endpoint == null) {
      result = 31 * result + endpointOrd.hashCode();
    } else {
      result = 31 * result + endpoint.hashCode();
    }
    result = 31 * result + direction;
    return result;
  }
}
