/*
 * Keeps the open alarm entries in a doubly linked list, ordered by timestamp and threaded through
 * each entry's prevOpen and nextOpen fields. The OPEN flag on the entry doubles as the membership
 * mark, so add does nothing for an entry already in the list and remove does nothing for one
 * already out. Insertion finds its place by following prevTimestamp back to the nearest open
 * entry, so an entry must already be linked into the timestamp skip list before it is added here.
 * verify walks the list both ways to check order, flags and size.
 */
package com.tridium.alarm.db.file;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

public class OpenIndex
{
  /**
   * Constructor.
   */
  public OpenIndex()
  {
    first = null;
    size = 0;
  }
  
  public int getSize()
  {
    return size;
  }

  public IndexEntry getFirstEntry()
  {
    return first;
  }

  /**
   * Add in timestamp order, after the nearest earlier open entry.
   */
  public void add(IndexEntry entry)
  {
    // The OPEN flag is set before linking, so a second add of the same entry returns here and size
    // is not counted twice.
    if (entry.isOpen()) return;
    entry.setOpen(true);

    entry.nextOpen = null;
    entry.prevOpen = null;

    if (size==0)
    {
      last = entry;
      first = entry;
    }
    else
    {
      // Walks back through earlier timestamps; the skip list header is never flagged open and has
      // no prevTimestamp, so the walk ends with null when no earlier entry is open. For example,
      // with open entries at 10 and 30, adding 20 whose earlier neighbours are 15 (closed) and
      // then 10 (open) stops at 10 and links 20 between 10 and 30.
      IndexEntry temp = entry.prevTimestamp;
      
      while (temp != null)
      {
        if (temp.isOpen()) break;
        temp = temp.prevTimestamp;
      }

      if (temp == null)
      {
        if (first == null)
        {
          last = entry;
          first = entry;
        }
        else
        {
          entry.nextOpen = first;
          first.prevOpen = entry;
          first = entry;
        }
      }
      else
      {
        entry.nextOpen = temp.nextOpen;
        entry.prevOpen = temp;

        if (temp.nextOpen != null)
        {
          temp.nextOpen.prevOpen = entry;
        }

        temp.nextOpen = entry;

        // The entry becomes the new last entry only when it was placed after the old last one.
        if (entry.prevOpen == last)
        {
          last = entry;
        }
      }
    }
    
    size++;
  }
  
  public void remove(IndexEntry entry)
  {
    if (size==0) return; //----- Nothing to remove
    if (entry==null) return;
    if (!entry.isOpen()) return; //----- Not contained here
    
    entry.setOpen(false);
    
    if (entry.prevOpen != null)
        entry.prevOpen.nextOpen = entry.nextOpen;
    
    if (entry.nextOpen != null)
        entry.nextOpen.prevOpen = entry.prevOpen;
    
    // Neighbours are relinked first, then first and last move to the entry's own neighbours, which
    // are null when it was the only entry.
    if (entry==first) first = entry.nextOpen;
    if (entry==last)  last  = entry.prevOpen;
    
    entry.nextOpen = null;
    entry.prevOpen = null;
    
    size--;
  }
  
  public void dump()
  {
    IndexEntry temp = first;
    for(int i=0; temp != null; i++, temp = temp.nextOpen)
    {
      System.out.println(i+") "+temp.timestamp.toString(showSecs)+" open="+temp.isOpen());
    }
  }
  
  /**
   * Verify the integrity of the index.
   */
  public void verify()
  {
    IndexEntry prev = null;
    IndexEntry temp = first;
    int count = 0;
    
    while(temp != null)
    {
      count++;

      if (prev != null)
      {
        if (prev.timestamp.isAfter(temp.timestamp))
        {
          throw new IllegalStateException("Invalid ascending order.  "+temp.timestamp.toString(showSecs)+" is before "+prev.timestamp.toString(showSecs));
        }
      }
      
      if (!temp.isOpen())
      {
        throw new IllegalStateException("Cleared alarm in open index, ascending. "+temp.timestamp.toString(showSecs));
      }
      
      prev = temp;
      temp = temp.nextOpen;
    }
    
    if (size != count)
    {
      throw new IllegalStateException("Invalid ascending count. size="+size+", count="+count);
    }
    
    prev = null;
    temp = last;
    count = 0;
    
    while(temp != null)
    {
      count++;
      
      if (prev != null)
      {
        if (prev.timestamp.isBefore(temp.timestamp))
        {
          throw new IllegalStateException("Invalid descending order.  "+temp.timestamp.toString(showSecs)+" is after "+prev.timestamp.toString(showSecs));
        }
      }

      if (!temp.isOpen())
      {
        throw new IllegalStateException("Cleared alarm in open index, descending. "+temp.timestamp.toString(showSecs));
      }
      
      prev = temp;
      temp = temp.prevOpen;
    }
    
    if (size != count)
    {
      throw new IllegalStateException("Invalid descending count. size="+size+", count="+count);
    }
  }

  private static final BFacets showSecs = BFacets.make("showSeconds", BBoolean.TRUE);
  private IndexEntry first;
  private IndexEntry last = null; //----- This is just a convenience.
  private int size;
}
