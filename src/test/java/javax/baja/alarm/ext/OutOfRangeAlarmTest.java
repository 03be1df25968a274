package javax.baja.alarm.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.sys.Nre;
import com.tridium.sys.station.Station;

import java.io.File;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Cursor;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.Test;

/**
 * J30: a numeric point over its high limit raises an offnormal alarm
 * and returns to normal.
 */
public class OutOfRangeAlarmTest
{
  @Test
  public void outOfRangeAndBack() throws Exception
  {
    BAlarmService service = alarmService();
    BOutOfRangeAlgorithm range = new BOutOfRangeAlgorithm();
    range.setLowLimit(10);
    range.setHighLimit(70);
    range.getLimitEnable().setHighLimitEnable(true);
    BAlarmSourceExt ext = new BAlarmSourceExt();
    ext.setOffnormalAlgorithm(range);
    BNumericPoint point = new BNumericPoint();
    point.add("alarm", ext);
    Station.station.add("j30Point", point);
    ext.atSteadyState();

    point.setIn(new BStatusNumeric(85));
    assertEquals(BAlarmState.highLimit, ext.getAlarmState());
    assertTrue(point.getOut().getStatus().isAlarm());
    BAlarmRecord rec = await(service, ext, BSourceState.offnormal);
    assertEquals("highLimit", rec.getAlarmData().gets("toState", null));

    point.setIn(new BStatusNumeric(40));
    assertEquals(BAlarmState.normal, ext.getAlarmState());
    assertTrue(!point.getOut().getStatus().isAlarm());
    assertEquals(rec.getUuid(), await(service, ext, BSourceState.normal).getUuid());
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
        if (last != null && last.getSourceState() == state) return last;
      }
    throw new AssertionError("no " + state + " alarm");
  }

  static final long START = System.currentTimeMillis();

  /** The alarm service of the running test station, started if needed. */
  public static BAlarmService alarmService() throws Exception
  {
    Nre.init();
    if (Station.station == null)
    {
      File home = new File(Nre.niagaraUserHome, "stations/test");
      home.mkdirs();
      Station.start(home, new File(home, "config.bog"), new BStation());
    }
    if (Station.station.get("Services") == null) Station.station.add("Services", new BServiceContainer());
    BComponent services = (BComponent)Station.station.get("Services");
    if (services.get("AlarmService") == null) services.add("AlarmService", new BAlarmService());
    return (BAlarmService)services.get("AlarmService");
  }
}
