/*
 * Chains an array of iterators into one sequence, walking them in array order and moving on only
 * when the current one is used up. Closing visits every sub-iterator that is AutoCloseable and
 * rethrows the first failure after all have been tried.
 */
package javax.baja.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.baja.util.CloseableIterator;

public class CompoundIterator<T>
        implements CloseableIterator<T>
{
  public CompoundIterator(Iterator<T>[] subs)
  {
    this.subs = subs;
    // With an empty array the iterator stays null, but hasNext never touches it because index 0 is
    // not less than length 0.
    if (subs.length != 0)
      iterator = subs[0];
  }

  @Override
  public boolean hasNext()
  {
    // Empty sub-iterators are skipped in one call. For subs of sizes 0, 0 and 2, the first hasNext
    // moves index to 2.
    while (index < subs.length && !iterator.hasNext())
    {
      index++;
      if (index < subs.length)
        iterator = subs[index];
    }

    return index < subs.length;
  }

  @Override
  public T next()
  {
    if (hasNext())
    {
      return iterator.next();
    }

    throw new NoSuchElementException();
  }

  @Override
  public void close() throws Exception
  {
    Exception e = null;

    // A failure in one close does not stop the rest from being closed.
    for (Iterator<T> iterator : subs)
    {
      try
      {
        if (iterator instanceof AutoCloseable)
          ((AutoCloseable)iterator).close();
      }
      catch (Exception z)
      {
        if (e == null)
          e = z;
      }
    }

    if (e != null)
      throw e;
  }

  private Iterator<T>[] subs;
  private Iterator<T> iterator;
  private int index;
}
