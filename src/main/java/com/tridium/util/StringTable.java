package com.tridium.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A StringTable is a dictionary of string keys
 * and generic, user-defined values.
 */
public class StringTable extends Dictionary<String, Object>  {

  /**
   * Shared zero-length array used as the default storage; put grows it before writing, so it is
   * never written to.
   */
  static final String[] EMPTY = {};

  /**
   * Constructs a new, empty StringTable
   * which initially has a capacity of 0.
   */
  public StringTable()
  {
  }

  /**
   * Constructs a new, empty StringTable
   * which initially has a capacity of 'size'.
   */
  public StringTable(int size)
  {
    keys   = new String[size];
    values = new Object[size];
  }

  /**
   * Constructs a StringTable from the given String[]
   * and Object[] key/value parts.
   *
   * @param k  string keys
   * @param v  original values
   */
  public StringTable(String[] k, Object[] v)
  {
    init(k, v);
  }

  /**
   * Initializes the StringTable from the given String[]
   * and Object[] key/value parts.
   *
   * @param k  string keys
   * @param v  original values
   */
  public synchronized void init(String[] k, Object[] v)
  {
    int n = k.length;
    // Keys and values are paired by index, so arrays of different lengths are rejected.
    if (n != v.length) throw new IllegalArgumentException();

    // make the internal arrays exactly the same
    // length as the original arrays we were given
    count = n;
    // The inputs are copied, so sorting does not reorder the caller's arrays.
    keys = new String[n];  String[] keys = this.keys;
    values = new Object[n];  Object[] values = this.values;
    System.arraycopy(k, 0, keys,   0, n);
    System.arraycopy(v, 0, values, 0, n);

    // sort using Shell Sort
    for(int incr=n/2; incr >= 1; incr /= 2)
    {
      for(int i=incr; i<n; ++i)
      {
        String tempKey  = keys[i];
        Object tempVal = values[i];
        int j = i;
        // Shell sort halves the gap each pass, e.g. n=10 gives gaps 5, 2, 1, and the last pass is
        // a plain insertion sort. Duplicate keys are kept, and get then returns whichever one it
        // hits first.
        while((j >= incr) && (tempKey.compareTo(keys[j - incr]) < 0))
        {
          keys[j]   = keys[j-incr];
          values[j] = values[j-incr];
          j -= incr;
        }
        keys[j]   = tempKey;
        values[j] = tempVal;
      }
    }
  }

  /**
   * Returns the value of the specified key,
   * or <code>null</code> if not found.
   */
  public synchronized Object get(String key)
  {
    String[] k = keys;
    // lo and hi are exclusive bounds, so the loop stops when no index is left between them. For
    // count 0 nothing is searched and null is returned.
    int lo = -1, hi = count;
    while(hi - lo > 1)
    {
      int i = (hi + lo) / 2;
      int cmp = key.compareTo(k[i]);
      if (cmp < 0) { hi = i; continue; }
      if (cmp > 0) { lo = i; continue; }
      return values[i];
    }
    return null;
  }

  /**
   * Sets the specified key/value mapping.
   */
  public synchronized Object put(String key, Object value)
  {
    String[] k;
    int c;

    // check for capacity increase
    if (keys.length >= count) ensureCapacity(Math.max(8, count * 2));

    // check for trivial cases
    k = keys;
    if (count == 0)
    {
      k[0] = key;
      values[0] = value;
      ++count;
      return null;
    }
    if (count == 1)
    {
      c = key.compareTo(k[0]);
      if (c == 0)
      {
        Object old = values[0];
        values[0] = value;
        return old;
      }
      else if (c < 0)
      {
        k[1] = k[0];
        values[1] = values[0];
        k[0] = key;
        values[0] = value;
        ++count;
      }
      else
      {
        k[1] = key;
        values[1] = value;
        ++count;
      }
      return null;
    }

    // now we do a binary search for the slot,
    // which is where we either replace the
    // value when the key matches, or we have
    // to insert it in the array in sorted
    // order using a series of array copies
    int first = 0, last = count - 1;
    // i starts at the midpoint of 0..count-1. Each pass also compares against the first and last
    // keys, so a key outside the current range ends the search immediately.
    int i = (last - first) / 2;
    while(first <= last)
    {
      c = key.compareTo(k[i]);
      if (c == 0)
      {
        Object old = values[i];
        values[i] = value;
        return old;
      }
      if (c < 0)
      {
        c = key.compareTo(k[first]);
        if (c == 0)
        {
          Object old = values[first];
          values[first] = value;
          return old;
        }
        // The key is smaller than every key in the range, so it goes in at first.
        if (c < 0) { i = first; break; }
        last = i - 1;
      }
      else
      {
        c = key.compareTo(k[last]);
        if (c == 0)
        {
          Object old = values[last];
          values[last] = value;
          return old;
        }
        // The key is larger than every key in the range, so it goes in after last.
        if (c > 0) { i = last + 1; break; }
        first = i + 1;
      }
      i = first + (last - first) / 2;
    }

    // we must add a new entry to the arrays
    System.arraycopy(k, i, k, i+1, count - i);
    k[i] = key;
    System.arraycopy(values, i, values, i+1, count - i);
    values[i] = value;
    ++count;
    return null;
  }

  /**
   * Removes the specified key (and value).
   */
  public synchronized Object remove(String key)
  {
    String[] k = keys;
    int lo = -1, hi = count;
    while(hi - lo > 1)
    {
      int i = (hi + lo) / 2;
      int cmp = key.compareTo(k[i]);
      if (cmp < 0) { hi = i; continue; }
      if (cmp > 0) { lo = i; continue; }

      Object old = values[i];
      System.arraycopy(keys, i+1, keys, i, count-i-1);
      System.arraycopy(values, i+1, values, i, count-i-1);

      // The vacated last slots are cleared so the table no longer holds references to removed
      // objects.
      keys[count-1] = null;
      values[count-1] = null;
      --count;

      return old;
    }

    return null;
  }

  /**
   * Gets an array of keys in alphabetical order.
   */
  public synchronized String[] keyArray()
  {
    String[] copy = new String[count];
    System.arraycopy(keys, 0, copy, 0, count);
    return copy;
  }

  /**
   * Gets an array of values in alphabetical order by key.
   */
  public synchronized Object[] elementArray()
  {
    Object[] copy = new Object[count];
    System.arraycopy( values, 0, copy, 0, count );
    return copy;
  }

  /**
   * Copies values into the specified array in alphabetical
   * order by key.  The specified array must be of length 'size()'
   * or greater.
   */
  public synchronized Object[] elementArray(Object[] result)
  {
    System.arraycopy(values, 0, result, 0, count);
    return result;
  }

  /**
   * Copies values into the specified array starting from startIndex
   * in alphabetical order by key.  The specified array must be of
   * length 'size()'+startIndex or greater.
   */
  public synchronized void copyElementsInto(Object[] array, int startIndex)
  {
    System.arraycopy( values, 0, array, startIndex, count );
  }

  /**
   * Returns true if this StringTable has no mappings at all.
   */
  public synchronized boolean isEmpty()
  {
    return count == 0;
  }

  /**
   * Returns the number of key/value mappings in this StringTable.
   */
  public synchronized int size()
  {
    return count;
  }

  /**
   * Ensures that this StringTable shall not need to be resized
   * until at least the specified number of mappings are made.
   * If the current capacity is already greater than the specified
   * amount of mappings then this is a no-op.
   */
  public synchronized void ensureCapacity(int capacity)
  {
    if (keys.length < capacity)
    {
      String[] tk = new String[capacity];
      Object[] tv = new Object[capacity];
      System.arraycopy(keys, 0, tk, 0, count);
      System.arraycopy(values, 0, tv, 0, count);
      keys = tk;
      values = tv;
    }
  }

  /**
   * Clears all mappings.
   */
  public synchronized void clear()
  {
    // Clearing drops the backing arrays instead of nulling them; capacity returns to zero.
    keys   = EMPTY;
    values = EMPTY;
    count = 0;
  }

  /**
   * Returns an enumeration of the keys in this table.
   * Use the Enumeration methods on the returned object to
   * fetch the elements sequentially.
   */
  public Enumeration<String> keys()
  {
    return new EnumeratorKeys();
  }

  /**
   * Returns an enumeration of the values in this table.
   * Use the Enumeration methods on the returned object to
   * fetch the elements sequentially.
   */
  public Enumeration<Object> elements()
  {
    return new EnumeratorValues();
  }

  /**
   * Enumerates keys.
   */
  class EnumeratorKeys implements Enumeration<String>
  {
    public EnumeratorKeys()
    {
    }

    public boolean hasMoreElements()
    {
      // Enumerators read the live fields without locking, so changes made during enumeration are
      // visible to them.
      return index < count;
    }

    public String nextElement()
    {
      if (index >= count)
        throw new NoSuchElementException("StringTable");
      return keys[index++];
    }

    private int index = 0;
  }

  /**
   * Enumerates values.
   */
  class EnumeratorValues implements Enumeration<Object>
  {
    public EnumeratorValues()
    {
    }

    public boolean hasMoreElements()
    {
      return index < count;
    }

    public Object nextElement()
    {
      if (index >= count)
        throw new NoSuchElementException("StringTable");
      return values[index++];
    }

    private int index = 0;
  }

  /**
   * Returns an iterator of this tables keys
   */
  public Iterator<String> keyIterator()
  {
    // The iterator covers the current backing array up to the current size; a later resize or
    // clear is not seen by it.
    return new com.tridium.nre.util.ArrayIterator<>(keys, 0, size());
  }

  /**
   * Returns an iterator of this tables values
   */
  public Iterator<Object> valueIterator()
  {
    return new com.tridium.nre.util.ArrayIterator<>(values, 0, size());
  }

  /**
   * Dumps all keys/values to stdout.
   */
  public synchronized void dump()
  {
    for(Enumeration<String> e=keys(); e.hasMoreElements();)
    {
      String key = e.nextElement();
      System.out.println("  " + key + " = " + get(key));
    }
  }

  ////////////////////////////////////////////////////////////////
  // Dictionary
  ////////////////////////////////////////////////////////////////

  public Object get(Object key) { return get((String)key); }

  /**
   * Any key that is not a String throws ClassCastException here.
   */
  public Object remove(Object key) { return remove((String)key); }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  String[] keys   = EMPTY;
  Object[] values = EMPTY;
  int count  = 0;

  public static void main(String[] args)
  {
    StringTable st = new StringTable();
    st.put("value", "200");
    st.put("hee", "2000");

    com.tridium.nre.util.ArrayIterator<String> i = (com.tridium.nre.util.ArrayIterator)st.keyIterator();
    System.out.println("Size --> " + st.size());

    while (i.hasNext())
      System.out.println("\t Next element -> " + i.next());
    System.out.println("---------");

    while (i.hasPrevious())
      System.out.println("\t Next element -> " + i.previous());
    while (i.hasNext())
      System.out.println("\t Next element -> " + i.next());
  }
}
