/*
 * Pairs a tag id with its data value; both are required and fixed, and equality, hashing and the
 * "id=value" text form all use both.
 */
package javax.baja.tag;

import javax.baja.data.BIDataValue;

/**
 * Tag is an id with a value.
 */
public final class Tag
{
  public Tag(Id id, BIDataValue value)
  {
    // Rejecting nulls here lets equals, hashCode and toString use both fields without null checks.
    if (id == null || value == null) throw new IllegalArgumentException("Tag needs an id and a value");
    this.id = id;
    this.value = value;
  }

  /** The id. */
  public Id getId() { return id; }

  /** The value. */
  public BIDataValue getValue() { return value; }

  public boolean equals(Object o)
  {
    return o instanceof Tag && ((Tag)o).id.equals(id) && ((Tag)o).value.equals(value);
  }

  public int hashCode() { return id.hashCode() * 31 + value.hashCode(); }

  public String toString() { return id + "=" + value; }

  private final Id id;
  private final BIDataValue value;
}
