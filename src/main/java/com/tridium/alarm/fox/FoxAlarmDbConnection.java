package com.tridium.alarm.fox;

import com.tridium.fox.sys.BFoxChannelRegistry;

import java.io.IOException;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSource;
import javax.baja.bql.BqlQuery;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

/**
 * Forwards each supported alarm database operation to the "alarmdb" channel of the proxy's fox
 * session. The channel is looked up on first use and cached for the life of the connection.
 * Update, the record count, single-record lookup, scan, time and BQL queries, and the three clear
 * operations go to the channel. Append and the open, ack-pending and per-source cursors throw
 * UnsupportedOperationException. Every forwarded call passes AlarmException through and wraps any
 * other failure in one. flush and close do nothing, so closing does not release the channel.
 */
public class FoxAlarmDbConnection
  extends AlarmDbConnection
{
  /**
   * Package-private; BFoxAlarmDatabase.getDbConnection builds it.
   */
  FoxAlarmDbConnection(BFoxAlarmDatabase db, Context cx)
  {
    this.db = db;
    this.cx = cx;
  }

  @Override
  public BAlarmDatabase getAlarmDatabase()
  {
    return db;
  }

  public BAlarmDbChannel getChannel()
  {
    // The lookup runs only until a channel has been found; after that the cached one is returned.
    if (channel == null)
    {
      try
      {
        // This is the same lookup that BFoxAlarmDatabase.getChannel makes, but here the result is
        // cached.
        channel = (BAlarmDbChannel) db.getFoxSession().getConnection().getChannels().get("alarmdb", BAlarmDbChannel.TYPE);
      }
      catch (Exception e)
      {
        // When the lookup throws, this registers a new "alarmdb" prototype and tries again; if the
        // retry throws, that exception propagates.
        BFoxChannelRegistry.getPrototype().add("alarmdb", new BAlarmDbChannel());
        channel = (BAlarmDbChannel) db.getFoxSession().getConnection().getChannels().get("alarmdb", BAlarmDbChannel.TYPE);
      }
    }
    return channel;
  }

////////////////////////////////////////////////////////////////
// Open/close
////////////////////////////////////////////////////////////////

  @Override
  public void flush()
  {
  }

  @Override
  public void close()
  {
  }

////////////////////////////////////////////////////////////////
// Append/update
////////////////////////////////////////////////////////////////

  @Override
  public void append(BAlarmRecord rec)
    throws AlarmException
  {
    // Records cannot be appended through this connection.
    throw new UnsupportedOperationException();
  }

  @Override
  public void update(BAlarmRecord rec)
    throws IOException, AlarmException
  {
    try
    {
      // The record is sent to the channel; if that fails, an AlarmException is thrown rather than
      // an IOException.
      getChannel().update(rec);
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }

  }

////////////////////////////////////////////////////////////////
// Queries
////////////////////////////////////////////////////////////////

  @Override
  public synchronized int getRecordCount()
  {
    try
    {
      // The count comes from the remote database through the channel and is not cached locally.
      return getChannel().getRecordCount();
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }
  }

  @Override
  public synchronized BAlarmRecord getRecord(BUuid uuid)
    throws IOException
  {
    try
    {
      // Whatever the channel returns is passed on, including null, which BFoxAlarmResolver treats
      // as an unresolved uuid.
      return getChannel().getRecord(uuid);
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }
  }

  @Override
  public synchronized Cursor<BAlarmSource> getOpenAlarmSources()
    throws IOException
  {
    // These open-alarm, ack-pending and per-source queries all fail on this connection.
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized Cursor<BAlarmRecord> getOpenAlarms()
    throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Cursor<BAlarmRecord> getAckPendingAlarms()
    throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Cursor<BAlarmRecord> getAlarmsForSource(BOrdList alarmSource)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Cursor<BAlarmRecord> getOpenAlarmsForSource(BOrdList alarmSource)
    throws IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Cursor<BAlarmRecord> scan()
    throws IOException, AlarmException
  {
    try
    {
      // The cursor comes from the channel and is returned as is, with no local copy.
      return getChannel().scan();
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }
  }

  @Override
  public Cursor<BAlarmRecord> timeQuery(BAbsTime start, BAbsTime end)
    throws IOException, AlarmException
  {
    try
    {
      // The start and end bounds are sent unchanged, so the channel decides whether each bound is
      // inclusive.
      return getChannel().timeQuery(start, end);
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }
  }

  @Override
  public Cursor<BAlarmRecord> doBqlQuery(BqlQuery query)
    throws IOException, AlarmException
  {
    try
    {
      // doBqlQuery is the hook that the base class's BQL handling reaches; the query is sent whole
      // to the channel.
      return getChannel().bqlQuery(query);
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Maintenance
////////////////////////////////////////////////////////////////

  @Override
  public void clearAllRecords(Context cx)
    throws IOException
  {
    try
    {
      // The Context argument is not passed to the channel in this method or the two clear methods
      // below.
      getChannel().clearAllRecords();
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }
  }

  @Override
  public void clearOldRecords(BAbsTime before, Context cx)
    throws IOException
  {
    try
    {
      // Only the cutoff time is sent; the channel decides which records count as older.
      getChannel().clearOldRecords(before);
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }
  }

  @Override
  public void clearRecord(BUuid uuid, Context cx)
    throws IOException
  {
    try
    {
      getChannel().clearRecord(uuid);
    }
    catch (Exception e)
    {
      if( e instanceof AlarmException )
        throw (AlarmException)e;

      throw new AlarmException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BFoxAlarmDatabase db;
  /**
   * Null until the first getChannel call succeeds.
   */
  private BAlarmDbChannel channel = null;
  private Context cx;
}
