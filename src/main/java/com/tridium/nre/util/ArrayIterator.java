package com.tridium.nre.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * ArrayIterator walks a range of an array forward and back.
 */
public class ArrayIterator<T>
  implements Iterator<T>
{
  /**
   * Iterate over length elements of array starting at offset.
   */
  public ArrayIterator(T[] array, int offset, int length)
  {
    this.array = array;
    this.start = offset;
    // end is exclusive: offset 2 and length 3 cover indices 2, 3 and 4. The range is not checked
    // here; a bad one fails on access.
    this.end = offset + length;
    this.index = offset;
  }

  /**
   * Return true if next() has an element to return.
   */
  @Override
  public boolean hasNext()
  {
    return index < end;
  }

  /**
   * Return the next element and move past it.
   */
  @Override
  public T next()
  {
    if (index >= end) throw new NoSuchElementException();
    // index sits between elements, so next followed by previous returns the same element.
    return array[index++];
  }

  /**
   * Return true if previous() has an element to return.
   */
  public boolean hasPrevious()
  {
    return index > start;
  }

  /**
   * Move back one element and return it.
   */
  public T previous()
  {
    // Stops at offset, not at 0, so elements before the range are never returned.
    if (index <= start) throw new NoSuchElementException();
    return array[--index];
  }

  private final T[] array;
  private final int start;
  private final int end;
  private int index;
}
