/*
 * Keeps up to a fixed number of disk blocks in memory. Blocks are indexed by block index in a hash
 * table and threaded on a doubly linked list whose head is the newest block, with next links
 * running toward the oldest. add puts a block at the head, replacing any entry with the same
 * index, and evicts from the tail once the count passes the limit. Eviction writes each block to
 * the store before dropping it, while flush writes every cached block and keeps it. All list and
 * table changes are synchronized on the cache.
 */
package com.tridium.alarm.db.file;

import java.io.IOException;
import java.io.PrintStream;

import javax.baja.nre.util.IntHashMap;

/**
 * This class provides the lru cache management for disk blocks.
 *
 */
public class BlockCache
{
  public BlockCache(AlarmStore store, int maxBlocks)
  {
    this.store = store;
    max        = maxBlocks;
    table      = new IntHashMap(max);
    size       = 0;
    newest     = null;
    oldest     = null;
  }

  /**
   * Lookup does not move the block to the head; only add changes a block's recency.
   */
  public synchronized Block getBlock(int blockIndex)
  {
    return (Block) table.get(blockIndex);
  }

  public synchronized void add(Block block) throws IOException
  {
    final int index = block.getIndex();

    // An entry with the same index, whether this same object or an older copy, is unlinked first
    // so the index appears once in the list and the new block becomes newest.
    Block existing = (Block)table.get(index);
    if (existing != null)
    {
      if (existing.prev != null) existing.prev.next = existing.next;
      if (existing.next != null) existing.next.prev = existing.prev;
      if (existing == newest) newest = existing.next;
      if (existing == oldest) oldest = existing.prev;
      existing.next = null;
      existing.prev = null;
      size--;
    }

    table.put(index, block);
    if (newest == null)
    {
      newest = oldest = block;
      block.prev = block.next = null;
    }
    else
    {
      newest.prev = block;
      block.next = newest;
      block.prev = null;
      newest = block;
    }

    size++;
    // Example: with max 2, adding blocks 1, 2 and 3 leaves the list 3, 2, 1 with size 3, so
    // evict(1) writes and drops block 1.
    if (size > max) evict(size - max);
  }

  /**
   * Unlinks the block without writing it to the store.
   */
  public synchronized void remove(int blockIndex)
  {
    Block block = (Block)table.get(blockIndex);
    if (block == null) return;

    table.remove(blockIndex);
    if (block.prev != null) block.prev.next = block.next;
    if (block.next != null) block.next.prev = block.prev;
    if (block == newest) newest = block.next;
    if (block == oldest) oldest = block.prev;
    block.next = null;
    block.prev = null;
    size--;
  }

  public synchronized void remove(Block block)
  {
    remove(block.getIndex());
  }

  public synchronized void flush()
    throws IOException
  {
    // Walks newest to oldest and writes each block, leaving the list and table unchanged.
    for(Block temp = this.newest; temp != null; temp = temp.next)
      store.writeBlock(temp);
  }

  public synchronized void evict(int count)
      throws IOException
  {
    for(int i=0; i<count; ++i)
    {
      if (size == 0) return;

      // write out oldest and remove it
      store.writeBlock(oldest);
      // The block is written before it is unlinked, so if writeBlock throws, the oldest block
      // stays cached and size is unchanged for that step.
      table.remove(oldest.getIndex());
      if (newest == oldest)
      {
        newest = oldest = null;
      }
      else
      {
        Block gone  = oldest;
        oldest      = oldest.prev;
        oldest.next = null;
        gone.next   = null;
        gone.prev   = null;
      }
      size--;
    }
  }

  public void dump()
  {
    dump(System.out);
  }

  public void dump(PrintStream out)
  {
    out.println("BlockCache.dump");
    Block temp;
    out.println("  forward");
    int i = 0;
    for(temp = newest; temp != null; temp = temp.next)
    {
      out.print("    " + (i++) + ") block " + temp.getIndex());
      if (temp == oldest) out.print(" (oldest)");
      if (temp == newest) out.print(" (newest)");
      out.println();
    }

    out.println("  reverse");
    // Steps back from one past the last forward index, so reverse numbering matches the forward
    // numbers for the same blocks.
    i--;
    for(temp = oldest; temp != null; temp = temp.prev)
    {
      out.print("    " + (i--) + ") block " + temp.getIndex());
      if (temp == oldest) out.print(" (oldest)");
      if (temp == newest) out.print(" (newest)");
      out.println();
    }
  }

  private AlarmStore store;
  private int max;
  private int size;
  private IntHashMap table;
  private Block newest;
  private Block oldest;
}
