package com.tridium.util;

import javax.baja.nre.util.TextUtil;

/**
 * CaseInsensitiveStringTable is a case-insensitive mapping from String
 * keys to Object values.  This class uses a sorted String list internally
 * to achieve O(log n) lookup and O(n) update time as a
 * space versus time tradeoff.  This class is optimized for
 * small tables and reflection-based reads and writes.  It
 * should not be used for large tables.  The clear, get,
 * and put methods are thread safe.
 */
public class CaseInsensitiveStringTable
  extends StringTable
  
{

  /**
   * Default constructor.
   */
  public CaseInsensitiveStringTable()
  {
  }

  /**
   * Construct a table with the specified initial size.
   */
  public CaseInsensitiveStringTable(int initialCapacity)
  {
    // There are three parallel arrays. keys holds lowercased keys in sorted order, origKeys holds
    // the caller's spelling, and values holds the mapped values. All three share indices, and only
    // the first count entries are live.
    this.keys     = new String[initialCapacity];
    this.origKeys = new String[initialCapacity];
    this.values   = new Object[initialCapacity];
  }

  /**
   * Construct a table from the specified keys and
   * values arrays.
   */
  public CaseInsensitiveStringTable(String[] keys, Object[] values)
  {
    init(keys, values);
  }

  /**
   * Initialize a table from the specified keys and
   * values arrays.
   */
  public synchronized void init(String[] keys, Object[] values)
  {
    // Mismatched lengths are rejected before any field changes.
    if (keys.length != values.length)
      throw new IllegalArgumentException();

    // alloc
    int n = this.count = keys.length;
    String[] k   = this.keys     = new String[n];
    String[] o   = this.origKeys = new String[n];
    Object[] v = this.values   = new Object[n];
    // The caller's arrays are copied, so later changes to them do not affect the table.
    System.arraycopy(keys,   0, this.keys,   0, n);
    System.arraycopy(keys,     0, origKeys, 0, n);
    System.arraycopy(values, 0, this.values, 0, n);

    // convert keys to lower case
    for(int i=0; i<n; ++i)
      k[i] = TextUtil.toLowerCase(k[i]);

    // shell sort
    for (int incr = n/2; incr >= 1; incr /= 2)
    {
      // This shell sort runs on the lowercased keys and moves origKeys and values in step so the
      // indices stay aligned. Keys differing only in case are both kept.
      for (int i = incr; i < n; ++i)
      {
        String tempKey    = k[i];
        String tempOrigKey = o[i];
        Object    tempValue = v[i];
        int j;
        for (j = i; j >= incr && tempKey.compareTo(k[j - incr]) < 0; j -= incr)
        {
          k[j] = k[j - incr];
          o[j] = o[j - incr];
          v[j] = v[j - incr];
        }
        k[j] = tempKey;
        o[j] = tempOrigKey;
        v[j] = tempValue;
      }
    }
  }

  /**
   * Lookup a key, if not mapped to a value return
   * null.
   */
  public synchronized Object get(String key)
  {
    // normalize case
    key = TextUtil.toLowerCase(key);

    // binary search
    String[] k = keys;
    // These bounds are exclusive, so neither lo nor hi is a candidate; the loop ends when no index
    // lies between them. With count 4, the first probe is (-1+4)/2 = 1.
    int lo = -1, hi = count;
    while (hi-lo > 1)
    {
      int i = (hi+lo)/2;
      int cmp = key.compareTo(k[i]);
      if (cmp < 0)      hi = i;
      else if (cmp > 0) lo = i;
      else              return values[i];
    }
    return null;
  }

  /**
   * Map a key to a value.  Return old value if key
   * previously mapped, otherwise null.
   */
  public synchronized Object put(String origKey, Object value)
  {
    // Matching uses the lowercased key, but origKey replaces the stored spelling even for an
    // existing key. For example, put("Foo") after put("foo") makes keyArray return "Foo".
    String key = origKey; 
      
    // convert key to lower case
    key = TextUtil.toLowerCase(key);

    // ensure we have room
    if (keys.length >= count)
      ensureCapacity(Math.max(8, count*2));

    // common case optimizations
    String[] k = keys;
    // Empty and single-entry tables skip the search loop. With one entry, the key is compared with
    // k[0] directly.
    if (count == 0)
    {
      Object old = values[0];
      k[0]      = key;
      origKeys[0] = origKey;
      values[0]   = value;
      count++;
      return old;
    }
    else if (count == 1)
    {
      int c = key.compareTo(k[0]);
      if (c == 0)
      {
        Object old = values[0];
        origKeys[0] = origKey;
        values[0]   = value;
        return old;
      }
      else if (c < 0)
      {
        k[1]      = k[0];
        origKeys[1] = origKeys[0];
        values[1]   = values[0];
        k[0]      = key;
        origKeys[0] = origKey;
        values[0]   = value;
        count++;
      }
      else
      {
        k[1]      = key;
        origKeys[1] = origKey;
        values[1]   = value;
        count++;
      }
      return null;
    }

    // The search narrows [first, last] and also compares against both ends, stopping early when
    // the key falls before first or after last. i ends at the insertion point.
    int first = 0, last = count-1, i=(last-first)/2;
    while (first <= last)
    {
      int c = key.compareTo(k[i]);
      if (c == 0)                           { Object old = values[i]; origKeys[i]=origKey; values[i] = value; return old; }
      else if (c < 0)
      {
        c = key.compareTo(k[first]);
        if (c == 0) { Object old = values[first]; origKeys[first]=origKey; values[first] = value; return old; }
        else if (c < 0)                     { i = first; break; }
        else last = i-1;
      }
      else
      {
        c = key.compareTo(k[last]);
        if (c == 0) { Object old = values[last]; origKeys[last]= origKey; values[last] = value; return old; }
        else if (c > 0)                     { i = last+1; break; }
        else first = i+1;
      }
      i = first + (last-first)/2;
    }
    // The tail of all three arrays shifts right by one to open slot i.
    System.arraycopy(k, i, k, i+1, count-i);
    k[i]      = key;
    System.arraycopy(origKeys, i, origKeys, i+1, count-i);
    origKeys[i] = origKey;
    System.arraycopy(values, i, values, i+1, count-i);
    values[i]   = value;
    count++;
    return null;
  }

  /**
   * Remove the mapping for the specified key.  Return
   * value that was mapped or null if no mapping existed.
   */
  public synchronized Object remove(String key)
  {
    // normalize case
    key = TextUtil.toLowerCase(key);

    // binary search
    String[] k = keys;
    int lo = -1, hi = count;
    while (hi-lo > 1)
    {
      int i = (hi+lo)/2;
      int cmp = key.compareTo(k[i]);
      if (cmp < 0)
      {
        hi = i;
        continue;
      }
      else if (cmp > 0)
      {
        lo = i;
        continue;
      }
      Object old = values[i];
      // The tail shifts left over slot i. The freed last slot is then nulled so the removed key
      // and value are no longer referenced.
      System.arraycopy(keys,   i+1, keys,   i, count-i-1);
      System.arraycopy(origKeys, i+1, origKeys, i, count-i-1);
      System.arraycopy(values, i+1, values, i, count-i-1);
      keys[count-1]   = null;
      origKeys[count-1] = null;
      values[count-1]   = null;
      count--;
      return old;
    }
    return null;
  }

  /**
   * Get an array of the original keys.
   */
  public synchronized String[] keyArray()
  {
    // This returns a copy in the original spelling, ordered by the lowercased keys.
    String[] copy = new String[count];
    System.arraycopy(origKeys, 0, copy, 0, count);
    return copy;
  }

  /**
   * Get an array of normalized keys (lowercase).
   */
  public synchronized String[] normalizedKeyArray()
  {
    String[] copy = new String[count];
    System.arraycopy(keys, 0, copy, 0, count);
    return copy;
  }

  /**
   * Ensure this table is at least large enough
   * for the specified capacity.
   */
  public synchronized void ensureCapacity(int capacity)
  {
    // The arrays only grow; a smaller requested capacity leaves them unchanged.
    if (this.keys.length < capacity)
    {
      String[] tempKeys        = new String[capacity];
      String[] tempOrigKeys    = new String[capacity];
      Object[] tempValues      = new Object[capacity];
      System.arraycopy(keys,   0, tempKeys,     0, count);
      System.arraycopy(origKeys, 0, tempOrigKeys, 0, count);
      System.arraycopy(values, 0, tempValues,   0, count);
      this.keys      = tempKeys;
      this.origKeys  = tempOrigKeys;
      this.values    = tempValues;
    }
  }

  /**
   * Clear all the mappings.
   */
  public synchronized void clear()
  {
    // These are shared empty arrays. The next put grows them to at least 8 slots.
    this.keys   = EMPTY;
    this.origKeys = EMPTY;
    this.values = EMPTY;
    count       = 0;
  }

  /**
   * Print to stdout (used for debugging)
   */
  public synchronized void dump()
  {
    for(int i=0; i<count; ++i)
      System.out.println("  " + keys[i] +" ("+ origKeys[i] +") = " + values[i]);
  }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  String[] origKeys = EMPTY;  // original keys

}
