/*
 * Base for a probabilistic skip list of IndexEntry objects. Subclasses supply the ordering and
 * choose which entry fields hold the forward link for each level and the single back link. A fixed
 * header entry sits before the first element with links at every level, and tail tracks the last
 * element so the list can be walked backward through the prev links. add and remove first call
 * pathTo to record, for each level, the last entry before the target, and then relink those
 * entries; find does the same search against a raw key.
 */
package com.tridium.alarm.db.file;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Random;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.util.BUuid;

public abstract class SkipList
{
  public SkipList(double probability, int maxSize)
  {
    // The height cap grows with the log of the expected size; for example, probability 0.25 and
    // maxSize 1000 give log(1000)/log(4) = 4.98, truncated to 4, plus one, so 5 levels.
    this.maxLevel = (int) (Math.log(maxSize) / Math.log(1.0/probability)) + 1;
    this.probability = probability;
    this.header = new IndexEntry();

    setLevel(header, maxLevel);
    
    this.tail = header;
    this.level = 1;
    this.size = 0;

    //----- Temp indexes
    addAt = new IndexEntry[maxLevel];
    // Scratch path arrays are kept as fields and reused by add, remove and find instead of being
    // allocated on each call.
    removeAt = new IndexEntry[maxLevel];
    findAt = new IndexEntry[maxLevel];
  }
  
  public synchronized int getSize()
  {
    return size;
  }

  /**
   * The header entry of the list.
   */
  public IndexEntry getHeader()
  {
    return header;
  }
  
  /**
   * The last entry on the list.
   */
  public IndexEntry getTail()
  {
    return tail;
  }
  
  /**
   * The first entry.
   */
  public IndexEntry getFirstEntry()
  {
    return getNext(header, 0);
  }
  
  public IndexEntry getLastEntry()
  {
    return getTail();
  }

  /**
   * Add an entry to the index.
   * 
   * @param newEntry The entry to add.
   */
  public synchronized void add(IndexEntry newEntry)
  {
    int newLevel = generateNewLevel();

    setLevel(newEntry, newLevel);

    // The list height is raised before pathTo runs, so the new top levels are searched too; being
    // empty, they record the header as the entry to link after.
    if (newLevel > level)
    {
      level = newLevel;
    }

    // pathTo stops at the first entry that is not before the new one, so the new entry goes in
    // front of any entry that compares equal.
    pathTo(newEntry, addAt);

    for(int i=0; i<newLevel; i++)
    {
      if (i==0)
      {
        // Only level 0 keeps back links. The new entry points back to its level-0 predecessor,
        // which is the header when it becomes first, and its successor points back to it; with no
        // successor, it becomes the tail.
        setPrev(newEntry, addAt[0]);

        IndexEntry next = getNext(addAt[0], 0);
        if (next != null)
        {
          setPrev(next, newEntry);
        }
        else
        {
          tail = newEntry;
        }
      }

      // Splices the entry in at level i: it takes over the predecessor's old forward link, then
      // the predecessor points to it.
      setNext(newEntry, i, getNext(addAt[i], i));
      setNext(addAt[i], i, newEntry);
    }
    
    size++;
  }
  
  /**
   * Remove an entry from the index.
   * 
   * @param entry
   */
  public synchronized void remove(IndexEntry entry)
  {
    if (size==0) return;

    pathTo(entry, removeAt);

    IndexEntry found = getNext(removeAt[0], 0);
    // The path leads to the first entry that is not before the target; if that entry does not
    // match by IndexEntry.equals, the target is not in the list.
    if (!found.equals(entry))
    {
      throw new IllegalArgumentException("Entry not found: "+entryToString(found));
    }

    for(int i=0; i<level; i++)
    {
      // An entry of height h appears only in the first h levels, so the first level whose
      // predecessor does not point to it ends the unlinking.
      if (getNext(removeAt[i], i)!=found) break;

      if (i==0)
      {
        IndexEntry foundNext = getNext(found, 0);
        if (foundNext != null)
            setPrev(foundNext, removeAt[0]);
        else tail = getPrev(found);
      }

      setNext(removeAt[i], i, getNext(found, i));
    }

    // Drops empty top levels so that searches start at the highest level that still has entries,
    // and never goes below 1.
    while((level>1) && (getNext(header, level-1) == null))
    {
      level--;
    }

    // Clears the scratch slots above the new height so they do not keep removed entries reachable.
    for(int i=level; i<maxLevel; i++)
    {
      addAt[i] = removeAt[i] = findAt[i] = null;
    }
    
    size--;
  }
  
  /**
   * Find the last entry in the index that sorts before the key.
   * 
   * @param key Caller specified key.
   * 
   * @return The header is returned if no entry sorts before the key.
   */
  public IndexEntry find(Object key)
  {
    // When no entry sorts before the key, every level of the path stays at the header, and the
    // header is what the caller gets back.
    pathTo(key, findAt);
    
    return findAt[0];
  }
  
  /**
   * For each level, path will contain the last entry preceding the key.
   * 
   * @param key   Caller specified key.
   * @param path  Entries for each level in the list.
   */
  protected void pathTo(Object key, IndexEntry[] path)
  {
    IndexEntry temp = header;
    IndexEntry entry = null;

    for(int i=level-1; i>=0; i--)
    {
      for(entry = getNext(temp, i); entry != null; entry = getNext(entry, i))
      {
        if (compareToKey(entry, key)<0)
        {
          temp = entry;
        }
        else
        {
          break;
        }
      }

      path[i] = temp;
    }
  }
  
  /**
   * For each level, path will contain the last entry preceding the target.
   *
   * @param target  Target entry.
   * @param path    Entries for each level in the list.
   */
  protected void pathTo(IndexEntry target, IndexEntry[] path)
  {
    IndexEntry temp = header;
    IndexEntry entry = null;

    for(int i=level-1; i>=0; i--)
    {
      for(entry = getNext(temp, i); entry != null; entry = getNext(entry, i))
      {
        if (isBefore(entry, target))
        {
          temp = entry;
        }
        else
        {
          break;
        }
      }

      path[i] = temp;
    }
  }
  
  private int generateNewLevel()
  {
    if (size == 0) return 1;

    int result = 1;

    // Each extra level is taken with the given probability, up to maxLevel, but never more than
    // one above the current height, so the list grows one level at a time; the first entry always
    // gets height 1.
    while((rand.nextDouble() < probability) && (result < maxLevel))
    {
      result++;

      if (result == (level + 1))
      {
        return result;
      }
    }

    return result;
  }
  
  protected abstract int compare(IndexEntry a, IndexEntry b);
  
  protected abstract int compareToKey(IndexEntry a, Object key);
  
  protected boolean equals(IndexEntry a, IndexEntry b)
  {
    return compare(a, b)==0;
  }
  
  protected boolean isBefore(IndexEntry a, IndexEntry b)
  {
    return compare(a, b)<0;
  }
  
  protected boolean isAfter(IndexEntry a, IndexEntry b)
  {
    return compare(a, b)>0;
  }

  protected abstract int getLevel(IndexEntry a);
  
  protected abstract void setLevel(IndexEntry a, int level);

  protected abstract IndexEntry getNext(IndexEntry a, int level);
  
  protected abstract void setNext(IndexEntry a, int level, IndexEntry value);
  
  protected abstract IndexEntry getPrev(IndexEntry a);

  protected abstract void setPrev(IndexEntry a, IndexEntry prevEntry);
  
  public void dump() throws IOException
  {
    dump(null);
  }
  
  public void dump(AlarmStore store) throws IOException
  {
    int index = 0;
    IndexEntry temp = getNext(header, 0);
    BAlarmRecord rec = null;

    if (store != null)
    {
        rec = new BAlarmRecord(BUuid.DEFAULT);
    }

    while(temp != null)
    {
      System.out.println((index++)+": ("+getLevel(temp)+") "+entryToString(temp));

      if (store != null)
      {
        rec = store.readRecord(temp.pageIndex, rec, null);
        System.out.println("  "+rec.toSummaryString());
      }

      temp = getNext(temp, 0);
    }
  }

  public abstract String entryToString(IndexEntry entry);
  
  public void analyze(String title, PrintStream out)
  {
    out.println(title);
    out.println("  size       : "+getSize());
    out.println("  probability: "+probability);
    out.println("  maxLevel   : "+maxLevel);
    out.println("  level      : "+level);
    
    IndexEntry temp;
    int[] nodes = new int[level];
    for(int i=0; i<level; i++)
    {
      for(temp = getNext(header, i); temp != null; temp = getNext(temp, i))
      {
        nodes[i]++;
      }
    }

    for(int i=0; i<level; i++)
    {
      System.out.println("    level "+(i+1)+": "+nodes[i]);
    }
    
    //----- Calculate ram used by the pointers.
    int ptrBytes = size * 4;  // prev pointer.
    // Counts four bytes for each forward link at each level, added to the four bytes per entry
    // already counted for the back link.
    for(int i=0; i<level; i++)
    {
      ptrBytes += nodes[i] * 4;
    }
    
    DecimalFormat format = new DecimalFormat("###,###,###.##");
    out.println("  ptr ram    : "+format.format(((double)ptrBytes/1024.0)/1024.0)+" MB");
  }
  
  public void verify()
  {
    IndexEntry prev = null;
    IndexEntry temp = getNext(header, 0);
    int count = 0;
 
    while(temp != null)
    {
      count++;

      if (prev != null)
      {
        if (isAfter(prev, temp))
        {
          throw new IllegalStateException("Invalid ascending order.  "+entryToString(temp)+" is before "+entryToString(prev));
        }
      }

      prev = temp;
      temp = getNext(temp, 0);
    }

    if (size != count)
    {
      throw new IllegalStateException("Invalid ascending count. size="+size+", count="+count);
    }

    // The backward pass starts from the last entry reached going forward and follows prev links
    // back to the header, checking the back links and the count once more.
    temp = prev;
    count = 0;
    prev = null;

    while(temp != header)
    {
      count++;

      if (prev != null)
      {
        if (isBefore(prev, temp))
        {
          throw new IllegalStateException("Invalid descending order.  "+entryToString(temp)+" is after "+entryToString(prev));
        }
      }

      prev = temp;
      temp = getPrev(temp);
    }

    if (size != count)
    {
      throw new IllegalStateException("Invalid descending count. size="+size+", count="+count);
    }
  }
  
  public static final int EQUAL_OR_AFTER = 0;
  public static final int EQUAL_OR_BEFORE = 1;
  public static final int EQUAL = 2;
  
  private int maxLevel;
  private IndexEntry header;
  private IndexEntry tail;
  private double probability;
  private int level;
  private int size;
  private Random rand = new Random();
  
  private IndexEntry[] addAt;
  private IndexEntry[] removeAt;
  private IndexEntry[] findAt;
  
}
