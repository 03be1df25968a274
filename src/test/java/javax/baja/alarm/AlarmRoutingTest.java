package javax.baja.alarm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BLink;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.Queue;

import com.tridium.sys.schema.Fw;
import com.tridium.sys.station.Station;

import org.junit.jupiter.api.Test;

/**
 * J31: an alarm routed through its alarm class into the database and
 * to a linked recipient, then acked through the recipient, with the
 * class's counts kept; an unknown class name routes through the default
 * class; unacked alarms escalate.
 */
public class AlarmRoutingTest
{
  /** A recipient that keeps what it is sent. */
  public static class BTestRecipient extends BAlarmRecipient
  {
    /**
     * A copy is kept, so later changes to the routed record do not alter what was received. The
     * list allows the test thread to read while alarms are being added.
     */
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
    service.add("routingRecipient", recipient);
    // Links the class's alarm topic to the recipient's routeAlarm action, so every alarm of hvac
    // reaches the recipient.
    recipient.add("link", new BLink(hvac.getHandleOrd(), "alarm", "routeAlarm", true));
    BAlarmClass defaults = service.getDefaultAlarmClass();
    // Taken before routing, to show at the end that nothing routed through hvac touched the
    // default class.
    int[] defaultCounts = { defaults.getTotalAlarmCount(), defaults.getOpenAlarmCount(),
                            defaults.getInAlarmCount(), defaults.getUnackedAlarmCount() };

    BNumericPoint point = point("routingPoint", "hvac");
    BAlarmSourceExt ext = (BAlarmSourceExt)point.get("alarm");
    // The input is 2, below the low limit of 10, so the point goes offnormal.
    point.setIn(new BStatusNumeric(2));

    BAlarmRecord stored = OutOfRangeAlarmTest.await(service, ext, BSourceState.offnormal);
    assertEquals("hvac", stored.getAlarmClass());
    assertEquals(BAckState.unacked, stored.getAckState());
    assertTrue(await(recipient, 1).getUuid().equals(stored.getUuid()));
    // The order is total, open, in alarm, unacked.
    counts(hvac, 1, 1, 1, 1);

    recipient.routeAlarmAck(stored);
    BAlarmRecord acked = await(recipient, 2);
    assertEquals(BAckState.acked, acked.getAckState());
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      assertEquals(BAckState.acked, conn.getRecord(stored.getUuid()).getAckState());
    }
    // The ack clears unacked but leaves the alarm open and in alarm.
    counts(hvac, 1, 1, 1, 0);
    point.setIn(new BStatusNumeric(40));
    // The return to normal is routed as a third record that needs its own ack, so unacked is 1
    // again.
    counts(hvac, 1, 1, 0, 1);
    recipient.routeAlarmAck(await(recipient, 3));
    // Once the normal alarm is acked, nothing stays open.
    counts(hvac, 1, 0, 0, 0);
    point.setIn(new BStatusNumeric(2));
    point.setIn(new BStatusNumeric(40));
    // A second offnormal and normal cycle adds to the total and leaves one open, unacked alarm.
    counts(hvac, 2, 1, 0, 1);
    counts(defaults, defaultCounts);
  }

  /**
   * An alarm whose class name no class has goes through the default
   * class, returns to normal and is acked.
   */
  @Test
  public void unknownClassName() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    BNumericPoint point = point("routingUnknown", "noSuchClass");
    BAlarmSourceExt ext = (BAlarmSourceExt)point.get("alarm");
    OutOfRangeAlarmTest.await(service, ext, BSourceState.offnormal);
    point.setIn(new BStatusNumeric(40));
    BAlarmRecord rec = OutOfRangeAlarmTest.await(service, ext, BSourceState.normal);
    service.ackAlarm(rec);
    // The ack is stored asynchronously. This re-reads the stored record for up to 100 × 50 ms.
    for (int i = 0; i < 100 && !rec.isAcknowledged(); ++i, Thread.sleep(50))
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { rec = conn.getRecord(rec.getUuid()); }
    assertTrue(rec.isAcknowledged());
    assertEquals("defaultAlarmClass", rec.getAlarmClass());
  }

  /**
   * An unacked alarm is routed again through its class with each
   * enabled escalation level once that level's delay has passed; a
   * disabled level is skipped and an acked alarm is not escalated.
   */
  @Test
  public void escalation() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    BAlarmClass esc = new BAlarmClass();
    esc.setEscalationLevel1Enabled(true);
    esc.setEscalationLevel2Enabled(true);
    service.add("esc", esc);
    BTestRecipient recipient = new BTestRecipient();
    service.add("escRecipient", recipient);
    recipient.add("l1", new BLink(esc.getHandleOrd(), "escalatedAlarm1", "routeAlarm", true));
    recipient.add("l2", new BLink(esc.getHandleOrd(), "escalatedAlarm2", "routeAlarm", true));
    // Six minutes old and ack required, so it can escalate.
    BAlarmRecord unacked = record(6, true);
    service.routeAlarm(unacked);
    // Needs no ack, so it is never escalated, however old it is.
    service.routeAlarm(record(120, false));

    BAlarmRecord rec = await(recipient, 1);
    assertEquals(unacked.getUuid(), rec.getUuid());
    assertEquals(BAlarmClass.LEVEL_1, rec.getAlarmData().gets(BAlarmClass.ESCALATED, null));
    // Backdating the stored record by an hour puts it past the level 2 delay.
    rec.setTimestamp(BAbsTime.make(Clock.millis() - 60 * 60000L));
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.update(rec); }
    rec = await(recipient, 3);
    assertEquals(unacked.getUuid(), rec.getUuid());
    assertEquals(BAlarmClass.LEVEL_2, rec.getAlarmData().gets(BAlarmClass.ESCALATED, null));
  }

  /**
   * An ack that waits on the alarm queue ahead of an escalation check stays stored: the check
   * does not route its older unacked copy over it.
   */
  @Test
  public void ackBeforeEscalation() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    BAlarmClass esc = new BAlarmClass();
    esc.setEscalationLevel1Enabled(true);
    service.add("escAck", esc);
    BAlarmRecord rec = record(6, true);
    rec.setAlarmClass("escAck");
    // Appended straight to the database, not routed, so only the escalation check will act on it.
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.append(rec); }

    CountDownLatch hold = new CountDownLatch(1);
    ((Queue)service.fw(Fw.GET_ALARM_QUEUE)).enqueue((Runnable)() -> { try { hold.await(); } catch (InterruptedException e) { } });
    // A copy is acked, so rec keeps the unacked state until the stored record is read back.
    service.ackAlarm((BAlarmRecord)rec.newCopy());
    service.escalateAlarms();
    hold.countDown();
    for (int i = 0; i < 100 && !rec.isAcknowledged(); ++i, Thread.sleep(50))
      try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { rec = conn.getRecord(rec.getUuid()); }
    // Leaves time for any routing by the escalation check to land before the final read.
    Thread.sleep(500);
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      assertEquals(BAckState.acked, conn.getRecord(rec.getUuid()).getAckState());
    }
  }

  /** A point of the station whose alarm extension, of the class, is in alarm below 10. */
  static BNumericPoint point(String name, String alarmClass) throws Exception
  {
    BOutOfRangeAlgorithm range = new BOutOfRangeAlgorithm();
    range.setLowLimit(10);
    range.getLimitEnable().setLowLimitEnable(true);
    BAlarmSourceExt ext = new BAlarmSourceExt();
    ext.setAlarmClass(alarmClass);
    ext.setOffnormalAlgorithm(range);
    BNumericPoint point = new BNumericPoint();
    point.add("alarm", ext);
    Station.station.add(name, point);
    // Brought to steady state here because the point is added to an already running station.
    ext.atSteadyState();
    return point;
  }

  /** An offnormal alarm of class "esc", the given minutes old. */
  static BAlarmRecord record(long minutes, boolean ackRequired)
  {
    BAlarmRecord r = new BAlarmRecord(BUuid.make());
    // The age is given in minutes and converted at 60000 ms per minute.
    r.setTimestamp(BAbsTime.make(Clock.millis() - minutes * 60000L));
    r.setSource(BOrdList.make(BOrd.make("station:|slot:/routing/esc")));
    r.setSourceState(BSourceState.offnormal);
    r.setAckRequired(ackRequired);
    r.setAlarmClass("esc");
    return r;
  }

  /** Wait for the recipient's count-th alarm. */
  static BAlarmRecord await(BTestRecipient r, int count) throws Exception
  {
    // Waits up to 300 × 50 ms = 15 s. The count must then match exactly, so an extra delivery also
    // fails.
    for (int i = 0; i < 300 && r.received.size() < count; ++i) Thread.sleep(50);
    assertEquals(count, r.received.size());
    return r.received.get(count - 1);
  }

  /** Wait for the class's total, open, in alarm and unacked counts. */
  static void counts(BAlarmClass c, int... expected) throws Exception
  {
    int[] n = null;
    // Polls for up to 5 s. On timeout, the last counts read are reported.
    for (int i = 0; i < 100; ++i, Thread.sleep(50))
    {
      n = new int[] { c.getTotalAlarmCount(), c.getOpenAlarmCount(), c.getInAlarmCount(), c.getUnackedAlarmCount() };
      if (Arrays.equals(expected, n)) return;
    }
    assertArrayEquals(expected, n);
  }
}
