package com.tridium.sys.schema;

import javax.baja.sys.Property;

/**
 * Table of properties kept both in insertion order
 * and sorted by name.
 */
final class DynamicTable
{
  /**
   * Holds count properties twice: slots keeps insertion order with index = baseIndex + position,
   * and alpha is sorted by name for binary search.
   */
  final int size() { return count; }

  final NProperty get(String name)
  {
    NProperty[] s = alpha;
    // lo and hi are exclusive bounds, so the search ends when no index lies between them.
    int lo = -1;
    int hi = count;
    while(hi - lo > 1)
    {
      int i = (hi + lo) / 2;
      int cmp = name.compareTo(s[i].name);
      if (cmp < 0) { hi = i; continue; }
      if (cmp > 0) { lo = i; continue; }
      return s[i];
    }
    return null;
  }

  /**
   * Capacity doubles with a floor of 8; for example, 0 grows to 8 and 8 grows to 16. A property
   * with an existing name replaces the old one in alpha, and in insertion order it is moved to the
   * end.
   */
  final void put(NProperty slot)
  {
    // ensure capacity (double capacity)
    if (slots.length <= count)
      ensureCapacity( Math.max(8, count*2) );

    // insert, if duplicate returns old slot
    NProperty old = insert(slot);

    // remove old slot
    if (old != null)
    {
      int i = old.index - baseIndex;
      System.arraycopy(slots, i+1, slots, i, count-i-1);
      count--;
    }

    // add new slot
    slots[count] = slot;
    count++;

    // update indices
    updateIndices();
  }

  /**
   * Requires alpha to have room for one more entry. Returns the replaced property on a name match,
   * or null after inserting.
   */
  private NProperty insert(NProperty slot)
  {
    // get alpha slot array
    NProperty[] s  = alpha;
    String    name = slot.name;

    // handle first
    if (count == 0) { s[0] = slot; return null; }

    // handle second
    if (count == 1)
    {
      int c = name.compareTo(s[0].name);
      if (c == 0)
      {
        NProperty old = s[0];
        s[0] = slot;
        return old;
      }
      if (c < 0)
      {
        s[1] = s[0];
        s[0] = slot;
      }
      else
      {
        s[1] = slot;
      }
      return null;
    }

    // initialize binary search
    int first = 0;
    int last  = count-1;
    int i     = (last-first)/2;

    // binary search
    while(first <= last)
    {
      int c = name.compareTo(s[i].name);
      if (c == 0) { NProperty old = s[i]; s[i] = slot; return old; }

      if (c < 0)
      {
        // handle hit beginning of chunk
        c = name.compareTo(s[first].name);
        if (c == 0) { NProperty old = s[first]; s[first] = slot; return old; }
        // The name sorts before the first entry in range, so it is inserted at first.
        if(c < 0) { i = first; break; }

        // not in bottom chunk
        last = i-1;
      }
      else
      {
        // handle hit end of chunk
        c = name.compareTo(s[last].name);
        if (c == 0) { NProperty old = s[last]; s[last] = slot; return old; }
        // The name sorts after the last entry in range, so it is inserted just past last.
        if(c > 0) { i = last+1; break; }

        // not in top chunk
        first = i+1;
      }

      // search next smallest chunk
      i = first + (last-first)/2;
    }

    // insert into slots at index i
    System.arraycopy(s, i, s, i+1, count-i);
    s[i] = slot;

    return null;
  }

  final void remove(NProperty slot)
  {
    // remove from alpha
    remove(slot.name);

    // remove from unsorted
    int i = slot.index - baseIndex;
    System.arraycopy(slots, i+1, slots, i, count-i-1);
    slots[count-1] = null;

    // update count and indices
    count--;
    updateIndices();
  }

  final void reorder(Property[] props)
  {
    // props must hold at least count entries. alpha is untouched because the set of names does not
    // change.
    System.arraycopy(props, 0, slots, 0, count);
    updateIndices();
  }

  private void remove(String name)
  {
    NProperty[] s = alpha;
    int lo = -1;
    int hi = count;
    while(hi - lo > 1)
    {
      int i = (hi + lo) / 2;
      int cmp = name.compareTo(s[i].name);
      if (cmp < 0) { hi = i; continue; }
      if (cmp > 0) { lo = i; continue; }
      System.arraycopy(s, i+1, s, i, count-i-1);
      s[count-1] = null;
      return;
    }
    // Removing a name that is not in the table is an error.
    throw new IllegalStateException(name);
  }

  final void copyInto(Object[] array, int startIndex)
  {
    System.arraycopy(slots, 0, array, startIndex, count);
  }

  final void ensureCapacity(int capacity)
  {
    // allocate new larger arrays
    if (alpha.length < capacity)
    {
      NProperty[] temp = new NProperty[capacity];
      System.arraycopy(slots, 0, temp, 0, count);
      slots = temp;

      temp = new NProperty[capacity];
      System.arraycopy(alpha, 0, temp, 0, count);
      alpha = temp;
    }
  }

  final void clear()
  {
    slots = EMPTY;
    alpha = EMPTY;
    count = 0;
  }

  final boolean equivalent(DynamicTable x)
  {
    if (x == null) return false;
    if (this.count != x.count) return false;
    // Compares in name order, so two tables that differ only in insertion order are equivalent.
    for(int i=0; i<this.count; ++i)
      if (!this.alpha[i].equivalent(x.alpha[i])) return false;
    return true;
  }

  private void updateIndices()
  {
    for(int i=0; i<count; ++i)
      slots[i].index = baseIndex + i;
  }

  DynamicTable(int baseIndex) { this.baseIndex = baseIndex; }

  static final NProperty[] EMPTY = new NProperty[]{}; // empty array of slots
  final int baseIndex;                  // base index
  NProperty[] slots = EMPTY;            // unsorted array of slots
  NProperty[] alpha = EMPTY;            // slots sorted in ascending alpha order
  int count = 0;                        // number of slots
}
