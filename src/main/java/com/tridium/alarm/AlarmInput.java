/*
 * Reads a stream of alarm records, each preceded by a true boolean and ended by a false one, the
 * layout AlarmOutput writes. With unique records off, a single record object is refilled on every
 * read, so callers must copy it before reading again.
 */
package com.tridium.alarm;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.util.BUuid;

/**
 * Reads alarm records from a data input.
 */
public class AlarmInput
{
  public AlarmInput(DataInput in)
    throws IOException
  {
    this.in = in;
  }


  public void setUniqueRecords(boolean unique)
  {
    this.unique = unique;
  }
  
  /**
   * Read the next alarm.
   */
  public BAlarmRecord read()
    throws IOException
  {
    BAlarmRecord readRec = null;
    boolean more = in.readBoolean();
    // A false marker ends the stream, returning null.
    if (!more)
      return null;
    
    if (unique)
    {
      readRec = new BAlarmRecord(BUuid.DEFAULT);
    }
    else
    {
      // The shared record is created once and overwritten by each later read.
      if (rec == null)
        rec = new BAlarmRecord(BUuid.DEFAULT);
      readRec = rec;
    }

    try
    {
      readRec.read(in);
    }
    catch (Exception e)
    {
      // A failure while reading the record body is printed to the console and treated as end of
      // input.
      System.out.println("? end of input ?");
      e.printStackTrace();
      return null;
    }
    
    return readRec;
  }
  
  public void close()
  {
    // Only InputStream inputs can be closed; other DataInput types are left open.
    if (in instanceof InputStream)
    {
      try { ((InputStream)in).close(); } catch (Exception e) {}
    }
  }
  
  ///////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////

  private DataInput in;
  private BAlarmRecord rec; //used only for  unique == false;
  private boolean unique = true;
  
}
