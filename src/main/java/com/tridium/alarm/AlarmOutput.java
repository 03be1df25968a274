package com.tridium.alarm;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BITable;

/**
 * AlarmOutput wrapper class for output stream file writing
 */
public class AlarmOutput
{
  /**
   * Wrap the given output stream.
   */
  public AlarmOutput(BITable<BAlarmRecord> db, DataOutputStream out)
  {
    this.out = out;
  }

  /**
   * Write a new alarm.
   */
  public void write(BAlarmRecord rec)
    throws IOException
  {
    // The true marker before each record is what AlarmInput.read() checks.
    out.writeBoolean(true);
    rec.write(out);
  }

  public void flush()
    throws IOException
  {
    out.flush();
  }
  
  public void close()
  {
    // Writes the false end marker before closing; failures of either step are ignored.
    try { out.writeBoolean(false); } catch (Exception e) { }
    try { out.close(); } catch (Exception e) { }
  }

  ///////////////////////////////////////////////////////////////
  // Attribute
  /////////////////////////////////////////////////////////////// 
  private DataOutputStream out;
}
