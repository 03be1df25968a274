package javax.baja.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.sys.station.Station;

import org.junit.jupiter.api.Test;

/**
 * J31: an alarm routed through its alarm class into the database and
 * to a linked recipient, then acked through the recipient.
 */
public class AlarmRoutingTest
{
  /** A recipient that keeps what it is sent. */
  public static class BTestRecipient extends BAlarmRecipient
  {
    public void handleAlarm(BAlarmRecord rec) { received.add((BAlarmRecord)rec.newCopy()); }
    final List<BAlarmRecord> received = new CopyOnWriteArrayList<>();
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BTestRecipient.class);
  }

  @Test
  public void routeAndAck() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    BAlarmClass hvac = new BAlarmClass();
    service.add("hvac", hvac);
    BTestRecipient recipient = new BTestRecipient();
    service.add("j31Recipient", recipient);
    recipient.add("link", new BLink(hvac.getHandleOrd(), "alarm", "routeAlarm", true));

    BOutOfRangeAlgorithm range = new BOutOfRangeAlgorithm();
    range.setLowLimit(10);
    range.getLimitEnable().setLowLimitEnable(true);
    BAlarmSourceExt ext = new BAlarmSourceExt();
    ext.setAlarmClass("hvac");
    ext.setOffnormalAlgorithm(range);
    BNumericPoint point = new BNumericPoint();
    point.add("alarm", ext);
    Station.station.add("j31Point", point);
    ext.atSteadyState();
    point.setIn(new BStatusNumeric(2));

    BAlarmRecord stored = OutOfRangeAlarmTest.await(service, ext, BSourceState.offnormal);
    assertEquals("hvac", stored.getAlarmClass());
    assertEquals(BAckState.unacked, stored.getAckState());
    assertTrue(await(recipient, 1).getUuid().equals(stored.getUuid()));

    recipient.routeAlarmAck(stored);
    BAlarmRecord acked = await(recipient, 2);
    assertEquals(BAckState.acked, acked.getAckState());
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      assertEquals(BAckState.acked, conn.getRecord(stored.getUuid()).getAckState());
    }
  }

  /** Wait for the recipient's count-th alarm. */
  static BAlarmRecord await(BTestRecipient r, int count) throws Exception
  {
    for (int i = 0; i < 100 && r.received.size() < count; ++i) Thread.sleep(50);
    assertEquals(count, r.received.size());
    return r.received.get(count - 1);
  }
}
