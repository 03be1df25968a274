package javax.baja.tag;

import java.util.Collection;
import java.util.Optional;

/**
 * RelationInfo describes a Relation definition.
 *
 */
public interface RelationInfo {

  /**
   * Provides the optional container of this RelationInfo instance, which is typically a TagDictionary.
   * @return the container of this RelationInfo if it exists.
   */
  public Optional<TagDictionary> getDictionary();

  /**
   * The user friendly name of this Relation.
   */
  public String getName();

  /**
   * The identifier for this Relation.  This Id is fully qualified with the TagDictionary
   * namespace, if this RelationInfo is a member of a TagDictionary.
   */
  public default Id getRelationId() {
    // With a dictionary the id carries its namespace; without one it uses an empty namespace, e.g.
    // name "hasPart" gives Id.newId("", "hasPart").
    Optional<TagDictionary> d = getDictionary();
    if (d.isPresent()) {
      return Id.newId(d.get().getNamespace(), getName());
    }
    // No dictionary present, so the id is built with an empty namespace.
    return Id.newId("", getName());
  }

  /**
   * Examine the provided Entity and get the relation this RelationInfo describes for it.
   * @param source The Entity serving as the source for the relation.
   * @return The relation if one applies.  Default implementation returns Optional.empty().
   */
  public default Optional<Relation> getRelation(Entity source) { return Optional.empty(); };

  /**
   * Examine the provided Entity and add relations.  Default implementation adds nothing.
   * @param source The Entity serving as the source for the relation.
   * @param relations The Collection of Relation to add to.
   */
  public default void addRelations(Entity source, Collection<Relation> relations) {};

}
