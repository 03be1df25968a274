/*
 * Reads and writes one fixed-size page inside a Block, found at byte offset size times
 * pageInBlock. Each page starts with a 12-byte header of three ints (the record's page number, its
 * page count and the next page index), followed by data. read loads only the header into the
 * fields, while write stores the header and the data together.
 */
package com.tridium.alarm.db.file;

import java.io.IOException;

public class Page
{
  public static final int HEADER_SIZE = 12;
  
  public Page(Block block, int pageInBlock, int size)
  {
    this.block = block;
    this.pageInBlock = pageInBlock;
    this.size = size;
  }
  
  public int getPageOfRecord()
  {
    return recPage;
  }
  
  public int getPagesOfRecord()
  {
    return recPages;
  }
  
  public int getNextPage()
  {
    return nextPage;
  }
  
  public synchronized void read() throws IOException
  {
    Block.Input in = block.getInput();
    in.seek(size*pageInBlock);
    
    recPage = in.readInt();
    recPages = in.readInt();
    nextPage = in.readInt();
  }
  
  public synchronized void write(int recPage, int recPages, int nextPage, byte[] b, int offset, int len) throws IOException
  {
    this.recPage = recPage;
    this.recPages = recPages;
    this.nextPage = nextPage;
    
    Block.Output out = block.getOutput();
    out.seek(size*pageInBlock);
    
    out.writeInt(recPage);
    out.writeInt(recPages);
    out.writeInt(nextPage);
    
    if (len != 0)
    {
      out.write(b, offset, len);
    }
  }
  
  public void clear() throws IOException
  {
    // A cleared page has -1 for both page links and a count of zero, and no data bytes are
    // written.
    write(-1, 0, -1, null, 0, 0);
  }
  
  public synchronized int readData(int pos) throws IOException
  {
    Block.Input in = block.getInput();
    in.seek((size*pageInBlock) + HEADER_SIZE + pos);
    
    return in.read();
  }
  
  public synchronized int readData(int pos, byte[] buf, int offset, int len) throws IOException
  {
    Block.Input in = block.getInput();
    in.seek((size*pageInBlock) + HEADER_SIZE + pos);

    // Clamps the read to this page's data area; for example, with size 256 and pos 200, at most
    // 256 - 12 - 200 = 44 bytes are read whatever len asks for.
    int remainder = size - HEADER_SIZE - pos;
    
    if (remainder < len)
    {
      len = remainder;
    }
    
    return in.read(buf, offset, len);
  }
  
  public String toString()
  {
    return recPage+" of "+recPages+", next="+nextPage;
  }
  
  private Block block;
  private int pageInBlock;
  private int size;
  
  private int recPage;
  private int recPages;
  private int nextPage;
}
