/*
 * Orders the skip list by alarm timestamp, using each entry's nextTimestamp array and
 * prevTimestamp field as its links, with the page index breaking ties between equal times.
 */
package com.tridium.alarm.db.file;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;

public class TimestampIndex extends SkipList
{
  public TimestampIndex(double probability, int maxSize)
  {
    super(probability, maxSize);
  }

  public IndexEntry find(Object t)
  {
    BAbsTime tstamp = (BAbsTime)t;
    IndexEntry result = super.find(t);
    if (result.timestamp==null) return result;
    if (!result.timestamp.equals(tstamp)) return result;
    
    // The base find returns the last entry before the key. When that entry has exactly the key's
    // time, this loop walks back through earlier entries with the same time and stops at an
    // earlier time or at the header, whose timestamp is null.
    for(IndexEntry prev = getPrev(result);
        (prev.timestamp!=null) && prev.timestamp.equals(tstamp);
        prev = getPrev(result))
    {
      result = prev;
    }
    
    return result;
  }
  
  protected int compareToKey(IndexEntry a, Object key)
  {
    return a.timestamp.compareTo(key);
  }
  
  protected int compare(IndexEntry a, IndexEntry b)
  {
    int tscomp = a.timestamp.compareTo(b.timestamp);
    
    // For example, two entries with the same time on pages 7 and 3 give 7 - 3 = 4, so page 3 sorts
    // first.
    if (tscomp==0) return a.pageIndex - b.pageIndex; 
    
    return tscomp;
  }

  protected int getLevel(IndexEntry a)
  {
    return a.nextTimestamp.length;
  }

  protected void setLevel(IndexEntry a, int level)
  {
    a.nextTimestamp = new IndexEntry[level];
  }
  
  protected IndexEntry getNext(IndexEntry a, int level)
  {
    return a.nextTimestamp[level];
  }
  
  protected void setNext(IndexEntry a, int level, IndexEntry value)
  {
    a.nextTimestamp[level] = value;
  }

  protected IndexEntry getPrev(IndexEntry a)
  {
    return a.prevTimestamp;
  }

  protected void setPrev(IndexEntry a, IndexEntry prevEntry)
  {
    a.prevTimestamp = prevEntry;
  }
  
  public String entryToString(IndexEntry entry)
  {
    return entry.timestamp.toString(BAlarmRecord.TIMESTAMP_FACETS)+" => "+entry.pageIndex;
  }
}
