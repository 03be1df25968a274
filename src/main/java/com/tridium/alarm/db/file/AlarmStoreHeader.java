package com.tridium.alarm.db.file;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.nre.util.ByteBuffer;

/**
 * AlarmStoreHeader
 */
public class AlarmStoreHeader
{
  /**
   * Every header starts with this int; read() rejects files without it.
   */
  private static final int MAGIC = 0x600DF00D;
  private static final int LATEST_VERSION = 1;
  private static final int DEFAULT_HEADER_SIZE = 1024; // gets padded out
  private static final int DEFAULT_PAGE_SIZE = 512;
  private static final int DEFAULT_PAGES_PER_BLOCK = 8;

//////////////////////////////////////////////
// Constructors
//////////////////////////////////////////////

  public AlarmStoreHeader()
  {
    this(0);
  }

  public AlarmStoreHeader(int recordVersion)
  {
    // set defaults
    this.version = LATEST_VERSION;
    this.creationTime = System.currentTimeMillis();
    this.pageSize = DEFAULT_PAGE_SIZE;
    this.pagesPerBlock = DEFAULT_PAGES_PER_BLOCK;
    this.recordVersion = recordVersion;
  }

//////////////////////////////////////////////
// I/O
//////////////////////////////////////////////

  public void write(DataOutput out)
    throws IOException
  {
    // lazy load buffer
    if (writeBuffer == null)
      writeBuffer = new ByteBuffer(DEFAULT_HEADER_SIZE);
    else
      writeBuffer.reset();

    writeBuffer.writeInt(MAGIC);

    // version
    writeBuffer.writeInt(version);

    // record version
    writeBuffer.writeInt(recordVersion);

    // creation time
    writeBuffer.writeLong(creationTime);

    // page size
    writeBuffer.writeInt(pageSize);
    
    // pages per block
    writeBuffer.writeInt(pagesPerBlock);
    
    // account for header body plus the data offset field
    int headerBodySize = writeBuffer.getLength();
    // The 8 bytes are the long dataOffset written after the body.
    int headerSize = headerBodySize + 8;

    // new store: write a new header, reserving the first X bytes
    if (newStore)
    {
      // header body, starting with magic/version
      writeBuffer.writeTo(out, 0, headerBodySize);

      // where data begins
      dataOffset = Math.max(headerSize, DEFAULT_HEADER_SIZE);
      out.writeLong(dataOffset);

      // pad out to the data offset
      int padding = (int) dataOffset - headerSize;
      out.write(new byte[padding]);
    }
    // update existing header, with same bytes as reserved 
    // earlier.  THROW if overflow occurs
    else
    {
      // An existing store cannot move its data, so a header that has grown past the reserved space
      // is an error rather than overwriting records.
      if (headerSize > dataOffset)
        throw new IOException("Header overflow: " + headerSize + " > " + dataOffset);

      // header body, starting with magic/version
      writeBuffer.writeTo(out, 0, headerBodySize);
      out.writeLong(dataOffset);
    }
  }

  public void read(DataInput in)
    throws IOException
  {
    // always treat this as an existing file
    newStore = false;

    // read magic
    int magic = in.readInt();
    if (magic != MAGIC)
      throw new IOException("Invalid or corrupt alarm database.");

    // only the latest version is supported
    version = in.readInt();
    // Any other version is refused instead of being parsed with a layout that may differ.
    if (version != LATEST_VERSION)
      throw new IOException("Unrecognized alarm db version: " + version);

    recordVersion = in.readInt();
    
    // creation time
    creationTime = in.readLong();
    
    // internal fields
    pageSize = in.readInt();
    pagesPerBlock = in.readInt();

    // where data begins
    dataOffset = in.readLong();
  }
  
//////////////////////////////////////////////
// Getters
//////////////////////////////////////////////

  public int getRecordVersion() { return recordVersion; }
  public int getPageSize()      { return pageSize; }
  public int getPagesPerBlock() { return pagesPerBlock; }
  public long getDataOffset()   { return dataOffset; }

//////////////////////////////////////////////
// Fields
//////////////////////////////////////////////

  private boolean newStore = true;  // false once a header has been read
  
  // Header data
  private int version;              // header version
  private int recordVersion;        // record version
  private long creationTime;        // in milliseconds
  private int pageSize;             // page size for this file
  private int pagesPerBlock;        // pages per block for this file
  private long dataOffset;          // where data begins
  
  private ByteBuffer writeBuffer;   // lazy loaded
}
