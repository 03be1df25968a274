/*
 * Sorts two collections of values into added, removed, updated and unchanged lists by matching
 * them on a key. The Iterable overloads put each input into a HashMap under keys from the key
 * extractor, then hand off to the Map overload. That overload finds removed and added keys by set
 * difference. For keys present on both sides, it uses a match function, which defaults to
 * Object::equals. A null input behaves like an empty one.
 */
package com.tridium.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

public class MapUtil
{
  public static class ComparisonResults<T>
  {
    public final boolean matchesExactly()
    {
      // Ignores unchanged, so two empty or null inputs also count as an exact match.
      return added.size() == 0 && updated.size() == 0 && removed.size() == 0;
    }

    /**
     * Values that are in after, but not in before
     */
    public List<T> added = new ArrayList<>();
    /**
     * Values that are in after and in before, but are no longer equal
     */
    public List<T> updated = new ArrayList<>();
    /**
     * Values that are not in after, but are in before
     */
    public List<T> removed = new ArrayList<>();
    /**
     * Values that are in after and in before, and are still equal
     */
    public List<T> unchanged = new ArrayList<>();
  }

  public static <K, V> ComparisonResults<V> compare(Iterable<V> before,
      Iterable<V> after,
      Function<V, K> keyExtractor)
  {
    return compare(before, after, keyExtractor, Object::equals);
  }

  public static <V> ComparisonResults<V> compare(Iterable<V> before,
      Iterable<V> after)
  {
    // With values as their own keys, two values sharing a key are already equal, so with
    // Object::equals nothing ever lands in updated.
    return compare(before, after, value -> value, Object::equals);
  }

  public static <K, V> ComparisonResults<V> compare(Iterable<V> before,
      Iterable<V> after,
      Function<V, K> keyExtractor,
      BiFunction<V, V, Boolean> valueMatchesFunction)
  {
    Map<K, V> beforeMap = new HashMap<>();
    if (before != null)
    {
      // When several values share a key, the last one put replaces the earlier ones, and the
      // earlier ones appear in no result list.
      before.forEach(value -> beforeMap.put(keyExtractor.apply(value), value));
    }
    Map<K, V> afterMap = new HashMap<>();
    if (after != null)
    {
      after.forEach(value -> afterMap.put(keyExtractor.apply(value), value));
    }
    return compare(beforeMap, afterMap, valueMatchesFunction);
  }

  public static <K, V> ComparisonResults<V> compare(Map<K, V> beforeMap,
      Map<K, V> afterMap)
  {
    return compare(beforeMap, afterMap, Object::equals);
  }

  public static <K, V> ComparisonResults<V> compare(Map<K, V> beforeMap,
      Map<K, V> afterMap,
      BiFunction<V, V, Boolean> valuesMatchFunction)
  {
    ComparisonResults<V> cr = new ComparisonResults<V>();
    if (beforeMap == null)
    {
      if (afterMap == null)
      {
        return cr;
      }
      cr.added.addAll(afterMap.values());
      return cr;
    }
    if (afterMap == null)
    {
      cr.removed.addAll(beforeMap.values());
      return cr;
    }
    Set<K> removedKeys = new HashSet<K>(beforeMap.keySet());
    removedKeys.removeAll(afterMap.keySet());
    // Result order follows HashSet iteration, not the input order.
    removedKeys.forEach(key -> cr.removed.add(beforeMap.get(key)));

    Set<K> addedKeys = new HashSet<K>(afterMap.keySet());
    addedKeys.removeAll(beforeMap.keySet());
    addedKeys.forEach(key -> cr.added.add(afterMap.get(key)));

    Set<K> sameKeys = new HashSet<K>(afterMap.keySet());
    sameKeys.retainAll(beforeMap.keySet());
    sameKeys.forEach(key ->
    {
      // The after value is passed first and the before value second, and both lists keep the after
      // value; for example, before {a=1} and after {a=2} puts 2 in updated.
      if (valuesMatchFunction.apply(afterMap.get(key), beforeMap.get(key)))
      {
        cr.unchanged.add(afterMap.get(key));
      }
      else
      {
        cr.updated.add(afterMap.get(key));
      }
    });
    return cr;

  }
}
