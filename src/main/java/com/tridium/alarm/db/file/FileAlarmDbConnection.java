/*
 * Gives callers a connection to a file alarm database. Reads and queries check that the database
 * is open and then go straight to the database's AlarmStore. Each change is first recorded as an
 * encoded DataRecoveryAlarmEvent with the data recovery service and then applied to the store. The
 * service is looked up once per connection and kept only if enabled; if it reports a fault, the
 * connection drops it and keeps writing to the store without journaling. Clear operations also
 * send an audit event with record counts before and after when a system auditor is present, and
 * flush and close do nothing.
 */
package com.tridium.alarm.db.file;

import com.tridium.sys.Nre;
import com.tridium.sys.schema.Fw;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmException;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSource;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.DataRecoveryServiceInFaultException;
import javax.baja.naming.BOrdList;
import javax.baja.security.AuditEvent;
import javax.baja.security.Auditor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

/**
 * This class handles the connection to the file alarm database.
 *
 */
public class FileAlarmDbConnection extends AlarmDbConnection
{
  FileAlarmDbConnection(BFileAlarmDatabase db, Context cx)
  {
    this.db = db;
    this.cx = cx;

    try
    {
      // If the service is missing, the exception is ignored and the field stays null; if it is
      // present but disabled, the field is set to null. Either way, later writes skip journaling.
      dataRecoveryService = (BIDataRecoveryService)Sys.getService(BIDataRecoveryService.TYPE);
      if (!dataRecoveryService.isEnabled())
        dataRecoveryService = null;
    }
    catch (ServiceNotFoundException snfe) { }
  }

  public BAlarmDatabase getAlarmDatabase()
  {
    return db;
  }

  private AlarmStore getAlarmStore()
  {
    // Fetched lazily through the fw hook on first use and cached for the life of the connection.
    if (alarmStore == null)
      alarmStore = (AlarmStore)db.fw(Fw.GET_ALARM_STORE, null, null, null, null);
    return alarmStore;
  }

  //////////////////////////////////////////////////////////////////
  // AlarmDbConnection
  //////////////////////////////////////////////////////////////////

  public void flush()
  {
  }

  public void close()
  {
  }

  public void append(BAlarmRecord rec)
    throws IOException, AlarmException
  {
    db.assertOpen();

    // The event is encoded and journaled before the store write below, so the journal receives the
    // change before the store does.
    DataRecoveryAlarmEvent event = new DataRecoveryAlarmEvent.Append(rec);

    try
    {
      if (dataRecoveryService != null)
        dataRecoveryService.append(db, rec.getUuid(), event.encode());
    }
    catch(DataRecoveryServiceInFaultException ce)
    {
      // Setting the field to null turns off journaling for every later write on this connection,
      // not just this one; the store write below still proceeds.
      dataRecoveryService = null;
      LOG.log(Level.WARNING, "DataRecoveryService in fault, could not append alarm event " + event + ". Stopped data recovery alarm recording.", ce);
    }

    // The store append runs whether or not journaling succeeded.
    getAlarmStore().append(rec);
  }

  public void update(BAlarmRecord rec)
    throws IOException, AlarmException
  {
    db.assertOpen();

    DataRecoveryAlarmEvent event = new DataRecoveryAlarmEvent.Update(rec);

    try
    {
      // Journaled under the record uuid, the same key append uses.
      if (dataRecoveryService != null)
        dataRecoveryService.update(db, rec.getUuid(), event.encode());
    }
    catch(DataRecoveryServiceInFaultException ce)
    {
      dataRecoveryService = null;
      LOG.log(Level.WARNING, "DataRecoveryService in fault, could not append alarm event " + event + ". Stopped data recovery alarm recording.", ce);
    }

    getAlarmStore().update(rec);
  }

  public synchronized int getRecordCount()
  {
    db.assertOpen();
    return getAlarmStore().getRecordCount();
  }

  public synchronized int getOpenRecordCount(BOrdList source)
  {
    db.assertOpen();
    return getAlarmStore().getOpenCount(source);
  }

  public synchronized int getOpenAckPendingRecordCount(BOrdList source)
  {
    db.assertOpen();
    return getAlarmStore().getOpenAckPendCount(source);
  }

  public synchronized int getOpenUnackedRecordCount(BOrdList source)
  {
    db.assertOpen();
    return getAlarmStore().getOpenUnackCount(source);
  }

  public synchronized int getOpenAckedRecordCount(BOrdList source)
  {
    db.assertOpen();
    return getAlarmStore().getOpenAckCount(source);
  }

  public synchronized BAlarmRecord getRecord(BUuid uuid)
    throws IOException
  {
    db.assertOpen();
    return getAlarmStore().getRecord(uuid);
  }

  public synchronized Cursor<BAlarmRecord> getOpenAlarms() throws IOException
  {
    db.assertOpen();
    return getAlarmStore().getOpenAlarms();
  }

  public synchronized Cursor<BAlarmSource> getOpenAlarmSources() throws IOException
  {
    // The static flag, fixed at class load, chooses between the store's own source cursor, which
    // uses the context this connection was created with, and the superclass's default
    // implementation.
    if (efficient)
    {
      db.assertOpen();
      return getAlarmStore().getAlarmSources(cx);
    }
    else
    {
      return super.getOpenAlarmSources();
    }
  }

  public Cursor<BAlarmRecord> getAckPendingAlarms() throws IOException
  {
    db.assertOpen();
    return getAlarmStore().getAckPendingAlarms();
  }

  public Cursor<BAlarmRecord> getAlarmsForSource(BOrdList alarmSrc) throws IOException
  {
    db.assertOpen();
    return getAlarmStore().getAlarmsForSource(alarmSrc);
  }

  public Cursor<BAlarmRecord> getOpenAlarmsForSource(BOrdList alarmSrc) throws IOException
  {
    db.assertOpen();
    return getAlarmStore().getOpenAlarmsForSource(alarmSrc);
  }

  public Cursor<BAlarmRecord> scan()
    throws IOException, AlarmException
  {
    db.assertOpen();
    return getAlarmStore().scan();
  }

  public Cursor<BAlarmRecord> timeQuery(BAbsTime start, BAbsTime end)
    throws IOException, AlarmException
  {
    db.assertOpen();
    return getAlarmStore().timeQuery(start, end);
  }

  public void clearAllRecords(Context cx)
    throws IOException
  {
    db.assertOpen();

    DataRecoveryAlarmEvent event = new DataRecoveryAlarmEvent.ClearAll();

    try
    {
      // Clear-all entries use a fixed string key rather than a record uuid.
      if (dataRecoveryService != null)
        dataRecoveryService.append(db, BString.make("clearAll"), event.encode());
    }
    catch (DataRecoveryServiceInFaultException ce)
    {
      dataRecoveryService = null;
      LOG.log(Level.WARNING, "DataRecoveryService in fault, could not append alarm event " + event + ". Stopped data recovery alarm recording.", ce);
    }

    Auditor auditor = Nre.auditor;
    // Counted before and after the clear through getRecordCount, which also checks that the
    // database is open; for example, the audit can show 120 records before and 0 after.
    int oldCount = getRecordCount();
    getAlarmStore().clearAllRecords(cx);

    if (auditor != null)
    {
      // The audit user is the empty string when no context or user is given.
      String userName = "";
      if (cx != null && cx.getUser() != null)
        userName = cx.getUser().getUsername();
      auditor.audit(new AuditEvent("Invoked", "Alarm Database", "Clear",
                                   Integer.toString(oldCount) + " records",
                                   Integer.toString(getRecordCount()) + " records",
                                   userName));
    }
  }

  public void clearOldRecords(BAbsTime before, Context cx)
    throws IOException
  {
    db.assertOpen();

    DataRecoveryAlarmEvent event = new DataRecoveryAlarmEvent.ClearOld(before);

    try
    {
      if (dataRecoveryService != null)
        dataRecoveryService.append(db, BLong.make(Clock.ticks()), event.encode());
    }
    catch (DataRecoveryServiceInFaultException ce)
    {
      dataRecoveryService = null;
      LOG.log(Level.WARNING, "DataRecoveryService in fault, could not append alarm event " + event + ". Stopped data recovery alarm recording.", ce);
    }

    Auditor auditor = Nre.auditor;
    int oldCount = getRecordCount();
    getAlarmStore().clearOldRecords(before, cx);
    if (auditor != null)
    {
      String userName = "";
      if (cx != null && cx.getUser() != null)
        userName = cx.getUser().getUsername();
      auditor.audit(new AuditEvent("Invoked", "Alarm Database", "Clear before " + before.toString(BAlarmRecord.TIMESTAMP_FACETS),
                                   Integer.toString(oldCount) + " records",
                                   Integer.toString(getRecordCount()) + " records",
                                   userName));
    }
  }

  public void clearRecord(BUuid uuid, Context cx)
    throws IOException
  {
    // A null uuid or a null-valued uuid makes the call return with no open check, journal entry,
    // store change or audit.
    if (uuid != null && !uuid.isNull())
    {
      db.assertOpen();

      DataRecoveryAlarmEvent event = new DataRecoveryAlarmEvent.ClearRecord(uuid);

      try
      {
        if (dataRecoveryService != null)
          dataRecoveryService.append(db, uuid, event.encode());
      }
      catch (DataRecoveryServiceInFaultException ce)
      {
        dataRecoveryService = null;
        LOG.log(Level.WARNING, "DataRecoveryService in fault, could not append alarm event " + event + ". Stopped data recovery alarm recording.", ce);
      }

      Auditor auditor = Nre.auditor;
      int oldCount = getRecordCount();
      getAlarmStore().clearRecord(uuid, cx);

      if (auditor != null)
      {
        String userName = "";
        if (cx != null && cx.getUser() != null)
          userName = cx.getUser().getUsername();
        auditor.audit(new AuditEvent("Invoked", "Alarm Database", "Clear record " + uuid,
                                     Integer.toString(oldCount) + " records",
                                     Integer.toString(getRecordCount()) + " records",
                                     userName));
      }
    }
  }

  private static boolean getEfficientConfiguration()
  {
    // The system property is read inside a privileged block so the lookup runs with this code's
    // own permissions.
    String sysProp = AccessController.doPrivileged(new PrivilegedAction<String>()
                                                     {
                                                       public String run()
                                                       {
                                                         return System.getProperty("niagara.fileAlarm.enableCachedSources");
                                                       }
                                                     });
    boolean tempSetting;

    if (sysProp == null)
    {
      // With the property unset, the flag defaults to true only when the host id contains a fixed
      // marker or the host model equals a fixed value.
      tempSetting = Sys.getHostId().contains("TITAN") || Nre.getHostModel().equals("Workstation");
    }
    else
    {
      // Boolean.parseBoolean gives true only for "true", ignoring case; any other value that is
      // set turns the feature off.
      tempSetting = Boolean.parseBoolean(sysProp);
    }
    return tempSetting;
  }

  /**
   * Computed once when the class loads, so a later change to the property does not affect running
   * connections.
   */
  private static final boolean efficient = getEfficientConfiguration();
  private BFileAlarmDatabase db;
  /**
   * The context given at construction, used only by getOpenAlarmSources; the clear methods use
   * their own parameter of the same name.
   */
  private Context cx;
  private AlarmStore alarmStore;
  private BIDataRecoveryService dataRecoveryService;
  public static final Logger LOG = Logger.getLogger("alarm.dbConnection");
}
