/*
 * Sets up the loopback fox session from foxToSelf and captures every message on the "audit"
 * logger. It checks the alarm database seen through BFoxAlarmDatabase against the local one:
 * count, one record, a scan and a clear. A station recipient then forwards a record through the
 * same remote station. Last, a wrong password makes a connect fail, and the captured messages must
 * read login, clear and failed login in that order.
 */
package com.tridium.alarm.fox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.alarm.BStationRecipient;
import com.tridium.alarm.ConsoleRecipientTest;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.BAuditService;
import com.tridium.sys.station.Station;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.security.BAes256PasswordEncoder;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.BFacets;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

/**
 * J34: the test station opens a fox session to itself over a loopback socket; its alarm
 * database answers through BAlarmDbChannel (requests and a circuit) and clears a record
 * asked for, and a station recipient forwards an alarm into it through the remote station.
 * J23: the station's audit service writes a line for the log-in, a clear over fox and a
 * failed log-in.
 */
public class FoxAlarmDbTest
{
  @Test
  public void remoteAlarmDbAndForward() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    // A thread-safe list, since the handler may publish from other threads while the test reads
    // it.
    List<String> audited = new CopyOnWriteArrayList<>();
    Logger.getLogger("audit").addHandler(new Handler()
    {
      public void publish(LogRecord r) { audited.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    });
    // The audit service is added before the session exists, so the login is recorded.
    Station.station.get("Services").asComponent().add("AuditService", new BAuditService());
    BNiagaraStation station = ConsoleRecipientTest.foxToSelf();

    BAlarmRecord rec = record("a");
    int count;
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      conn.append(rec);
      // The count is taken after the append, so the remote count must equal it and drop by one
      // after the clear.
      count = conn.getRecordCount();
    }
    // Every call on this connection travels over the fox session to the local database.
    try (AlarmDbConnection remote = new BFoxAlarmDatabase(station.getSession()).getDbConnection(null))
    {
      assertEquals(count, remote.getRecordCount());
      assertEquals(rec.getAlarmData(), remote.getRecord(rec.getUuid()).getAlarmData());
      boolean scanned = false;
      try (Cursor<BAlarmRecord> c = remote.scan()) { while (c.next()) scanned |= c.get().getUuid().equals(rec.getUuid()); }
      assertTrue(scanned);
      remote.clearRecord(rec.getUuid(), null);
      // The clear happens on the station side, so the local database is polled until the record is
      // gone.
      for (int i = 0; i < 100 && stored(service, rec); ++i) Thread.sleep(50);
      assertEquals(count - 1, remote.getRecordCount());
    }

    BAlarmRecord fwd = record("b");
    BStationRecipient recipient = new BStationRecipient();
    // "self" is the name foxToSelf gives the station in the network.
    recipient.setRemoteStation("self");
    recipient.handleAlarm(fwd);
    for (int i = 0; i < 100 && !stored(service, fwd); ++i) Thread.sleep(50);
    assertTrue(stored(service, fwd));

    // Waits until the login and clear lines are in before the failed login, so the three lines
    // arrive in the order the regex requires.
    for (int i = 0; i < 100 && audited.size() < 2; ++i) Thread.sleep(50);
    station.getClientConnection().set(BFoxClientConnection.credentials,
      new BUsernameAndPassword("fox", BPassword.make("wrong", BAes256PasswordEncoder.ENCODING_TYPE)));
    assertThrows(IOException.class, () -> station.getSession().connect());
    String all = String.join("\n", audited);
    // Exactly these three lines in this order must match; any extra audit message makes the match
    // fail.
    assertTrue(all.matches("Login .* true by fox\nInvoked Alarm Database Clear .* by fox\nLogin Failure .* false by fox"), all);
  }

  static BAlarmRecord record(String name)
  {
    BAlarmRecord r = new BAlarmRecord(BUuid.make());
    r.setSource(BOrdList.make(BOrd.make("station:|slot:/foxDb/" + name)));
    r.setSourceState(BSourceState.offnormal);
    r.setAlarmData(BFacets.make("msgText", "foxDb " + name));
    return r;
  }

  static boolean stored(BAlarmService service, BAlarmRecord rec) throws Exception
  {
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      // A null lookup means the record is not stored.
      return conn.getRecord(rec.getUuid()) != null;
    }
  }
}
