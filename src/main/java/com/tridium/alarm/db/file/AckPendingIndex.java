/*
 * Keeps a timestamp-ordered, doubly linked list of the IndexEntries that are flagged ack-pending.
 * The links live in each entry's own nextAckPending/prevAckPending fields, and this object holds
 * only the two ends and a count. add() finds an entry's place by walking back along the entry's
 * prevTimestamp chain. remove() unlinks an entry and clears its flag. verify() walks the list
 * forward and then backward to confirm the order, the flags and the count.
 */
package com.tridium.alarm.db.file;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

public class AckPendingIndex
{  
  public AckPendingIndex()
  {
    first = null;
    size = 0;
  }

////////////////////////////////////////////////////
// Get
////////////////////////////////////////////////////

  public int getSize()
  {
    return size;
  }

  public IndexEntry getFirstEntry()
  {
    return first;
  }

////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////

  public void add(IndexEntry e)
  {
    // already in the index
    if (e.isAckPending()) return;

    // The flag is set first, so a repeat add of the same entry returns at the check above and is
    // never linked twice; stale links are also reset before use.
    e.setAckPending(true);
    e.nextAckPending = null;
    e.prevAckPending = null;

    // With an empty list, the entry becomes both the head and the tail.
    if (size == 0)
    {
      last = e;
      first = e;

      size++;
      return;
    }

    // walk back to a previous timestamp that is still in ackPending
    IndexEntry temp = e.prevTimestamp;
    // Entries not in this index are skipped, so the nearest earlier pending entry becomes the
    // predecessor. For a chain A<-B<-C where only A is pending, adding C stops at A and links C
    // after A.
    while (temp != null && !temp.isAckPending())
      temp = temp.prevTimestamp;

    // if we didn't find one, then insert at the front
    if (temp == null)
    {
      if (first == null)
      {
        last = e;
        first = e;
      }
      else
      {
        // No earlier pending entry exists, so e goes ahead of the current head.
        e.nextAckPending = first;
        first.prevAckPending = e;
        first = e;
      }

      size++;
      return;
    }

    // insert into ackPending list after temp
    e.nextAckPending = temp.nextAckPending;
    e.prevAckPending = temp;
    if (temp.nextAckPending != null)
      temp.nextAckPending.prevAckPending = e;
    temp.nextAckPending = e;

    // If temp was the tail, e now follows it and becomes the new tail.
    if (e.prevAckPending == last)
      last = e;

    size++;
  }

  public void remove(IndexEntry e)
  {
    // The method does nothing when the index is empty, when e is null, or when e is not flagged as
    // pending.
    if (size == 0) return;
    if (e == null) return;

    // ensure we are already on the list
    if (!e.isAckPending()) return;

    e.setAckPending(false);

    // bypass in list
    if (e.prevAckPending != null)
      e.prevAckPending.nextAckPending = e.nextAckPending;
    if (e.nextAckPending != null)
      e.nextAckPending.prevAckPending = e.prevAckPending;

    // update first/last
    if (e == first)
      first = e.nextAckPending;
    // The ends are updated from e's own links, which must still be intact, so this comes before
    // they are cleared below.
    if (e == last)
      last = e.prevAckPending;

    // The links are cleared so that a later add() starts from clean pointers.
    e.nextAckPending = null;
    e.prevAckPending = null;

    size--;
  }

////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////

  public void dump()
  {
    IndexEntry e = first;
    int index = 0;
    while (e != null)
    {
      System.out.println((index++) + ") " + e.timestamp.toString(showSecs) + " ackPending=" + e.isAckPending());
      e = e.nextAckPending;
    }
  }

  /**
   * The method throws IllegalStateException at the first problem it finds: timestamps out of
   * order, an entry without the pending flag, or a count different from size.
   */
  public void verify()
  {
    IndexEntry prev = null;
    IndexEntry temp = first;
    int count = 0;

    while (temp != null)
    {
      count++;

      if (prev != null && prev.timestamp.isAfter(temp.timestamp))
        throw new IllegalStateException("Invalid ascending order.  " + temp.timestamp.toString(showSecs) + " is before " + prev.timestamp.toString(showSecs));

      if (!temp.isAckPending())
        throw new IllegalStateException("Cleared alarm in ackPending index, ascending. " + temp.timestamp.toString(showSecs));

      prev = temp;

      temp = temp.nextAckPending;
    }

    if (size != count)
      throw new IllegalStateException("Invalid ascending count. size=" + size + ", count=" + count);

    // The backward pass from last catches broken prevAckPending links that the forward pass cannot
    // see.
    prev = null;
    temp = last;
    count = 0;

    while (temp != null)
    {
      count++;

      if (prev != null && prev.timestamp.isBefore(temp.timestamp))
        throw new IllegalStateException("Invalid descending order.  " + temp.timestamp.toString(showSecs) + " is after " + prev.timestamp.toString(showSecs));

      if (!temp.isAckPending())
        throw new IllegalStateException("Cleared alarm in ackPending index, descending. " + temp.timestamp.toString(showSecs));

      prev = temp;

      temp = temp.prevAckPending;
    }

    if (size != count)
      throw new IllegalStateException("Invalid descending count. size=" + size + ", count=" + count);
  }

  /**
   * These facets include seconds in timestamps printed by the debug output.
   */
  private static final BFacets showSecs = BFacets.make("showSeconds", BBoolean.TRUE);

////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////

  private IndexEntry first;
  /**
   * This is the tail of the list, and it is null while the list is empty.
   */
  private IndexEntry last = null;
  private int size;
}
