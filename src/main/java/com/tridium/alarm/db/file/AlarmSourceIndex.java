/*
 * Indexes alarm IndexEntries by their source BOrdList, using a separate skip list for each source.
 * Each list is ordered by timestamp and then by pageIndex. Its level links are stored in the
 * entry's nextSource array, and its single back link in prevSource. A list is created lazily on
 * the first add for a source, and the add, remove and lookup methods synchronize on this object.
 */
package com.tridium.alarm.db.file;

import java.util.HashMap;
import java.util.Map;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;

/**
 * AlarmSourceIndex provides fast lookups of alarms by
 * source.
 */
public class AlarmSourceIndex
{  
  /**
   * Both values are passed unchanged to every per-source SkipList that gets created.
   */
  public AlarmSourceIndex(double probability, int maxSize)
  {
    this.probability = probability;
    maxSizePerSource = maxSize;
  }

////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////

  /**
   * Get the first IndexEntry for a given source.
   */
  public synchronized IndexEntry getListForSource(BOrdList source)
  {
    // The result is null when nothing was ever added for this source.
    SourceList list = table.get(source);
    if (list == null) return null;

    return list.getFirstEntry(); // aka front
  }

  /**
   * Get the last IndexEntry for a given source.
   */
  public synchronized IndexEntry getLastForSource(BOrdList source)
  {
    SourceList list = table.get(source);
    if (list == null) return null;

    return list.getLastEntry(); // aka back
  }

  /**
   * Add an index entry for the given source.
   */
  public synchronized void add(BOrdList source, IndexEntry entry)
  {
    // The first add for a source creates and registers its list, so remove() and the getters treat
    // an unknown source as empty.
    SourceList list = table.get(source);

    // create new list
    if (list == null)
    {
      list = new SourceList(probability, maxSizePerSource);
      table.put(source, list);
      list.add(entry);
    }
    else
    {
      // add new entry, preserving order
      list.add(entry);
    }
  }

  public synchronized void remove(BOrdList source, IndexEntry entry)
  {
    SourceList list = table.get(source);

    // created only when add() is done
    if (list == null) return;

    // The ordered unlinking is left to the SkipList.
    list.remove(entry);
  }

////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////

  public int getSize()
  {
    // This counts distinct sources, not entries.
    return table.size();
  }

  public IndexEntry getNext(IndexEntry entry)
  {
    // Level 0 is the base level, which links every entry of the source in order.
    return entry.nextSource[0];
  }

  public Map<BOrdList, SkipList> getTable()
  {
    // The copy shields the internal map from changes made by the caller, but the SkipList objects
    // are still shared.
    Map<BOrdList, SkipList> copy = new HashMap<BOrdList, SkipList>();
    copy.putAll(table);
    return copy;
  }

////////////////////////////////////////////////////
// SourceList
////////////////////////////////////////////////////

  /**
   * SourceList extends SkipList to provide a list
   * of IndexEntries, ordered by their timestamp.
   */
  private class SourceList extends SkipList
  {
    public SourceList(double probability, int maxSize)
    {
      super(probability, maxSize);
    }

    public int compare(IndexEntry e1, IndexEntry e2)
    {
      // Ties are broken by pageIndex. For the same timestamp, pages 3 and 5 give 3-5=-2, so page 3
      // sorts first.
      int tscomp = e1.timestamp.compareTo(e2.timestamp);
      if (tscomp == 0)
        return e1.pageIndex - e2.pageIndex;

      return tscomp;
    }

    public int compareToKey(IndexEntry entry, Object key)
    {
      // Keys are compared against the timestamp only, so a key search ignores pageIndex.
      return entry.timestamp.compareTo(key);
    }

    public int getLevel(IndexEntry entry)
    {
      // An entry's level is the length of its nextSource array.
      return entry.nextSource.length;
    }

    public void setLevel(IndexEntry entry, int level)
    {
      // This allocates a new array, which drops any links the entry had before.
      entry.nextSource = new IndexEntry[level];
    }

    public IndexEntry getNext(IndexEntry entry, int level)
    {
      // A missing array, or one shorter than the level, is read as having no successor at that
      // level.
      if (entry.nextSource == null || entry.nextSource.length <= level)
        return null;

      return entry.nextSource[level];
    }

    public void setNext(IndexEntry entry, int level, IndexEntry next)
    {
      if (entry.nextSource == null)
        setLevel(entry, level);

      entry.nextSource[level] = next;
    }

    /**
     * There is only one back link, at the base level, rather than one per level.
     */
    public IndexEntry getPrev(IndexEntry entry)
    {
      return entry.prevSource;
    }

    public void setPrev(IndexEntry entry, IndexEntry prev)
    {
      entry.prevSource = prev;
    }

    public String entryToString(IndexEntry e)
    {
      return e.timestamp.toString(BAlarmRecord.TIMESTAMP_FACETS) + " => " + e.pageIndex;
    }
  }

  private static final BFacets showSecs = BFacets.make("showSeconds", BBoolean.TRUE);
  /**
   * The table starts with capacity 1001.
   */
  private HashMap<BOrdList, SourceList> table = new HashMap<BOrdList, SourceList>(1001);
  private double probability;
  private int maxSizePerSource;
}
