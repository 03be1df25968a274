/*
 * Presents a record cursor as table rows: advancing skips records the optional filter rejects, row
 * wraps the inner cursor's current record in an AlarmDbRow bound to this table, and closing closes
 * the inner cursor.
 */
package com.tridium.alarm;

import com.tridium.alarm.db.AlarmDbRow;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Row;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * AlarmTableCursor is a table cursor wrapping a cursor of alarm records,
 * with an optional filter.
 */
public class AlarmTableCursor
  extends AbstractTableCursor<BAlarmRecord>
{
  public AlarmTableCursor(BITable<BAlarmRecord> table, Cursor<BAlarmRecord> inner)   { this(table, inner, null); }
  
  public AlarmTableCursor(BITable<BAlarmRecord> table, Cursor<BAlarmRecord> inner, IFilter f)   
  { 
    super(table); 
    this.inner = inner; 
    this.filter = f; 
  }
  
  protected boolean advanceCursor()
  {
    // Without a filter every record passes.
    if (filter == null)
      return inner.next();
    
    // Loops past rejected records; if the filter rejects the first two of three, one call consumes
    // all three and returns true on the third.
    while(inner.next())
    {
      BObject o = inner.get();
      if (filter.accept(o))
        return true;
    }
    
    return false;
  }

  public Context getContext()
  {
    return inner.getContext();
  }
  
  public Row<BAlarmRecord> row()
  {
    // A new row object is built on each call.
    return new AlarmDbRow(getTable(), inner.get());
  }

  protected void closeCursor()
  {
    inner.close();
  }
  
  private final Cursor<BAlarmRecord> inner;
  private final IFilter filter;
}
