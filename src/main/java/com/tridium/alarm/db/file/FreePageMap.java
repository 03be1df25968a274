package com.tridium.alarm.db.file;

import java.io.PrintStream;

/**
 * Bitmap of page usage, one bit per page and eight pages per byte, with page n held in bit (n % 8)
 * of byte (n / 8). A clear bit means free and a set bit means in use.
 */
public class FreePageMap
{
  /**
   * Constructor.
   */
  public FreePageMap()
  {
    pageCount = 0;
  }
  
  /**
   * Get the number of pages it tracks.
   * 
   * @return Number of pages.
   */
  public int getPageCount()
  {
    return pageCount;
  }
  
  /**
   * Get the number of free pages.
   * 
   * @return Number of free pages.
   */
  public int getFreeCount()
  {
    if (pageCount==0) return 0;

    int b, bc, freeCount=0, mask;
    
    // Every byte except the last is full, so all eight of its bits are counted.
    for(int p=0; p<(pageMask.length-1); p++)
    {
      b = (int)pageMask[p];
      for(bc=0, mask=1; bc<8; bc++, mask<<=1)
      {
        if ((b & mask)==0) freeCount++;
      }
    }
    
    // The last byte may be only partly used. For example, with 21 pages in 3 bytes, 21 - 16 = 5
    // bits of the last byte are counted.
    int lastPages = pageCount - (((pageMask.length-1)<<3));
    b = (int)pageMask[pageMask.length-1];
    
    for(bc=0, mask=1; bc<lastPages; bc++, mask<<=1)
    {
      if ((b & mask)==0) freeCount++;
    }
    
    return freeCount;
  }

  /**
   * Get the absolute page index of the next free page.
   * 
   * @return Page index or -1 if no free pages.
   */
  public int getFreePage()
  {
    if (pageCount==0) return -1;
    
    int p, bc, len=pageMask.length, mask;
    
    for(p=0; p<len; p++)
    {
      // Skips bytes whose eight bits are all set. The 0xff mask drops the sign extension that ~
      // gives on a byte.
      if (((~pageMask[p])&0xff) != 0)
      {
        for(bc=0, mask=1; bc<8; bc++, mask<<=1)
        {
          if (((int)pageMask[p]&0xff&(mask)) == 0 && ((p<<3) + bc) < pageCount)
          {
            // For example, byte 2, bit 3 gives page 2*8 + 3 = 19. Spare bits past pageCount in the
            // last byte read as zero, so they are skipped here.
            return (p<<3) + bc;
          }
        }
      }
    }
    
    return -1;
  }

  /**
   * Is page free.
   * 
   * @param pageIndex Absolute page index.
   * 
   * @return true if page is free.
   */
  public boolean isFree(int pageIndex)
  {
    int row = pageIndex>>3;  //----- divide by 8
    
    // The row is compared against the page count, not the array length. A page index past
    // pageCount but inside the last byte is therefore not rejected.
    if (row>=pageCount) throw new ArrayIndexOutOfBoundsException();
    
    int mask = BIT_MASKS[pageIndex-(row<<3)];
    
    return (pageMask[row] & mask)==0;
  }
  
  /**
   * Set the page as being free or in use.
   * 
   * @param pageIndex Absolute page index.
   * @param free true if free, false if in use.
   */
  public void setFree(int pageIndex, boolean free)
  {
    // Writing past the end grows the map first. The new pages start free, and then this page's bit
    // is set.
    if (pageIndex >= pageCount)
    {
      addFreePages((pageIndex-pageCount)+1);
    }
    
    int row = pageIndex>>3;  //----- divide by 8
    int mask = BIT_MASKS[pageIndex-(row<<3)];
    
    if (free)
    {
      pageMask[row] = (byte)(pageMask[row] & (~mask));
    }
    else
    {
      pageMask[row] = (byte)(pageMask[row] | mask);
    }
  }
  
  /**
   * Add new pages.
   * 
   * @param addCount Number of pages to add.
   */
  public void addFreePages(int addCount)
  {
    if (addCount < 0) throw new IllegalArgumentException("Invalid add count: "+addCount);

    int newBytes;
    
    if (pageMask==null)
    {
      // Rounds up to whole bytes. For example, 13 pages need 2 bytes.
      newBytes = addCount>>3;
      if (addCount%8!=0) newBytes++;
      
      pageMask = new byte[newBytes];
      pageCount = addCount;
      return;
    }
    
    int capacity = pageMask.length * 8;
    // Bits left over in the last byte are used up before the array grows.
    int spareBits = capacity-pageCount;

    if (spareBits!=0)
    {
      int fromSpare = spareBits>addCount ? addCount : spareBits;
      pageCount += fromSpare;
      addCount -= fromSpare;
    }

    if (addCount==0) return;

    newBytes = addCount>>3;
    if (addCount%8!=0) newBytes++;

    // New bytes are zero, so the added pages start free.
    byte[] temp = new byte[pageMask.length+newBytes];
    System.arraycopy(pageMask, 0, temp, 0, pageMask.length);

    pageMask = temp;

    pageCount += addCount;
  }
  
  /**
   * Get the number of bytes actually used.
   * 
   * @return Number of bytes.
   */
  public int getSizeInBytes()
  {
    // Throws if no pages were ever added, because the array stays null until then.
    return pageMask.length;
  }
  
  /**
   * Dump a list of the pages and flags to std out.
   */
  public void dump()
  {
    dump(System.out);
  }

  /**
   * Dump a list of the pages and flags to an output stream.
   */
  public void dump(PrintStream out)
  {
    if (pageCount==0) return;

    int b, p=0;

    for(int i=0; i<pageMask.length-1; i++)
    {
      b = pageMask[i];
      
      for(int j=0, mask=1; j<8; j++, mask<<=1)
      {
        if ((b & mask)==0) out.println((p++)+") free");
        else                   out.println((p++)+") in use");
      }
    }

    int lastPages = pageCount - (((pageMask.length-1)<<3));
    b = (int)pageMask[pageMask.length-1];

    for(int i=0, mask=1; i<lastPages; i++, mask<<=1)
    {
      if ((b & mask)==0) out.println((p++)+") free");
      else                   out.println((p++)+") in use");
    }
  }

  private static final int[] BIT_MASKS = { 1,2,4,8,16,32,64,128 };
  private int pageCount;
  private byte[] pageMask = null;
}
