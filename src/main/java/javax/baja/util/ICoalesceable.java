package javax.baja.util;

/**
 * ICoalesceable is work that a Queue merges with equal work already
 * waiting in it, instead of queuing it twice.
 */
public interface ICoalesceable
{
  /**
   * Merge with c, equal work enqueued later; return what stays queued in
   * this one's place.
   */
  public ICoalesceable coalesce(ICoalesceable c);
}
