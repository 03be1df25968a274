package javax.baja.tag;

import java.util.Collection;
import java.util.Iterator;

import javax.baja.sys.Context;

/**
 * TagDictionary describes a set of tags and relations.
 *
 */
public interface TagDictionary {

  /**
   * Is this dictionary enabled.
   */
  public boolean getEnabled();

  /**
   * Get the current namespace for this dictionary.
   */
  public String getNamespace();

  /**
   * Get a readable name.
   */
  public String getDisplayName(Context cx);

  /**
   * Iterates over all valid tags in the dictionary.
   */
  public Iterator<TagInfo> getTags();

  /**
   * Iterates over all valid tag groups in the dictionary.
   */
  public Iterator<TagGroupInfo> getTagGroups();

  /**
   * Get the TagInfo valid for a given Entity.
   */
  public Collection<TagInfo> getValidTags(Entity entity);

  /**
   * Get the TagGroupInfo valid for a given Entity.
   */
  public Collection<TagGroupInfo> getValidTagGroups(Entity entity);

  /**
   * Iterates over every RelationInfo that can be found in this dictionary.
   */
  public Iterator<RelationInfo> getRelations();

}
