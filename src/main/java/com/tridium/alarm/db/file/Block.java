/*
 * Holds an in-memory copy of one fixed-size block of the alarm store file, sized as page size
 * times pages per block from the store header. Page objects for the block are made on demand, and
 * an Input reader and an Output writer each keep their own cursor over the same byte array, so
 * writes are visible to reads without copying. A dirty flag is set by every write and cleared when
 * the whole block is read from or written to a stream.
 */
package com.tridium.alarm.db.file;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;

public class Block {
  /**
   * The store's header must already be available, since it sets the buffer size and the page array
   * length.
   */
  public Block(AlarmStore store, int index) {
    this.store = store;
    this.index = index;
    int pageSize = store.getHeader().getPageSize();
    int pagesPerBlock = store.getHeader().getPagesPerBlock(); 
    this.data = new byte[pageSize * pagesPerBlock];
    this.pages = new Page[pagesPerBlock];
    this.out = new Output(this);
    this.in = new Input(data);
  }
  
  public int getSize() { return data.length; }
  public int getIndex() { return index; }
  
  public boolean isDirty() { return dirty; }
  
  /**
   * Replaces every page with a new Page and clears it, without reading existing data.
   */
  public void clear()
    throws IOException 
  {
    for(int i=0; i<pages.length; ++i)
    {
      pages[i] = new Page(this, i, store.getHeader().getPageSize());
      pages[i].clear();
    }
  }
  
  public void read(DataInput in)
    throws IOException
  {
    // Reads exactly getSize() bytes; a shorter stream throws EOFException under the DataInput
    // contract.
    in.readFully(data);
    dirty = false;
  }
  
  public void write(DataOutput out)
    throws IOException
  {
    out.write(data);
    dirty = false;
  }
  
  /**
   * Pages are built lazily under the block's lock; an index outside 0 to pagesPerBlock-1 becomes
   * an IllegalArgumentException, e.g. index 4 with 4 pages per block.
   */
  public synchronized Page getPage(int pageIndex)
    throws IOException
  {
    if (pages == null) pages = new Page[store.getHeader().getPagesPerBlock()];

    try {
      if (pages[pageIndex] == null)
        pages[pageIndex] = initPage(pageIndex);
    } catch (ArrayIndexOutOfBoundsException e) {
      int pagesPerBlock = store.getHeader().getPagesPerBlock();
      throw new IllegalArgumentException("Invalid page index: " + pageIndex + ". Pages per block = " + pagesPerBlock);
    }
        
    return pages[pageIndex];
  }
  
  private Page initPage(int pageIndex)
    throws IOException
  {
    // A new page calls its read before being cached, so later calls return the same instance.
    Page p = new Page(this, pageIndex, store.getHeader().getPageSize());
    p.read();
    return p;
  }

  /**
   * Prints each page's position within its record, reading any page not yet loaded.
   */
  public void dump()
    throws IOException
  {
    int pages = store.getHeader().getPagesPerBlock();
    for(int i=0; i<pages; ++i)
    {
      Page p = getPage(i);
      System.out.println("" + i + "] " + p.getPageOfRecord() + " of " + p.getPagesOfRecord());
    }
  }
    
  /////////////////////////////////////////////////////////////////
  // Input
  /////////////////////////////////////////////////////////////////
  
  public Input getInput() { return in; }
  
  public class Input {
    public Input(byte[] buffer) {
      this.buffer = buffer;
      this.length = buffer.length;
      this.pos    = 0;
    }
    public void seek(int pos) {
      this.pos = pos;
    }
    public int read()
      throws IOException
    {
      try {
        // Returns the byte as 0 to 255; reading past the end turns the array error into
        // EOFException.
        return buffer[pos++] & 0xff;
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new EOFException();
      }
    }
    public int read(byte[] buf)
      throws IOException
    {
      return read(buf, 0, buf.length);
    }
    public int read(byte[] buf, int offset, int len)
      throws IOException
    {
      // Copies the lesser of len and the bytes left; it returns -1 when nothing is copied, which
      // also happens when len is 0.
      int actual = Math.min(len, length-pos);
      if (actual == 0) return -1;
      System.arraycopy(buffer, pos, buf, offset, actual);
      pos += actual;
      return actual;
    }
    public void readFully(byte[] buf)
      throws IOException
    {
      read(buf, 0, buf.length);
    }
    public void readFully(byte[] buf, int offset, int len)
      throws IOException
    {
      read(buf, offset, len);
    }
    public int readInt() throws IOException
    {
      // Big-endian: bytes 00 00 01 02 give 258.
      return ((read() << 24) + 
              (read() << 16) + 
              (read() << 8) + 
              (read() << 0));
    }
    private byte[] buffer;
    private int length;
    private int pos;
  }
  
  /////////////////////////////////////////////////////////////////
  // Output
  /////////////////////////////////////////////////////////////////
  
  public int write(int pos, int b) {
    // Stores the low 8 bits, marks the block dirty and returns the next position so calls can be
    // chained.
    data[pos] = (byte)b;
    dirty = true;
    return pos+1;
  }
  
  public int write(int pos, byte[] buf,  int offset, int len) {
    System.arraycopy(buf, offset, data, pos, len);
    dirty = true;
    return pos + len;
  }
  
  /**
   * Big-endian, the mirror of readInt: 258 writes 00 00 01 02 and returns pos + 4.
   */
  public int writeInt(int pos, int v) {
    write(pos++, (v >>> 24) & 0xFF);
    write(pos++, (v >>> 16) & 0xFF);
    write(pos++, (v >>>  8) & 0xFF);
    write(pos++, (v >>>  0) & 0xFF);
    return pos;
  }
  
  public Output getOutput() { return out; }
  
  public class Output {
    /**
     * Each write advances this cursor and seek moves it; positions past the buffer fail with the
     * array's own exception.
     */
    public Output(Block block) {
      this.block = block;
    }
    public void seek(int pos) {
      this.pos = pos;
    }
    public void write(int b) {
      block.write(pos++, b);
    }
    public void write(byte[] buf) {
      pos = block.write(pos, buf, 0, buf.length);
    }
    public void write(byte[] buf, int offset, int len) {
      pos = block.write(pos, buf, offset, len);
    }
    public void writeInt(int v) {
      pos = block.writeInt(pos, v);
    }
    private Block block;
    private int pos;
  }
  
  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////
  
  private AlarmStore store;
  private int index;
  private byte[] data;
  /**
   * Starts true, so a new block counts as changed until it is read or written whole.
   */
  private boolean dirty = true;
  private Page[] pages;
  /**
   * Package-visible links to neighbouring blocks; nothing in this class sets or reads them.
   */
  Block prev;
  Block next;
  private Input in;
  private Output out;
}
