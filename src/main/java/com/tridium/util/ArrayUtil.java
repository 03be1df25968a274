package com.tridium.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * ArrayUtil holds helpers that copy arrays with one item added or removed.
 */
public final class ArrayUtil
{
  /**
   * Return a copy of the array with the item appended; the copy has
   * the array's component type.
   */
  public static <T> T[] addOne(T[] array, T item)
  {
    // Arrays.copyOf keeps the array's runtime component type, so an item of another type throws
    // ArrayStoreException. An empty array gives a one-item copy.
    T[] copy = Arrays.copyOf(array, array.length + 1);
    copy[array.length] = item;
    return copy;
  }

  public static int[] addOne(int[] array, int item)
  {
    int[] copy = Arrays.copyOf(array, array.length + 1);
    copy[array.length] = item;
    return copy;
  }

  /**
   * Return a copy of the array without the item at the index.
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] removeOne(T[] array, int index)
  {
    // The index must be within 0 to length-1. An empty array fails on the negative length.
    T[] copy = (T[])Array.newInstance(array.getClass().getComponentType(), array.length - 1);
    System.arraycopy(array, 0, copy, 0, index);
    System.arraycopy(array, index + 1, copy, index, array.length - index - 1);
    return copy;
  }

  /**
   * Return a copy of the array without the first item equal to the
   * given one, or the array itself if it holds no such item.
   */
  public static <T> T[] removeOne(T[] array, T item)
  {
    int i = indexOf(array, item);
    // The same array instance is returned when the item is absent, so an identity check tells
    // whether anything was removed.
    return i < 0 ? array : removeOne(array, i);
  }

  /**
   * Index of the first item equal to the given one, or -1.
   */
  public static int indexOf(Object[] array, Object item)
  {
    for (int i = 0; i < array.length; ++i)
      if (item == null ? array[i] == null : item.equals(array[i])) return i;
    return -1;
  }

  /**
   * Sort the array in ascending order.
   */
  public static void sort(int[] array)
  {
    Arrays.sort(array);
  }

  /**
   * Index of the value in the sorted array, or -1 if absent.
   */
  public static int binarySearch(int[] array, int value)
  {
    int i = Arrays.binarySearch(array, value);
    // The array must be sorted. A negative insertion point from Arrays.binarySearch becomes -1,
    // and with duplicates any matching index may be returned.
    return i < 0 ? -1 : i;
  }

  /**
   * Unroll a circular buffer: start is the oldest slot, which comes
   * first; the newest comes last.
   */
  public static int[] orderCircular(int[] buffer, int start)
  {
    int n = buffer.length;
    int[] r = new int[n];
    // A buffer [d,a,b,c] with start 1 gives [a,b,c,d]. A start of n or more wraps around, and a
    // negative start fails.
    for (int i = 0; i < n; ++i) r[i] = buffer[(start + i) % n];
    return r;
  }

  private ArrayUtil() {}
}
