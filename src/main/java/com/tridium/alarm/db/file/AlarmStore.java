/*
 * Stores alarm records in one file of fixed-size pages grouped into blocks, and answers queries
 * from in-memory indexes that point at each record's first page. open must run first: it reads or
 * writes the header, scans every page for record starts, rebuilds the indexes and marks used pages
 * in the free map. Writes serialize a record over a chain of free pages, adding blocks when none
 * are free, then index it; removals read the record back, unlink it from every index and free its
 * chain. Blocks are cached and changed ones are written to the file on flush, and every public
 * method locks the store.
 */
package com.tridium.alarm.db.file;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSource;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BObjectArrayCursor;
import javax.baja.util.BUuid;

/**
 * AlarmStore keeps alarm records in a paged file: a header, then
 * blocks of fixed-size pages. A record is written as its length and
 * its binary form over a chain of pages; a page with record page -1 is
 * free. The indexes (by time, source, open, ack pending) are rebuilt in
 * memory when the store opens. The oldest records are dropped to keep
 * the record count within the capacity. Changed blocks are written
 * when each change is done.
 */
public class AlarmStore
{
  public AlarmStore(File file, int capacity)
  {
    // The file is not touched until open is called.
    this.file = file;
    this.capacity = capacity;
  }

  public AlarmStoreHeader getHeader() { return header; }

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
   * Open the file (writing a header if it is empty), read every record
   * into the indexes, and trim to capacity.
   */
  public synchronized void open()
    throws IOException
  {
    raf = new RandomAccessFile(file, "rw");
    header = new AlarmStoreHeader();
    // An empty file gets a fresh header; otherwise the stored header is read from offset 0, so
    // page size and pages per block come from the file.
    if (raf.length() == 0)
    {
      header.write(raf);
    }
    else
    {
      raf.seek(0);
      header.read(raf);
    }
    blockSize = header.getPageSize() * header.getPagesPerBlock();
    // Only whole blocks count: e.g. with a block size of 4096 and 10000 bytes after the data
    // offset, there are 2 blocks and the partial tail is ignored.
    reset((int)((raf.length() - header.getDataOffset()) / blockSize));

    int pages = blockCount * header.getPagesPerBlock();
    // Every page starts free; the loop below marks the pages of each readable record chain as
    // used.
    freeMap.addFreePages(pages);
    BAlarmRecord rec = new BAlarmRecord();
    for (int p = 0; p < pages; ++p)
    {
      // Only a record's first page has page-of-record 0, so the scan starts a read only there.
      if (getPage(p).getPageOfRecord() != 0) continue;
      try { readRecord(p, rec, null); }
      catch (IOException e) { continue; }
      // A second record with a uuid already seen is dropped and its chain freed, so the first one
      // found in page order is kept.
      if (byUuid.containsKey(rec.getUuid())) { freePages(p); continue; }
      for (int q = p; q >= 0; q = getPage(q).getNextPage()) freeMap.setFree(q, false);
      index(rec, p);
    }
    // pages of broken chains are free
    for (int p = 0; p < pages; ++p)
      if (freeMap.isFree(p) && getPage(p).getPageOfRecord() != -1) getPage(p).clear();
    // The capacity may be smaller than what the file holds, so the oldest records are dropped at
    // once.
    trimToCapacity();
  }

  public synchronized void flush()
    throws IOException
  {
    cache.flush();
  }

  public synchronized void close()
  {
    try
    {
      flush();
      raf.close();
    }
    catch (IOException e)
    {
      BFileAlarmDatabase.log.log(java.util.logging.Level.SEVERE, "Cannot close alarm store " + file, e);
    }
  }

  private void reset(int blocks)
  {
    blockCount = blocks;
    cache = new BlockCache(this, 64);
    freeMap = new FreePageMap();
    // With a capacity below 16, e.g. 5, the indexes are still built with 16.
    int max = Math.max(capacity, 16);
    timeIndex = new TimestampIndex(0.5, max);
    sourceIndex = new AlarmSourceIndex(0.5, max);
    openIndex = new OpenIndex();
    ackPendingIndex = new AckPendingIndex();
    byUuid.clear();
  }

////////////////////////////////////////////////////////////////
// Capacity
////////////////////////////////////////////////////////////////

  public synchronized void setCapacity(int capacity)
  {
    this.capacity = capacity;
  }

  /**
   * Drop the oldest records until the count is within capacity.
   */
  public synchronized void trimToCapacity()
    throws IOException
  {
    while (timeIndex.getSize() > capacity) remove(timeIndex.getFirstEntry());
    cache.flush();
  }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  /**
   * Add a record; a record whose uuid is stored replaces it.
   */
  public synchronized void append(BAlarmRecord rec)
    throws IOException
  {
    IndexEntry old = byUuid.get(rec.getUuid());
    if (old != null) remove(old);
    else while (timeIndex.getSize() >= capacity && timeIndex.getSize() > 0) remove(timeIndex.getFirstEntry());
    // The record is written first because its index entry needs the first page.
    index(rec, writeRecord(rec));
    cache.flush();
  }

  /**
   * Replace the stored record of the same uuid (or add it).
   */
  public synchronized void update(BAlarmRecord rec)
    throws IOException
  {
    append(rec);
  }

  public synchronized void clearAllRecords(Context cx)
    throws IOException
  {
    // Truncating to the data offset drops every block but keeps the header; reset then discards
    // the cache and indexes.
    raf.setLength(header.getDataOffset());
    reset(0);
  }

  public synchronized void clearOldRecords(BAbsTime before, Context cx)
    throws IOException
  {
    IndexEntry e;
    while ((e = timeIndex.getFirstEntry()) != null && e.timestamp.isBefore(before)) remove(e);
    cache.flush();
  }

  public synchronized void clearRecord(BUuid uuid, Context cx)
    throws IOException
  {
    IndexEntry e = byUuid.get(uuid);
    if (e != null) remove(e);
    cache.flush();
  }

  private void index(BAlarmRecord rec, int page)
  {
    IndexEntry e = new IndexEntry(rec, page);
    e.setAcked(rec.isAcknowledged());
    e.setNormal(rec.isNormal());
    timeIndex.add(e);
    sourceIndex.add(rec.getSource(), e);
    if (rec.isOpen()) openIndex.add(e);
    if (rec.getAckState() == BAckState.ackPending) ackPendingIndex.add(e);
    byUuid.put(rec.getUuid(), e);
  }

  private void remove(IndexEntry e)
    throws IOException
  {
    // The record is read from its pages to get its source and uuid, which must happen before
    // freePages clears them.
    BAlarmRecord rec = readRecord(e.pageIndex, null, null);
    openIndex.remove(e);
    ackPendingIndex.remove(e);
    sourceIndex.remove(rec.getSource(), e);
    timeIndex.remove(e);
    byUuid.remove(rec.getUuid());
    freePages(e.pageIndex);
  }

////////////////////////////////////////////////////////////////
// Pages
////////////////////////////////////////////////////////////////

  /**
   * Write the record over free pages; returns its first page.
   */
  private int writeRecord(BAlarmRecord rec)
    throws IOException
  {
    ByteBuffer buf = new ByteBuffer();
    // Four placeholder bytes are patched below with the big-endian length of the record data, not
    // counting the prefix itself.
    buf.writeInt(0);
    rec.write(buf);
    byte[] b = buf.toByteArray();
    int len = b.length - 4;
    b[0] = (byte)(len >>> 24); b[1] = (byte)(len >>> 16); b[2] = (byte)(len >>> 8); b[3] = (byte)len;

    int per = header.getPageSize() - Page.HEADER_SIZE;
    // Ceiling division: if per is 240 and the record plus prefix is 504 bytes, 3 pages are needed.
    int n = (b.length + per - 1) / per;
    int[] pages = new int[n];
    for (int i = 0; i < n; ++i)
    {
      // Every page is taken before any is written, so each page can store the index of the next.
      pages[i] = freeMap.getFreePage();
      if (pages[i] < 0)
      {
        // With no free page, a new block is appended: its first page number is blockCount times
        // pages per block, its pages join the free map, and the cleared block goes to the cache to
        // be written on the next flush.
        pages[i] = blockCount * header.getPagesPerBlock();
        freeMap.addFreePages(header.getPagesPerBlock());
        Block block = new Block(this, blockCount++);
        block.clear();
        cache.add(block);
      }
      freeMap.setFree(pages[i], false);
    }
    for (int i = 0; i < n; ++i)
    {
      int off = i * per;
      // Each page gets its place in the chain, the chain length and the next page, or -1 on the
      // last.
      getPage(pages[i]).write(i, n, i + 1 < n ? pages[i + 1] : -1, b, off, Math.min(per, b.length - off));
    }
    return pages[0];
  }

  /**
   * Read the record whose first page is given into rec (a new record
   * if null); buf is a buffer to reuse, or null.
   */
  public synchronized BAlarmRecord readRecord(int pageIndex, BAlarmRecord rec, ByteBuffer buf)
    throws IOException
  {
    byte[] n = new byte[4];
    getPage(pageIndex).readData(0, n, 0, 4);
    // Decodes the length prefix that writeRecord stores big-endian.
    int len = ((n[0] & 0xff) << 24) | ((n[1] & 0xff) << 16) | ((n[2] & 0xff) << 8) | (n[3] & 0xff);
    byte[] data = new byte[len];
    int got = 0;
    int pos = 4;
    // The first page is read past the 4 length bytes; pos is reset to 0 for every later page, and
    // the loop follows next links until len bytes are read or the chain ends.
    for (int p = pageIndex; got < len && p >= 0; pos = 0)
    {
      Page page = getPage(p);
      got += Math.max(0, page.readData(pos, data, got, len - got));
      p = page.getNextPage();
    }
    // A chain shorter than its length is an IOException, which open catches to skip the record.
    if (got < len) throw new IOException("Broken alarm record at page " + pageIndex);
    if (rec == null) rec = new BAlarmRecord();
    // A given buffer is reset and refilled, so it can be reused across reads.
    rec.read(buf == null ? new ByteBuffer(data) : fill(buf, data));
    return rec;
  }

  private static ByteBuffer fill(ByteBuffer buf, byte[] data)
  {
    buf.reset();
    buf.write(data);
    return buf;
  }

  private void freePages(int first)
    throws IOException
  {
    for (int p = first; p >= 0; )
    {
      Page page = getPage(p);
      // The next link is read before clear wipes it.
      int next = page.getNextPage();
      page.clear();
      freeMap.setFree(p, true);
      p = next;
    }
  }

  private Page getPage(int abs)
    throws IOException
  {
    int ppb = header.getPagesPerBlock();
    // Absolute page numbers split into block and page: with 16 pages per block, page 37 is page 5
    // of block 2.
    return getBlock(abs / ppb).getPage(abs % ppb);
  }

  private Block getBlock(int index)
    throws IOException
  {
    Block block = cache.getBlock(index);
    if (block == null)
    {
      block = new Block(this, index);
      // The long cast keeps the offset from overflowing an int in large files.
      raf.seek(header.getDataOffset() + (long)index * blockSize);
      block.read(raf);
      cache.add(block);
    }
    return block;
  }

  /**
   * Write the block to the file if it changed.
   */
  synchronized void writeBlock(Block block)
    throws IOException
  {
    // Unchanged blocks are not written.
    if (!block.isDirty()) return;
    raf.seek(header.getDataOffset() + (long)block.getIndex() * blockSize);
    block.write(raf);
  }

////////////////////////////////////////////////////////////////
// Queries
////////////////////////////////////////////////////////////////

  public synchronized int getRecordCount() { return timeIndex.getSize(); }

  public synchronized BAlarmRecord getRecord(BUuid uuid)
    throws IOException
  {
    IndexEntry e = byUuid.get(uuid);
    return e == null ? null : readRecord(e.pageIndex, null, null);
  }

  /** Open records, of the source or of all if source is null. */
  public synchronized int getOpenCount(BOrdList source) { return count(source, 0); }

  public synchronized int getOpenAckPendCount(BOrdList source) { return count(source, 1); }

  public synchronized int getOpenUnackCount(BOrdList source) { return count(source, 2); }

  public synchronized int getOpenAckCount(BOrdList source) { return count(source, 3); }

  /**
   * Count the open entries: all (0), ack pending (1), unacked (2) or acked (3).
   */
  private int count(BOrdList source, int kind)
  {
    int n = 0;
    for (IndexEntry e : source == null ? openEntries() : sourceEntries(source, true))
    {
      // Unacked means neither acked nor ack pending, so the three kinds 1 to 3 do not overlap.
      boolean match = kind == 0 ||
        (kind == 1 && e.isAckPending()) ||
        (kind == 2 && !e.isAcked() && !e.isAckPending()) ||
        (kind == 3 && e.isAcked());
      if (match) n++;
    }
    return n;
  }

  public synchronized Cursor<BAlarmRecord> getOpenAlarms()
    throws IOException
  {
    return cursor(openEntries());
  }

  public synchronized Cursor<BAlarmRecord> getAckPendingAlarms()
    throws IOException
  {
    List<IndexEntry> list = new ArrayList<>();
    for (IndexEntry e = ackPendingIndex.getFirstEntry(); e != null; e = e.nextAckPending) list.add(e);
    return cursor(list);
  }

  public synchronized Cursor<BAlarmRecord> getAlarmsForSource(BOrdList source)
    throws IOException
  {
    return cursor(sourceEntries(source, false));
  }

  public synchronized Cursor<BAlarmRecord> getOpenAlarmsForSource(BOrdList source)
    throws IOException
  {
    return cursor(sourceEntries(source, true));
  }

  /** All records, oldest first. */
  public synchronized Cursor<BAlarmRecord> scan()
    throws IOException
  {
    return timeQuery(BAbsTime.NULL, BAbsTime.NULL);
  }

  /**
   * The records from start to end, both included, oldest first; a null
   * time leaves that end open.
   */
  public synchronized Cursor<BAlarmRecord> timeQuery(BAbsTime start, BAbsTime end)
    throws IOException
  {
    List<IndexEntry> list = new ArrayList<>();
    // A null start begins at the oldest entry; otherwise the walk begins after the entry find
    // returns.
    IndexEntry e = start.isNull() ? timeIndex.getFirstEntry() : timeIndex.find(start).nextTimestamp[0];
    // The walk stops at the first entry later than end, so an entry at exactly end is included.
    for (; e != null && (end.isNull() || !e.timestamp.isAfter(end)); e = e.nextTimestamp[0]) list.add(e);
    return cursor(list);
  }

  /**
   * The sources with open alarms, each with its latest open alarm,
   * newest first.
   */
  public synchronized Cursor<BAlarmSource> getAlarmSources(Context cx)
    throws IOException
  {
    List<BAlarmSource> list = new ArrayList<>();
    for (Map.Entry<BOrdList, SkipList> s : sourceIndex.getTable().entrySet())
    {
      IndexEntry latest = null;
      for (IndexEntry e = s.getValue().getFirstEntry(); e != null; e = sourceIndex.getNext(e))
        if (e.isOpen()) latest = e;
      if (latest != null) list.add(new BAlarmSource(s.getKey(), readRecord(latest.pageIndex, null, null)));
    }
    BAlarmSource[] a = list.toArray(new BAlarmSource[0]);
    // Sorting is left to the source comparator.
    java.util.Arrays.sort(a, new BAlarmSource.SourceComparator());
    return new BObjectArrayCursor<>(a, cx);
  }

  private List<IndexEntry> openEntries()
  {
    List<IndexEntry> list = new ArrayList<>();
    for (IndexEntry e = openIndex.getFirstEntry(); e != null; e = e.nextOpen) list.add(e);
    return list;
  }

  private List<IndexEntry> sourceEntries(BOrdList source, boolean openOnly)
  {
    List<IndexEntry> list = new ArrayList<>();
    for (IndexEntry e = sourceIndex.getListForSource(source); e != null; e = sourceIndex.getNext(e))
      if (!openOnly || e.isOpen()) list.add(e);
    return list;
  }

  private Cursor<BAlarmRecord> cursor(List<IndexEntry> entries)
    throws IOException
  {
    BAlarmRecord[] recs = new BAlarmRecord[entries.size()];
    // Every record is read eagerly, so the cursor is a snapshot and later changes to the store do
    // not show in it.
    for (int i = 0; i < recs.length; ++i) recs[i] = readRecord(entries.get(i).pageIndex, null, null);
    return new BObjectArrayCursor<>(recs, null);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final File file;
  /**
   * Changed by setCapacity without trimming; fewer records are kept only on trimToCapacity or on
   * the next append of a new uuid.
   */
  private int capacity;
  private RandomAccessFile raf;
  private AlarmStoreHeader header;
  private int blockSize;
  /**
   * Number of whole blocks in the file; grows as writeRecord appends blocks.
   */
  private int blockCount;
  private BlockCache cache;
  /**
   * Tracks which absolute pages are free; pages of an unreadable chain stay free.
   */
  private FreePageMap freeMap;
  private TimestampIndex timeIndex;
  private AlarmSourceIndex sourceIndex;
  private OpenIndex openIndex;
  private AckPendingIndex ackPendingIndex;
  /**
   * Maps each stored uuid to its entry; append uses it to replace, and open to drop duplicates.
   */
  private final HashMap<BUuid, IndexEntry> byUuid = new HashMap<>();
}
