package javax.baja.tag.util;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.tag.TagDictionaryService;

/**
 * ImpliedRelations are the relations the tag dictionaries imply on an
 * entity. They are read only: the changing methods do nothing.
 */
public class ImpliedRelations
  implements Relations
{
  public ImpliedRelations(TagDictionaryService service, Entity entity)
  {
    this.service = service;
    this.entity = entity;
  }

  /** True if the relation goes in a direction (Relations.INBOUND, OUTBOUND or ANY) given. */
  public static boolean isMatchingDirection(Relation relation, int direction)
  {
    return (direction & (relation.isInbound() ? INBOUND : OUTBOUND)) != 0;
  }

  public Optional<Relation> get(Id id)
  {
    return service.getImpliedRelation(id, entity);
  }

  public Collection<Relation> filter(Predicate<Relation> condition, int direction)
  {
    return service.getAllImpliedRelations(entity).stream().filter(r -> condition.test(r) && isMatchingDirection(r, direction)).collect(Collectors.toList());
  }

  public Collection<Relation> set(Id id, Collection<? extends Entity> endpoints) { return null; }

  public Collection<Relation> set(Id id, Collection<? extends Entity> endpoints, boolean isInbound) { return null; }

  public Relation add(Id id, Entity endpoint, boolean isInbound) { return null; }

  public Relation add(Relation relation) { return null; }

  public boolean remove(Id id, Entity endpoint) { return false; }

  public boolean remove(Relation relation) { return false; }

  private final TagDictionaryService service;
  private final Entity entity;
}
