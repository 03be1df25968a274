package javax.baja.nre.util;

import java.util.HashMap;

/**
 * IntHashMap maps int keys to objects.
 */
public class IntHashMap
{
  /**
   * Make an empty map.
   */
  public IntHashMap()
  {
    map = new HashMap<>();
  }

  /**
   * Make an empty map sized for the given number of entries.
   */
  public IntHashMap(int capacity)
  {
    // Sized so that capacity entries stay under HashMap's 0.75 load factor: 12 gives 12*4/3+1 =
    // 17. Never below 4.
    map = new HashMap<>(Math.max(4, capacity * 4 / 3 + 1));
  }

  /**
   * Get the value of a key, or null.
   */
  public Object get(int key)
  {
    // The key is boxed. Null means either no key or a null value, which containsKey tells apart.
    return map.get(key);
  }

  /**
   * Map key to value and return the previous value, or null.
   */
  public Object put(int key, Object value)
  {
    return map.put(key, value);
  }

  /**
   * Remove a key and return its value, or null.
   */
  public Object remove(int key)
  {
    return map.remove(key);
  }

  /**
   * Return true if the key is mapped.
   */
  public boolean containsKey(int key)
  {
    return map.containsKey(key);
  }

  /**
   * Return true if no key is mapped.
   */
  public boolean isEmpty()
  {
    return map.isEmpty();
  }

  private final HashMap<Integer, Object> map;
}
