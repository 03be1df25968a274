package javax.baja.nre.util;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.sys.BIComparable;

/**
 * SortUtil sorts arrays, optionally reordering a second array of values in step with
 * the keys. Keys and values may be the same array. Sorts are stable.
 */
public final class SortUtil
{
  private SortUtil()
  {
  }

  /**
   * Sort the array in ascending natural order.
   */
  public static void sort(Object[] a)
  {
    sort(a, a, true);
  }

  /**
   * Sort keys in ascending natural order, moving values with them.
   */
  public static void sort(Object[] keys, Object[] values)
  {
    sort(keys, values, true);
  }

  /**
   * Sort keys in natural order, ascending or descending, moving values with them.
   */
  public static void sort(Object[] keys, Object[] values, boolean ascending)
  {
    Comparator<Object> c = SortUtil::compare;
    // Reversing flips the null rule too, so descending order puts nulls last.
    sort(keys, values, ascending ? c : c.reversed());
  }

  /**
   * Sort keys by the comparator, moving values with them.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static void sort(Object[] keys, Object[] values, Comparator c)
  {
    // Indices are sorted instead of keys so that values can follow. Arrays.sort on objects is
    // stable.
    Integer[] order = new Integer[keys.length];
    for (int i = 0; i < order.length; ++i) order[i] = i;
    Arrays.sort(order, (a, b) -> c.compare(keys[a], keys[b]));
    // Copies are taken first because keys and values may be one array, and both are overwritten
    // below.
    Object[] k = keys.clone();
    Object[] v = values.clone();
    for (int i = 0; i < order.length; ++i)
    {
      keys[i] = k[order[i]];
      values[i] = v[order[i]];
    }
  }

  /**
   * Natural order: Comparable or BIComparable when the key is one, otherwise by
   * string; nulls first.
   */
  @SuppressWarnings("unchecked")
  private static int compare(Object a, Object b)
  {
    if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
    // Only a's type picks the comparison; b is passed to it as it is.
    if (a instanceof Comparable) return ((Comparable<Object>)a).compareTo(b);
    if (a instanceof BIComparable) return ((BIComparable)a).compareTo(b);
    return String.valueOf(a).compareTo(String.valueOf(b));
  }
}
