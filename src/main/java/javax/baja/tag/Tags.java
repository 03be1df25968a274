package javax.baja.tag;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.baja.data.BIDataValue;

/**
 * Tags are the tags of an entity. An id holds one value, or several for
 * a multi-value tag.
 */
public interface Tags
  extends Iterable<Tag>
{
  /** True if the id holds several values. */
  public boolean isMulti(Id id);

  /** The single value of the id, if any. */
  public Optional<BIDataValue> get(Id id);

  /** Add or replace the tag; true if anything changed. */
  public boolean set(Tag tag);

  /** Make the id hold exactly the values; true if anything changed. */
  public boolean setMulti(Id id, Collection<? extends BIDataValue> values);

  /** Add the values to the id; true if anything changed. */
  public boolean addMulti(Id id, Collection<? extends BIDataValue> values);

  /** Remove the value from the id; true if anything changed. */
  public boolean remove(Id id, BIDataValue value);

  /** The tags passing the condition, one per value. */
  public Collection<Tag> filter(Predicate<Tag> condition);

  /** Add or replace the tag of the id and value. */
  public default boolean set(Id id, BIDataValue value) { return set(new Tag(id, value)); }

  /** Remove every value of the id; true if anything changed. */
  public default boolean removeAll(Id id)
  {
    boolean changed = false;
    // getValues gives a separate list, so removals do not change what is looped over; |= calls
    // remove for every value even after one reports a change.
    for (BIDataValue v : getValues(id)) changed |= remove(id, v);
    return changed;
  }

  /** Remove the tag. */
  public default boolean remove(Tag tag) { return remove(tag.getId(), tag.getValue()); }

  /** All tags. */
  public default Collection<Tag> getAll() { return filter(t -> true); }

  /** The values of the id. */
  public default Collection<BIDataValue> getValues(Id id)
  {
    // Built by scanning every tag, so the cost grows with the whole tag set; a multi-value id
    // gives one entry per value.
    List<BIDataValue> values = filter(t -> t.getId().equals(id)).stream().map(Tag::getValue).collect(Collectors.toList());
    return values;
  }

  public default Iterator<Tag> iterator() { return getAll().iterator(); }
}
