/*
 * Drives alarm source extensions on numeric and string points of a shared test station through
 * offnormal, fault and normal transitions. It checks both the extension's live alarm state and the
 * records that the alarm service stores. alarmService starts the station and adds the service only
 * when they are missing, so every test in the JVM reuses one station and one alarm database. The
 * live state is read right after each input change. Stored records arrive later, so two helpers
 * poll the database every 50 ms for about 5 seconds. await returns the newest record in a given
 * state, and normal waits for a given number of records that are all normal.
 */
package javax.baja.alarm.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.fault.BOutOfRangeFaultAlgorithm;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.alarm.ext.offnormal.BStringChangeOfStateAlgorithm;
import javax.baja.alarm.ext.offnormal.BStringChangeOfStateFaultAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.Test;

/**
 * J30: a numeric point over its high limit raises an offnormal alarm
 * and returns to normal; past its fault limit it raises one fault alarm.
 */
public class OutOfRangeAlarmTest
{
  @Test
  public void outOfRangeAndBack() throws Exception
  {
    BAlarmService service = alarmService();
    // The low limit is set, but only the high limit is enabled. So only values above 70 go
    // offnormal.
    BOutOfRangeAlgorithm range = new BOutOfRangeAlgorithm();
    range.setLowLimit(10);
    range.setHighLimit(70);
    range.getLimitEnable().setHighLimitEnable(true);
    BAlarmSourceExt ext = new BAlarmSourceExt();
    ext.setOffnormalAlgorithm(range);
    BOutOfRangeFaultAlgorithm fault = new BOutOfRangeFaultAlgorithm();
    // Only the fault high limit of 200 is enabled. A value of 85 is offnormal but not a fault,
    // while 250 is a fault.
    fault.setLowLimit(-50);
    fault.setHighLimit(200);
    fault.getLimitEnable().setHighLimitEnable(true);
    ext.setFaultAlgorithm(fault);
    BNumericPoint point = new BNumericPoint();
    point.add("alarm", ext);
    Station.station.add("outOfRangePoint", point);
    ext.atSteadyState();

    // A value of 85 is above 70 and below 200, so the state becomes highLimit. The state and the
    // point's alarm status are checked at once, and the stored record is polled for.
    point.setIn(new BStatusNumeric(85));
    assertEquals(BAlarmState.highLimit, ext.getAlarmState());
    assertTrue(point.getOut().getStatus().isAlarm());
    BAlarmRecord rec = await(service, ext, BSourceState.offnormal);
    assertEquals("highLimit", rec.getAlarmData().gets("toState", null));

    point.setIn(new BStatusNumeric(40));
    assertEquals(BAlarmState.normal, ext.getAlarmState());
    assertTrue(!point.getOut().getStatus().isAlarm());
    // The return to normal updates the existing record, which keeps its UUID, rather than storing
    // a new one.
    assertEquals(rec.getUuid(), await(service, ext, BSourceState.normal).getUuid());

    // A value of 250 passes the fault limit. Dropping to 40 returns to normal, which leaves two
    // records, the offnormal one and the fault one, both normal.
    point.setIn(new BStatusNumeric(250));
    assertEquals(BAlarmState.fault, ext.getAlarmState());
    point.setIn(new BStatusNumeric(40));
    normal(service, ext, 2);
    // The cycle produced exactly one transition to offnormal and one to fault.
    assertEquals(1, ext.getToOffnormalTimes().getCount());
    assertEquals(1, ext.getToFaultTimes().getCount());
  }

  /**
   * After a cycle with an offnormal and a fault alarm, the next cycle's
   * return to normal stamps its own offnormal record, not the old fault.
   */
  @Test
  public void normalAfterTwoAlarmCycle() throws Exception
  {
    BAlarmService service = alarmService();
    BStringChangeOfStateAlgorithm offnormal = new BStringChangeOfStateAlgorithm();
    // In this test, "open" raises an offnormal alarm while "closed" and "locked" return to normal.
    offnormal.setExpression("^(closed|locked)$");
    BStringChangeOfStateFaultAlgorithm fault = new BStringChangeOfStateFaultAlgorithm();
    fault.setExpression(".*ERR.*");
    // With normalOnMatch false, a value containing "ERR" is a fault rather than a normal value.
    fault.setNormalOnMatch(false);
    BAlarmSourceExt ext = new BAlarmSourceExt();
    ext.setOffnormalAlgorithm(offnormal);
    ext.setFaultAlgorithm(fault);
    BStringPoint door = new BStringPoint();
    door.setIn(new BStatusString("closed"));
    door.add("alarm", ext);
    Station.station.add("outOfRangeDoor", door);
    ext.atSteadyState();
    // The sequence open, ERR42, closed gives one offnormal record and one fault record, and both
    // return to normal.
    for (String s : new String[] { "open", "ERR42", "closed" }) door.setIn(new BStatusString(s));
    List<BAlarmRecord> first = normal(service, ext, 2);
    door.setIn(new BStatusString("open"));
    door.setIn(new BStatusString("locked"));
    List<BAlarmRecord> all = normal(service, ext, 3);
    // The second cycle's return to normal must leave the normal times of the first cycle's two
    // records unchanged. Only its own new offnormal record gets stamped.
    assertEquals(first.get(0).getNormalTime(), all.get(0).getNormalTime());
    assertEquals(first.get(1).getNormalTime(), all.get(1).getNormalTime());
  }

  /**
   * A value that climbs back over the high limit during the return-to-normal delay keeps the
   * alarm; it clears one full delay after the value drops again.
   */
  @Test
  public void returnDelayAfterNewHigh() throws Exception
  {
    alarmService();
    BOutOfRangeAlgorithm range = new BOutOfRangeAlgorithm();
    range.setHighLimit(70);
    range.getLimitEnable().setHighLimitEnable(true);
    BAlarmSourceExt ext = new BAlarmSourceExt();
    ext.setOffnormalAlgorithm(range);
    // The value must stay back in range for 2000 ms before the alarm clears.
    ext.setTimeDelayToNormal(BRelTime.make(2000L));
    BNumericPoint point = new BNumericPoint();
    point.add("alarm", ext);
    Station.station.add("outOfRangeDelay", point);
    ext.atSteadyState();

    // Going above 70 and back to 40 starts the 2 s return delay.
    point.setIn(new BStatusNumeric(85));
    point.setIn(new BStatusNumeric(40));
    Thread.sleep(1000);
    // One second into that delay, the value goes high and drops again, which restarts the full
    // delay.
    point.setIn(new BStatusNumeric(85));
    point.setIn(new BStatusNumeric(40));
    // By now 2.5 s have passed since the first drop but only 1.5 s since the second. A delay that
    // had not restarted would already have cleared, so the state must still be highLimit.
    Thread.sleep(1500);
    assertEquals(BAlarmState.highLimit, ext.getAlarmState());
    // The test then polls for up to 5 s for the restarted delay to expire.
    for (int i = 0; i < 100 && ext.getAlarmState() != BAlarmState.normal; ++i) Thread.sleep(50);
    assertEquals(BAlarmState.normal, ext.getAlarmState());
  }

  /** Wait until the source has that many stored alarms, all normal. */
  static List<BAlarmRecord> normal(BAlarmService service, BAlarmSourceExt ext, int count) throws Exception
  {
    List<BAlarmRecord> recs = new ArrayList<>();
    // The loop stops once the list holds exactly count records, all normal, or after 100 passes.
    // Each pass opens a new connection and cursor, so records updated since the last pass are read
    // in their current form.
    for (int i = 0; i < 100 && !(recs.size() == count && recs.stream().allMatch(BAlarmRecord::isNormal)); ++i, Thread.sleep(50))
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null);
           Cursor<BAlarmRecord> c = conn.getAlarmsForSource(ext.getSourceOrd()))
      {
        // The list is emptied on every pass, so it only ever holds one read of the database.
        recs.clear();
        while (c.next()) recs.add((BAlarmRecord)c.get().newCopy());
      }
    // On timeout, the last records read become the failure message.
    assertTrue(recs.size() == count && recs.stream().allMatch(BAlarmRecord::isNormal), recs.toString());
    return recs;
  }

  /** Wait for the source's latest stored alarm to reach the state. */
  public static BAlarmRecord await(BAlarmService service, BAlarmSourceExt ext, BSourceState state) throws Exception
  {
    for (int i = 0; i < 100; ++i, Thread.sleep(50))
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null);
           Cursor<BAlarmRecord> c = conn.getAlarmsForSource(ext.getSourceOrd()))
      {
        BAlarmRecord last = null;
        while (c.next()) if (c.get().getTimestamp().getMillis() >= START) last = c.get();
        // The test only returns when that latest record is already in the wanted state. An earlier
        // record in that state is not enough.
        if (last != null && last.getSourceState() == state) return last;
      }
    throw new AssertionError("no " + state + " alarm");
  }

  /**
   * START is captured once, when the class is initialised, and is shared by every test that uses
   * await.
   */
  static final long START = System.currentTimeMillis();

  /** The alarm service of the running test station, started if needed. */
  public static BAlarmService alarmService() throws Exception
  {
    Nre.init();
    // The station is started only if none is running yet. Its home is stations/test under the user
    // home, created if absent.
    if (Station.station == null)
    {
      File home = new File(Nre.niagaraUserHome, "stations/test");
      home.mkdirs();
      Station.start(home, new File(home, "config.bog"), new BStation());
    }
    // The services container and the alarm service are each added only when missing, so repeated
    // calls return the same service.
    if (Station.station.get("Services") == null) Station.station.add("Services", new BServiceContainer());
    BComponent services = (BComponent)Station.station.get("Services");
    if (services.get("AlarmService") == null) services.add("AlarmService", new BAlarmService());
    return (BAlarmService)services.get("AlarmService");
  }
}
