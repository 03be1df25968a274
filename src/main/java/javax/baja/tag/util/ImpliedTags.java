/*
 * Presents the tags implied for one entity by the service's smart tag dictionaries as a read-only
 * Tags view. Single lookups through get are cached per id for the object's lifetime, while
 * iterator, getAll and filter query the service afresh on each call. getInDictionary asks one
 * named dictionary directly. Every modifying method returns false without changing anything, and
 * getValues throws UnsupportedOperationException.
 */
package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.collection.FilteredIterator;
import javax.baja.data.BIDataValue;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.SmartTagDictionary;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.Tags;

/**
 * An Implied Tags implementation that finds tags for an entity using the implied tag
 * capability of the registered smart tag dictionaries.  It is read-only; all
 * modifying operations return false.
 */
public class ImpliedTags
  implements Tags
{
  public ImpliedTags(TagDictionaryService service, Entity entity)
  {
    this.service = service;
    this.entity = entity;
  }

  /**
   * Goes through get, so a found tag is cached; an absent tag gives false, as does any value that
   * is not a Collection.
   */
  public boolean isMulti(Id id)
  {
    Optional<BIDataValue> o = get(id);
    return o.isPresent() && o.get() instanceof Collection;
  }

  public boolean set(Tag tag)
  {
    return false;
  }

  public boolean set(Id name, BIDataValue value)
  {
    return false;
  }

  public boolean setMulti(Id name, Collection<? extends BIDataValue> values)
  {
    return false;
  }

  public boolean addMulti(Id name, Collection<? extends BIDataValue> values)
  {
    return false;
  }

  public boolean addMulti(Tag tag)
  {
     return false;
  }

  public boolean addMulti(Id name, BIDataValue value)
  {
    return false;
  }

  public boolean merge(Collection<Tag> tags)
  {
    return false;
  }

  public boolean remove(Id name, BIDataValue value)
  {
    return false;
  }

  public boolean removeAll(Id name)
  {
    return false;
  }

  public boolean remove(Tag tag)
  {
    return false;
  }

  public Collection<Tag> filter(Predicate<Tag> condition)
  {
    List<Tag> result = new ArrayList<>();

    // Matches are copied into a new list as the iterator is walked, so the result is a snapshot of
    // the service's implied tags at call time.
    Iterator<Tag> filtered = new FilteredIterator<>(condition, iterator());
    while(filtered.hasNext())
      result.add(filtered.next());

    return result;
  }

  public Collection<Tag> getAll()
  {
    List<Tag> result = new ArrayList<>();
    for(Tag tag : this)
      result.add(tag);

    return result;
  }

  public Optional<BIDataValue> get(Id id)
  {
    // The cache is checked first; only tags the service finds are stored, so a missing id is asked
    // of the service again on every call.
    Tag tag = loaded.get(id);
    if( tag != null )
      return Optional.of(tag.getValue());

    Optional<Tag> otag = service.getImpliedTag(id, entity);
    if( otag.isPresent() )
    {
      loaded.put(id, otag.get());
      return Optional.of(otag.get().getValue());
    }
    else
      return Optional.empty();
  }

  public Collection<BIDataValue> getValues(Id name)
  {
    throw new UnsupportedOperationException();
  }

  public Collection<Tag> getInDictionary(String dictionary)
  {
    Optional<SmartTagDictionary> otd = service.getSmartTagDictionary(dictionary);

    // An unknown dictionary name yields an empty list rather than an error.
    if( otd.isPresent() )
      return otd.get().getAllImpliedTags(entity);
    else
      return Collections.emptyList();
  }

  public Iterator<Tag> iterator()
  {
    // Built from a fresh service query each call, bypassing the cache that get fills.
    return service.getImpliedTags(entity).iterator();
  }

  private TagDictionaryService service;
  private Entity entity;

  // Loaded tags maps id to tag, so that get(Id) loads each implied tag only once.
  private Map<Id,Tag> loaded = new HashMap<>();
}
