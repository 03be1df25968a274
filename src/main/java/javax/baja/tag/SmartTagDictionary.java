package javax.baja.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * SmartTagDictionary is a dictionary that implies tags on entities from
 * what they are.
 */
public interface SmartTagDictionary
  extends TagDictionary
{
  /** The tag info of the id if the dictionary implies it on the entity. */
  public Optional<TagInfo> getImpliedTagInfo(Id id, Entity entity);

  /** Add the tags the dictionary implies on the entity. */
  public void addAllImpliedTags(Entity entity, Collection<Tag> tags);

  /** The tags the dictionary implies on the entity. */
  public default Collection<Tag> getAllImpliedTags(Entity entity)
  {
    // A fresh list on each call, so callers may change it freely.
    List<Tag> tags = new ArrayList<>();
    // Filled in whatever order addAllImpliedTags adds.
    addAllImpliedTags(entity, tags);
    return tags;
  }
}
