package javax.baja.alarm;

import com.tridium.alarm.AlarmsToSourcesCursor;

import java.io.IOException;

import javax.baja.bql.BqlQuery;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/**
 * AlarmDbConnection is a connection to an alarm database: it reads,
 * writes, queries and clears alarm records.
 */
public abstract class AlarmDbConnection
  implements AlarmSpaceConnection
{
  /**
   * Get the database of this connection.
   */
  public abstract BAlarmDatabase getAlarmDatabase();

  /**
   * The sources of the open alarms, each with its latest open alarm.
   */
  public Cursor<BAlarmSource> getOpenAlarmSources()
    throws IOException
  {
    // Wraps the open-alarm cursor, so only sources with at least one open alarm appear.
    return new AlarmsToSourcesCursor(getOpenAlarms());
  }

  /**
   * Run a query over all records of the database.
   */
  public Cursor<BAlarmRecord> doBqlQuery(BqlQuery query)
    throws IOException, AlarmException
  {
    // The query runs over a full scan with a null context, so its cost grows with the number of
    // records.
    return query.filter(scan(), null);
  }

  /**
   * Remove every record.
   */
  public abstract void clearAllRecords(Context cx)
    throws IOException;

  /**
   * Remove the records older than the given time.
   */
  public abstract void clearOldRecords(BAbsTime before, Context cx)
    throws IOException;

  /**
   * Remove the record with the given id.
   */
  public abstract void clearRecord(BUuid uuid, Context cx)
    throws IOException;
}
