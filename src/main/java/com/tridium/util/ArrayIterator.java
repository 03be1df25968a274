package com.tridium.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Provides a read-only ListIterator wrapper class for the built in Java array of Object.
 *
 * Example:<br>
 *
 * Object[] oa = new Object[10];
 * for(int i = 0; i < 10; i++)
 * oa[i] = new <Object> ...;
 *
 * // 1st scenario, iterator covers all 10 elements starting at position 0.
 * ArrayIterator i = new ArrayIterator(oa);
 * while (i.hasNext()) {
 * Object o = (Object)i.next();
 * ...
 * }
 *
 * // 2nd scenario, iterator covers 5 elements starting at position 1.
 * i = new ArrayIterator(oa, 1, 5);
 * while (i.hasNext()) {
 * Object o = (Object)i.next();
 * ...
 * }
 */
public class ArrayIterator
  implements ListIterator<Object>
{
  /**
   * Constructor for all elements of an Object[] based upon array size and
   * first index = 0.
   *
   * @param array
   */
  public ArrayIterator(Object[] array)
  {
    // A null array throws NullPointerException here, from array.length, before the checking
    // constructor runs.
    this(array, 0, array.length);
  }

  /**
   * Constructor for some elements of an Object[] given the array, the first index
   * (position) to be cursored and the number of elements to be cursored.
   *
   * @exception NullPointerException
   * @exception IllegalArgumentException
   *
   * @param array
   * @param first
   * @param num
   */
  public ArrayIterator(Object[] array, int first, int num)
  {
    if (array == null) throw new NullPointerException();

    // carat moves within [first, first + num]. next() reads at carat and then advances; previous()
    // steps back and then reads.
    if (first >= 0 && (num <= array.length))
    {
      this.array    = array;
      this.first    = first;
      this.size     = num;
      this.carat    = first;
    }
    else throw new IllegalArgumentException();
  }

  /**
   * Unsupported method.
   *
  */
  public void add(Object o)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns true if Iterator has more elements. (In the forward
   * direction.).
   */
  public boolean hasNext()
  {
    // For example, with first 1 and num 5, next() returns indices 1 through 5, and hasNext is
    // false once carat reaches 6.
    return carat < first + size;
  }

  /**
   * Returns true if Iterator has more elements. (In the reverse
   * direction.).
   */
  public boolean hasPrevious()
  {
    return carat > first;
  }

  /**
   * Return the next element in the iteration via the private carat member.
   *
   * @throws NoSuchElementException
   * @return The next element in the ArrayIterator iteration
   */
  public Object next()
    throws NoSuchElementException
  {
    if (!hasNext())
      throw new NoSuchElementException();
    return array[carat++];
  }

  /**
   * Return the index of the element that would be returned by a subsequent
   * call to next.
   */
  public int nextIndex()
  {
    // The index is relative to first, so it is 0 at the start whatever first is.
    return carat - first;
  }

  /**
   * Returns the previous element in the iteration.<br>
   * Note that previous and next can be intermixed.
   *
   * @throws NoSuchElementException
   * @return the previous element in the iteration.
   */
  public Object previous()
    throws NoSuchElementException
  {
    if (!hasPrevious())
      throw new NoSuchElementException();
    // The pre-decrement means next() followed by previous() returns the same element.
    return array[--carat];
  }

  /**
   * Returns the index of the element that would be returned by a subsequent
   * call to previous.<br>
   * A -1 is returned if the list iterator is at the beginning of the list.
   */
  public int previousIndex()
  {
    if (carat == first)
      return -1;

    return Math.min(first + size - 1, carat - first - 1);
  }

  /**
   * Unsupported method.
   *
   */
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported method.
   *
  */
  public void set(Object o)
  {
    throw new UnsupportedOperationException();
  }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private Object[] array;

  private int first = 0;
  private int size = 0;
  private int carat = 0;
}
