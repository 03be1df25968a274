/*
 * Adapts AlarmInput to a cursor: each advance reads one record, and a null read, whether from the
 * end marker or a read error, ends iteration and by default closes the input.
 */
package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.AbstractCursor;
import javax.baja.sys.Context;

/**
 * AlarmInputCursor
 * @see com.tridium.alarm.AlarmInput
 */
public class AlarmInputCursor extends AbstractCursor<BAlarmRecord>
{
  public AlarmInputCursor(AlarmInput in, Context cx)
  {
    this.in = in;
    this.cx = cx;
  }
  
  public void setCloseOnComplete(boolean closeOnComplete) { this.closeOnComplete = closeOnComplete; }
  
  public Context getContext() { return cx; } 

  /**
   * Return the current record.
   */
  protected BAlarmRecord doGet()
  {
    // init stays true until the first advance, so calling get before next throws.
    if (init) throw new IllegalStateException("get() before next()");
    return rec;
  }

  /**
   * Advance the cursor.
   */
  protected boolean advanceCursor()
  {
    init = false;
    try
    {
      rec = in.read();
    }
    catch (Exception e)
    {
      // Read errors are treated as the end of the records.
      rec = null;
    }
    // With closeOnComplete left at its default of true, reaching the end closes the underlying
    // input.
    if(closeOnComplete && rec == null)
      close();
    
    return rec != null;
  }
  
  /**
   * Close this cursor
   */
  protected void closeCursor() 
  {
    in.close();
  }

  /**
   * Are we starting, false until advanceCursor is called.
   */
  private boolean init = true;
  private final Context cx;
  private BAlarmRecord rec;
  private final AlarmInput in;
  private boolean closeOnComplete = true;
}
