package com.tridium.alarm.fox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.alarm.BStationRecipient;
import com.tridium.alarm.ConsoleRecipientTest;
import com.tridium.nd.BNiagaraStation;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

/**
 * J34: the test station opens a fox session to itself over a loopback socket; its alarm
 * database answers through BAlarmDbChannel (requests and a circuit), and a station
 * recipient forwards an alarm into it through the remote station.
 */
public class FoxAlarmDbTest
{
  @Test
  public void remoteAlarmDbAndForward() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    BNiagaraStation station = ConsoleRecipientTest.foxToSelf();

    BAlarmRecord rec = record("a");
    int count;
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      conn.append(rec);
      count = conn.getRecordCount();
    }
    try (AlarmDbConnection remote = new BFoxAlarmDatabase(station.getSession()).getDbConnection(null))
    {
      assertEquals(count, remote.getRecordCount());
      assertEquals(rec.getAlarmData(), remote.getRecord(rec.getUuid()).getAlarmData());
      boolean scanned = false;
      try (Cursor<BAlarmRecord> c = remote.scan()) { while (c.next()) scanned |= c.get().getUuid().equals(rec.getUuid()); }
      assertTrue(scanned);
    }

    BAlarmRecord fwd = record("b");
    BStationRecipient recipient = new BStationRecipient();
    recipient.setRemoteStation("self");
    recipient.handleAlarm(fwd);
    for (int i = 0; i < 100 && !stored(service, fwd); ++i) Thread.sleep(50);
    assertTrue(stored(service, fwd));
  }

  static BAlarmRecord record(String name)
  {
    BAlarmRecord r = new BAlarmRecord(BUuid.make());
    r.setSource(BOrdList.make(BOrd.make("station:|slot:/j34/" + name)));
    r.setSourceState(BSourceState.offnormal);
    r.setAlarmData(BFacets.make("msgText", "j34 " + name));
    return r;
  }

  static boolean stored(BAlarmService service, BAlarmRecord rec) throws Exception
  {
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      return conn.getRecord(rec.getUuid()) != null;
    }
  }
}
