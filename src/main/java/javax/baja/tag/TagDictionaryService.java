package javax.baja.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Service interface which is able to provide instances of tag dictionaries based on namespace.
 *
 */
public interface TagDictionaryService {

  /**
   * Get the default namespace for tag dictionary lookups.
   */
  public String getDefaultNamespace();

  /**
   * Configure a default namespace for lookups for this service.
   */
  public void setDefaultNamespace(String namespace);

  /**
   * Find a dictionary from a known namespace for lookups.
   * @param namespace Lookups from this namespace.
   * @return The dictionary associated with this namespace if found.
   */
  public Optional<TagDictionary> getTagDictionary(String namespace);

  /**
   * Find dictionaries.
   * @return All known dictionaries including those which may not be in use.
   */
  public Collection<TagDictionary> getTagDictionaries();

  /**
   * Find a dictionary from a known namespace for lookups.
   * @param namespace Lookups from this namespace.
   * @return The SmartTagDictionary associated with this namespace if found.
   */
  public Optional<SmartTagDictionary> getSmartTagDictionary(String namespace);

  /**
   * Find dictionaries.
   * @return All known dictionaries including those which may not be in use.
   */
  public Collection<SmartTagDictionary> getSmartTagDictionaries();
  
  /**
   * Get an implied tag from the first enabled smart tag dictionary that implies it.
   * @param id The tagId to check.
   * @param entity The entity being checked.
   * @return The implied tag if found.
   */
  public default Optional<Tag> getImpliedTag(Id id, Entity entity) {
    // Dictionaries are checked in the order the collection returns them, and the first enabled one
    // that implies the id wins; later ones are not consulted.
    for (SmartTagDictionary smartDictionary : getSmartTagDictionaries()) {
      if (smartDictionary.getEnabled()) {
        Optional<TagInfo> tagInfo = smartDictionary.getImpliedTagInfo(id, entity);
        if (tagInfo.isPresent()) {
          // A tag info that yields a null tag gives an empty result and stops the search, rather
          // than trying the next dictionary.
          return Optional.ofNullable(tagInfo.get().getTag(entity));
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Get all implied tags from the enabled smart tag dictionaries.
   * @param entity The entity to be checked.
   * @return A collection of implied tags.
   */
  public default Collection<Tag> getImpliedTags(Entity entity) {
    // Tags from every enabled dictionary are gathered into one list, so the same tag may appear
    // more than once if several dictionaries imply it.
    List<Tag> result = new ArrayList<>();
    for (SmartTagDictionary smartDictionary : getSmartTagDictionaries()) {
      if (smartDictionary.getEnabled()) {
        smartDictionary.addAllImpliedTags(entity, result);
      }
    }
    return result;
  }

  /**
   * Get an implied relation of the given type.
   * @param id The relation ID to be looked for.
   * @param entity The entity from which the relation must be found.
   * @return An Optional with the implied relation if it exists.
   */
  public Optional<Relation> getImpliedRelation(Id id, Entity entity);

  /**
   * Add all implied relations for the entity to a collection.
   * @param entity The entity to look for implied relations in.
   * @param relations The collection to be used to store any located implied relations.
   */
  public void addAllImpliedRelations(Entity entity, Collection<Relation> relations);

  /**
   * Add all implied relations for the entity to a collection, and return the collection.
   * @param source The entity to look for implied relations within.
   */
  public default Collection<Relation> getAllImpliedRelations(Entity source) {
    // A fresh list each call, so callers may change the result freely.
    ArrayList<Relation> relations = new ArrayList<>();
    addAllImpliedRelations(source, relations);
    return relations;
  }

  /**
   * Add all implied relations of a given type for a given entity.
   * @param id The id of the type of relation to be looked for.
   * @param entity The entity from which the implied relation must be found.
   * @param relations The collection to which the implied relations are added.
   */
  public void addImpliedRelations(Id id, Entity entity, Collection<Relation> relations);

  /**
   * Gets all implied relations of the given type for an entity.
   * @param id The id of the type of relation to be looked for.
   * @param entity The entity to be checked.
   */
  public default Collection<Relation> getImpliedRelations(Id id, Entity entity) {
    // A fresh list each call, filled only with relations of the given id.
    ArrayList<Relation> relations = new ArrayList<>();
    addImpliedRelations(id, entity, relations);
    return relations;
  }

  /**
   * Current tag set of an entity has changed.
   * @param entity Entity for which tag has been added.
   * @param tagId Tag id that has added.
   */
  public void tagAdded(Entity entity, Id tagId);

  /**
   * Current tag set of an entity has changed.
   * @param entity Entity for which tag is removed.
   * @param tagId Tag id that is removed.
   */
  public void tagRemoved(Entity entity, Id tagId);

  /**
   * Returns the data policy for a tag across all configured tag dictionaries.
   * @param tagId the tag to check for policy information
   * @return the data policy or Optional.empty() if no policy is defined.
   */
  public Optional<DataPolicy> getDataPolicyForTag(Id tagId);

}
