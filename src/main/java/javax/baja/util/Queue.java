package javax.baja.util;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Queue is a bounded first-in first-out queue of work (Runnables) that a
 * Worker runs. Work that is ICoalesceable and equal to work already
 * waiting is merged with it rather than queued again.
 */
public class Queue
  implements Worker.ITodo
{
  /** A queue holding at most maxSize items. */
  public Queue(int maxSize)
  {
    this.maxSize = maxSize;
  }

  /** A queue with no bound. */
  public Queue()
  {
    this(Integer.MAX_VALUE);
  }

  /**
   * Add work at the end; throws IllegalStateException if the queue is full.
   */
  public synchronized void enqueue(Object work)
  {
    // A coalesced item takes the place of the equal waiting item and keeps its position in line.
    // Because the size does not change, this path skips the maxSize check and needs no notify.
    if (work instanceof ICoalesceable)
    {
      for (ListIterator<Object> it = items.listIterator(); it.hasNext(); )
      {
        Object old = it.next();
        if (old.equals(work))
        {
          it.set(((ICoalesceable)old).coalesce((ICoalesceable)work));
          return;
        }
      }
    }
    // Only new items count against maxSize. The default constructor's bound is Integer.MAX_VALUE.
    if (items.size() >= maxSize) throw new IllegalStateException("Queue full (" + maxSize + ")");
    items.add(work);
    notifyAll();
  }

  /**
   * Take the first item, waiting up to timeout milliseconds; null if none came.
   */
  public synchronized Object dequeue(long timeout)
    throws InterruptedException
  {
    // The deadline is fixed once, so the total wait stays within timeout however often the thread
    // wakes. A timeout of 0 or less returns null at once on an empty queue and never calls
    // wait(0).
    long end = System.currentTimeMillis() + timeout;
    // The check is repeated after each wake, since another consumer may have taken the item or the
    // wake may be spurious.
    while (items.isEmpty())
    {
      long left = end - System.currentTimeMillis();
      if (left <= 0) return null;
      wait(left);
    }
    return items.poll();
  }

  /** The number of items waiting. */
  public synchronized int size() { return items.size(); }

  public Runnable todo(long timeout)
    throws InterruptedException
  {
    return (Runnable)dequeue(timeout);
  }

  private final LinkedList<Object> items = new LinkedList<>();
  private final int maxSize;
}
