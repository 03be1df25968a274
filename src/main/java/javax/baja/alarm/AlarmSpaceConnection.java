package javax.baja.alarm;

import java.io.IOException;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

///////////////////////////////////////////////////////////////////////////////
/**
 * AlarmSpaceConnection is a specialized object for AlarmSpace
 * database connection.  It provides the API for performing read/write
 * operations on alarm records.
 *
 */
public interface AlarmSpaceConnection extends AutoCloseable
{
  /**
   * Finish all pending operations.
   */
  public void flush();

  /**
   * Close the instance.  If intermediate writes have started
   * and finish() has not been called, then writes are flushed.
   */
  @Override
  public void close();

  /**
   * Save the alarm record in the DB.
   *
   * @param alarm The alarm record.
   * @throws IOException if the update failed.
   */
  public void append(BAlarmRecord alarm)
    throws IOException, AlarmException;

  /**
   * Update the existing alarm record in the DB, the uuid of the record must
   * match a record already written to the database.
   * <p>
   * The allowed changes are limited and enforced by caller-side checks.
   * Acceptable changes are limited to alarm data and ack state/requirements.
   * @param alarm the record to update.
   * @throws IOException if the update failed.
   */
  public void update(BAlarmRecord alarm)
    throws IOException, AlarmException;

  ////////////////////////////////////////////////////////////////
  // Query and History methods
  ////////////////////////////////////////////////////////////////

  /**
   * Return the record for the given UUID.
   *
   * @param uuid The UUID for the alarm record.
   * @return The matching alarm record, or null if it does not exist.
   *
   * @throws IOException if querying the database fails.
   */
  public BAlarmRecord getRecord(BUuid uuid)
    throws IOException;

  /**
   * Get number of records in db;
   *
   * @return number of records
   */
  public int getRecordCount();

  /**
   * Return a cursor of all alarm sources which have at least
   * one open alarm.  This method is only valid to call inside
   * a Transaction.  Because of this {@link Cursor#next() } only looks to the
   * next row and {@link Cursor#get() } gets the current row.
   *
   * @return an <code>L1Cursor</code> of BAlarmSource.  Cursor returns a maximum
   * of one BAlarmSource per alarm source, e.g., if an alarm source has 5 open
   * alarms, then only one BAlarmSource will be included.
   *
   * @throws IOException
   */
  public Cursor<BAlarmSource> getOpenAlarmSources() throws IOException;

  /**
   * Return a cursor of all open alarms.  This method if only valid to call inside
   * a Transaction.  Because of this {@link Cursor#next() } only looks to the
   * next row and {@link Cursor#get() } gets the current row.
   *
   * @return A <code>Cursor</code> of all open alarms.
   * @throws IOException
   */
  public Cursor<BAlarmRecord> getOpenAlarms() throws IOException;

  /**
   * Return a cursor of all ack-pending alarms.  This method if only valid to call inside
   * a Transaction.  Because of this {@link Cursor#next() } only looks to the
   * next row and {@link Cursor#get() } gets the current row.
   *
   * @return A <code>Cursor</code> of all ack-pending alarms.
   * @throws IOException
   */
  public Cursor<BAlarmRecord> getAckPendingAlarms() throws IOException;

  /**
   * Return a L1Cursor of all alarms for the source
   * @param alarmSource The source ord of the alarm.
   *
   * @return A cursor with all alarm for the source.
   * @throws IOException
   */
  public Cursor<BAlarmRecord> getAlarmsForSource(BOrdList alarmSource) throws IOException;

  /**
   * Return a L1Cursor of all open alarms for the source.
   * Sub-class should override if the query can be done more efficiently.
   *
   * @param alarmSource The source ord of the alarm.
   *
   * @return A cursor with all alarm for the source.
   * @throws IOException
   */
  public default Cursor<BAlarmRecord> getOpenAlarmsForSource(BOrdList alarmSource) throws IOException
  {
    // Call kernel implementation (will do query)
    Cursor<BAlarmRecord> c = getAlarmsForSource(alarmSource);

    // Filtering wrapper over the full source cursor, so closed alarms are skipped without a second
    // query.
    return new Cursor<BAlarmRecord>()
    {
      @Override
      public Context getContext() { return c.getContext(); }

      @Override
      public boolean next()
      {
        // Consume alarms until we hit an
        // open one. If we run out of
        // alarms return false
        while(c.next())
        {
          // The wrapped cursor has already advanced, so get() here and in the wrapper's get()
          // return the same row.
          BAlarmRecord ar = c.get();

          // Stops on the first open record, leaving the inner cursor positioned on it for get();
          // closed records are consumed and never returned.
          if(ar.isOpen()) return true;
        }

        // Reached only when the inner cursor is exhausted; later calls keep returning false
        // because the inner next() does.
        return false;
      }

      @Override
      public BAlarmRecord get()
      {
        // Valid only after next() returned true; otherwise this yields whatever row the inner
        // cursor is on.
        return c.get();
      }

      @Override
      public void close()
      {
        // Closing the wrapper is the only way the inner cursor gets closed, so callers must close
        // this one.
        c.close();
      }
    };
  }

  /**
   * Return a L1Cursor with all sources that match the query.
   * This method is only valid to call inside a Transaction.
   * Because of this {@link Cursor#next() } only looks to the
   * next row and {@link Cursor#get() } gets the current row.
   *
   * @return A cursor with all alarm source with an open alarm.
   * @throws IOException
   * @throws AlarmException
   */
  public Cursor<BAlarmRecord> scan()
    throws IOException, AlarmException;

  /**
   * Query for records in the given time range.
   * @param startTime - earliest time bound
   * @param endTime - latest time bound
   * @return L1Cursor of records matching the given criteria
   */
  public Cursor<BAlarmRecord> timeQuery(BAbsTime startTime, BAbsTime endTime)
      throws IOException, AlarmException;
}
