package javax.baja.nre.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Array is a growable list that gives its contents back as an array of its
 * element class.
 */
public class Array<T>
  implements Iterable<T>
{
  /**
   * Make an empty array of the given element class.
   */
  public Array(Class<T> of)
  {
    this(of, 8);
  }

  /**
   * Make an empty array of the given element class and initial capacity.
   */
  @SuppressWarnings("unchecked")
  public Array(Class<T> of, int capacity)
  {
    // Math.max makes a zero or negative capacity 1, so NegativeArraySizeException cannot occur.
    this.items = (T[])java.lang.reflect.Array.newInstance(of, Math.max(capacity, 1));
  }

  /**
   * Make an array holding a copy of the given elements.
   */
  public Array(T[] items)
  {
    // The clone keeps the caller's array independent. Its runtime element class becomes the class
    // of trim().
    this.items = items.clone();
    this.size = items.length;
  }

  /**
   * The number of elements.
   */
  public int size()
  {
    return size;
  }

  /**
   * The element at index.
   */
  public T get(int index)
  {
    // Only the upper bound is checked here. A negative index fails on the array access with the
    // same exception type.
    if (index >= size) throw new ArrayIndexOutOfBoundsException(index);
    return items[index];
  }

  /**
   * Append an element.
   */
  public void add(T item)
  {
    // Growth is 2n+1 (8, 17, 35). The +1 lets an array built from an empty T[] grow from 0.
    if (size == items.length) items = Arrays.copyOf(items, size * 2 + 1);
    items[size++] = item;
  }

  /**
   * The index of the first element equal to item, or -1.
   */
  public int indexOf(Object item)
  {
    for (int i = 0; i < size; ++i)
      if (item == null ? items[i] == null : item.equals(items[i])) return i;
    return -1;
  }

  /**
   * Return true if an element equals item.
   */
  public boolean contains(Object item)
  {
    return indexOf(item) >= 0;
  }

  /**
   * Remove the element at index and return it.
   */
  public T remove(int index)
  {
    T old = get(index);
    // Later elements shift left, and the freed last slot is cleared so no reference to the removed
    // element is kept.
    System.arraycopy(items, index + 1, items, index, size - index - 1);
    items[--size] = null;
    return old;
  }

  /**
   * Remove the first element equal to item; return true if one was removed.
   */
  public boolean remove(Object item)
  {
    // With Array<Integer>, remove(5) calls remove(int). Box the value to remove by equality.
    int i = indexOf(item);
    if (i < 0) return false;
    remove(i);
    return true;
  }

  /**
   * Sort the elements (stably) with the comparator and return this.
   */
  public Array<T> sort(Comparator<? super T> c)
  {
    // Only the first size slots are sorted, so unused trailing nulls never reach the comparator.
    // Arrays.sort on objects is stable.
    Arrays.sort(items, 0, size, c);
    return this;
  }

  /**
   * Iterate over the elements as they are now.
   */
  @Override
  public Iterator<T> iterator()
  {
    // Iteration runs over a copy, so changes during the loop do not affect it. The iterator's
    // remove is unsupported.
    return Arrays.asList(trim()).iterator();
  }

  /**
   * A new array of the element class holding exactly the elements.
   */
  public T[] trim()
  {
    return Arrays.copyOf(items, size);
  }

  private T[] items;
  private int size;
}
