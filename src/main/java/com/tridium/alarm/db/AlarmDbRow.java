/*
 * Wraps an alarm record as a row of its BQL table.
 */
package com.tridium.alarm.db;

import com.tridium.bql.collection.BqlRow;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.BITable;
import javax.baja.collection.Row;

public class AlarmDbRow
  extends BqlRow<BAlarmRecord>
{
  public AlarmDbRow(BITable<BAlarmRecord> table, BAlarmRecord rowObject)
  {
    super(table, rowObject);
  }
  
  public Row<BAlarmRecord> safeCopy()
  {
    // The new row keeps the same table; only the record is copied.
    return new AlarmDbRow( getTable(), rowObject().newCopy(true).as(BAlarmRecord.class)); 
  }

}
