package javax.baja.tag;

import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.data.TypeMismatchException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Type;

/**
 * TagInfo describes a tag definition.
 *
 */
public interface TagInfo {

  /**
   * Provides the optional container of this TagInfo instance, which is typically a TagDictionary.
   * @return the container of this TagInfo if it exists.
   */
  public Optional<TagDictionary> getDictionary();

  /**
   * The user friendly name of this Tag.
   */
  public String getName();

  /**
   * The identifier for this Tag.  This Id is fully qualified with the TagDictionary namespace,
   * if this TagInfo is a member of a TagDictionary.
   */
  public default Id getTagId() {
    // Same rule as for relations: the dictionary namespace qualifies the name, or an empty
    // namespace is used when there is no dictionary.
    Optional<TagDictionary> d = getDictionary();
    if (d.isPresent()) {
      return Id.newId(d.get().getNamespace(), getName());
    }
    return Id.newId("", getName());
  }

  /**
   * Examines a given type to determine if this tag is a typical applicant to be applied to this
   * Type.
   */
  public default boolean isIdealFor(Type type) { return true; }

  /**
   * Examine the provided Entity and identify whether this type of tag fits or not.
   */
  public default boolean isValidFor(Entity entity) { return true; }

  public BIDataValue getDefaultValue();

  /**
   * Construct a new Tag.
   */
  public default Tag getTag(final Entity entity) {
    // The entity is ignored here, and makeTag throws when this tag info has no dictionary.
    return makeTag();
  }

  /**
   * The Type of this Tag's value.
   */
  public default TypeInfo getTagType() {
    // Derived from the default value, so a null default value makes this throw.
    return getDefaultValue().getType().getTypeInfo();
  }

  /**
   * Construct a new Tag.
   */
  public default Tag makeTag() {
    // Only the presence of a dictionary is checked; the tag id and default value are taken from
    // this tag info.
    Optional<TagDictionary> td = getDictionary();
    if (td.isPresent()) {
      return new Tag(getTagId(), getDefaultValue());
    }
    throw new IllegalStateException("TagInfo must be in a dictionary.");
  }

  /**
   * Add this tag to a specified Entity with its default value.
   */
  public default void setTagOn(Taggable target) {
    // Adds or replaces the tag on the target using the default value and the qualified id.
    target.tags().set(getTagId(), getDefaultValue());
  }

  /**
   * Set a value for this tag on a specified Entity.
   */
  public default void setTagOn(Taggable target, BIDataValue value) {
    // The types must be the same Type object exactly; a subtype of the default value's type is
    // rejected.
    if (getDefaultValue().getType()==value.getType()) {
      target.tags().set(getTagId(), value);
    } else {
      throw new TypeMismatchException(getDefaultValue().getType(), value.getType());
    }
  }

}
