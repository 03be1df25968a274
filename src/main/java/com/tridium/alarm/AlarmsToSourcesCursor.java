/*
 * Drains a cursor of alarms into one BAlarmSource per distinct source ord list, keeping a copy of
 * the record with the latest timestamp. The sources are then sorted and served through an array
 * cursor that shares the alarm cursor's context.
 */
package com.tridium.alarm;

import java.util.HashMap;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSource;
import javax.baja.collection.AbstractCursor;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BObjectArrayCursor;

/**
 * AlarmsToSourcesCursor turns a cursor of alarms into a sorted cursor of
 * alarm sources, each holding the latest alarm of its source.
 */
public class AlarmsToSourcesCursor extends AbstractCursor<BAlarmSource>
{

  public AlarmsToSourcesCursor(Cursor<BAlarmRecord> alarms)
  {
    this.alarms = alarms;
  }

  protected BAlarmSource doGet()
  {
    return sources.get();
  }

  public Context getContext()
  {
    return alarms.getContext();
  }

  protected boolean advanceCursor()
  {
    // Loading is lazy, and the first advance consumes the whole alarm cursor.
    if (sources == null)
      sources = load();

    return sources.next();
  }

  protected void closeCursor()
  {
    alarms.close();
    // sources is still null if the cursor was never advanced.
    if (sources != null) sources.close();
  }

  private Cursor<BAlarmSource> load()
  {
    HashMap<BOrdList, BAlarmSource> sourceMap = new HashMap<BOrdList, BAlarmSource>();

    while (alarms.next())
    {
      BAlarmRecord rec = alarms.get();
      BOrdList sourceOrdList = rec.getSource();
      BAlarmSource source = sourceMap.get(sourceOrdList);
      if (source == null)
      {
        // Records are copied because the input cursor may hand back one reused record object.
        source = new BAlarmSource(sourceOrdList, (BAlarmRecord)rec.newCopy(true));
        sourceMap.put(sourceOrdList, source);
      }
      else
      {
        // Only a strictly later timestamp replaces the current alarm, so of two records with equal
        // times the first one seen is kept.
        if (rec.getTimestamp().isAfter(source.getCurrentAlarm().getTimestamp()))
          source.setCurrentAlarm((BAlarmRecord)rec.newCopy(true));
      }
    }

    BAlarmSource[] sources  = sourceMap.values().toArray(new BAlarmSource[sourceMap.size()]);

    // The same array is passed as both keys and values, so sources are sorted in place by
    // SourceComparator.
    SortUtil.sort(sources, sources, new BAlarmSource.SourceComparator());
    return (Cursor<BAlarmSource>)new BObjectArrayCursor(sources, alarms.getContext());
  }

  private final Cursor<BAlarmRecord> alarms;
  private Cursor<BAlarmSource> sources;
}
