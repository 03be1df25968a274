/*
 * Holds one alarm record's place in the in-memory indexes: its timestamp, the page where the
 * record starts, a byte of status flags, and link fields that let the same object sit in several
 * lists at once. The timestamp skip list uses nextTimestamp, with one slot per level, and
 * prevTimestamp. OpenIndex threads open entries through prevOpen and nextOpen, and further pairs
 * exist for source and ack-pending ordering. An entry built with the default constructor has a
 * null timestamp and page -1, and the skip list uses such an entry as its header.
 */
package com.tridium.alarm.db.file;

import java.io.PrintStream;
import java.util.Objects;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;

public class IndexEntry
{
  /**
   * Default Constructor.
   */
  public IndexEntry()
  {
    timestamp = null;
    pageIndex = -1;
  }
  
  /**
   * Constructor.
   */
  public IndexEntry(BAlarmRecord rec, int pageIndex)
  {
    this.timestamp = rec.getTimestamp();
    this.pageIndex = pageIndex;
  }
  
  /**
   * Constructor.
   */
  public IndexEntry(BAbsTime timestamp, int pageIndex)
  {
    this.timestamp = timestamp;
    this.pageIndex = pageIndex;
  }
  
  public boolean equals(Object o)
  {
    IndexEntry entry = (IndexEntry)o;
    
    // Two entries with null timestamps are equal whatever their page index; otherwise both
    // timestamp and page index must match, so SkipList.remove can tell apart two records with the
    // same time.
    if (timestamp==null && entry.timestamp==null) return true;
    if (timestamp==null || entry.timestamp==null) return false;
    
    return timestamp.equals(entry.timestamp) && pageIndex == entry.pageIndex;
  }

  public int hashCode()
  {
    return Objects.hash(timestamp, new Integer(pageIndex));
  }

  public final boolean isOpen()
  {
    return (flags & FLAG_OPEN)!=0;
  }
  
  public final void setOpen(boolean open)
  {
    if (open)
         flags |= FLAG_OPEN;
    else flags &= ~FLAG_OPEN;
  }
  
  
  public final boolean isAcked()
  {
    return (flags & FLAG_ACKED)!=0;
  }
  
  public final void setAcked(boolean acked)
  {
    if (acked)
         flags |= FLAG_ACKED;
    else flags &= ~FLAG_ACKED;
  }
  
  
  public final boolean isNormal()
  {
    return (flags & FLAG_NORMAL)!=0;
  }
  
  public final void setNormal(boolean normal)
  {
    if (normal)
         flags |= FLAG_NORMAL;
    else flags &= ~FLAG_NORMAL;
  }

  public final boolean isAckPending()
  {
    return (flags & FLAG_ACK_PENDING)!=0;
  }

  public final void setAckPending(boolean ackPending)
  {
    if (ackPending)
         flags |= FLAG_ACK_PENDING;
    else flags &= ~FLAG_ACK_PENDING;
  }

  public void dump(PrintStream out)
  {
    out.println("IndexEntry: "+timestamp+" Page: "+pageIndex+" Flags: "+flags);
    out.println("  Previous Timestamp: "+prevTimestamp.timestamp);
    out.println("  Next Timestamps: ");
    for(int i=0; i<nextTimestamp.length; i++)
    {
      out.println("      "+nextTimestamp[i].timestamp);
    }
  }
  
  /**
   * Each flag is one bit of the flags byte, so bits 0 to 3 are used; each setter sets or clears
   * only its own bit and leaves the others alone.
   */
  public static final int FLAG_OPEN = 1<<0;
  public static final int FLAG_ACKED = 1<<1;
  public static final int FLAG_NORMAL = 1<<2;
  public static final int FLAG_ACK_PENDING = 1<<3;

  public final BAbsTime timestamp;
  public final int pageIndex;

  public IndexEntry[] nextTimestamp;
  public IndexEntry prevTimestamp;

  public IndexEntry[] nextSource;
  public IndexEntry prevSource;

  public byte flags = 0;

  public IndexEntry prevOpen;
  public IndexEntry nextOpen;

  public IndexEntry prevAckPending;
  public IndexEntry nextAckPending;
}
