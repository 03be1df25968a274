/*
 * Wraps an alarm record cursor and yields only the records the filter accepts. Reads, context and
 * close all go to the inner cursor.
 */
package com.tridium.alarm;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.collection.AbstractCursor;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

/**
 * A Cursor which applies a filter to an inner cursor
 */
public class FilterCursor extends AbstractCursor<BAlarmRecord>
{
  public FilterCursor(IFilter filter, Cursor<BAlarmRecord> inner)
  {
    this.filter = filter;
    this.inner = inner;
  }

  @Override
  public Context getContext() { return inner.getContext(); }


  /**
   * This is valid because advanceCursor leaves the inner cursor on the record it accepted.
   */
  protected BAlarmRecord doGet() { return inner.get(); }

  protected boolean advanceCursor()
  {
    // A null filter passes every record through.
    if (filter == null) { return inner.next(); }
    // Skips rejected records until one is accepted or the inner cursor runs out.
    while (inner.next())
    {
      if (filter.accept(inner.get())) { return true; }
    }
    return false;
  }

  protected void closeCursor() { inner.close(); }

  private final IFilter filter;
  private final Cursor<BAlarmRecord> inner;
}
