package javax.baja.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Support maps the ordinals of a bit string to tags; display tags come
 * from the lexicon of the owner's module, keyed by tag.
 */
public final class Support
{
  /** Support for the instances of the owner's type. */
  public Support(BObject owner)
  {
    this.owner = owner;
  }

  /** Map the ordinal to the tag. */
  public void add(int ordinal, String tag)
  {
    // If an ordinal or tag is added again, the newer mapping replaces the older one in that map.
    byOrdinal.put(ordinal, tag);
    byTag.put(tag, ordinal);
    // Clears the sorted cache so the next getOrdinals rebuilds it with this ordinal.
    ordinals = null;
  }

  /** The ordinals, sorted. */
  public synchronized int[] getOrdinals()
  {
    if (ordinals == null)
    {
      // Built from the keys and then sorted, so the result does not depend on the order of add
      // calls.
      ordinals = byOrdinal.keySet().stream().mapToInt(Integer::intValue).toArray();
      Arrays.sort(ordinals);
    }
    // Returns a copy so callers cannot change the cached array.
    return ordinals.clone();
  }

  /** True if the ordinal has a tag. */
  public boolean isOrdinal(int ordinal) { return byOrdinal.containsKey(ordinal); }

  /** True if the tag is known. */
  public boolean isTag(String tag) { return byTag.containsKey(tag); }

  /** The tag of the ordinal. */
  public String getTag(int ordinal)
  {
    String tag = byOrdinal.get(ordinal);
    if (tag == null) throw new IllegalArgumentException("Invalid ordinal: " + ordinal);
    return tag;
  }

  /** The ordinal of the tag. */
  public int tagToOrdinal(String tag)
  {
    Integer ordinal = byTag.get(tag);
    if (ordinal == null) throw new IllegalArgumentException("Invalid tag: " + tag);
    return ordinal;
  }

  /** The tag's text in the owner's lexicon, or the tag if it has none. */
  public String getDisplayTag(int ordinal, Context cx)
  {
    String tag = getTag(ordinal);
    // Looks in the lexicon of the module of the owner's type, and falls back to the tag itself.
    return Lexicon.make(owner.getType().getModule(), cx).get(tag, tag);
  }

  private final BObject owner;
  private final Map<Integer, String> byOrdinal = new LinkedHashMap<>();
  private final Map<String, Integer> byTag = new LinkedHashMap<>();
  private int[] ordinals;
}
