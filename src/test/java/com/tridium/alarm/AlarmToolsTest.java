/*
 * Exercises the alarm tools against the alarm service that OutOfRangeAlarmTest.alarmService()
 * returns. Records go straight into its alarm database through append, come back through
 * alarm:|bql: ords through query, and are reduced to uuid sets by uuids, so row order never
 * matters. Each check narrows to alarm classes, sources or uuids of its own, so other records in
 * the same database do not disturb it. Work that ends on another thread, such as an ack or a job,
 * is polled up to 100 times at 50 ms (about 5 s) before the assertion.
 */
package com.tridium.alarm;

import static org.junit.jupiter.api.Assertions.*;

import com.tridium.alarm.ack.BAlarmAcknowledger;
import com.tridium.bql.filter.BFilterEntry;
import com.tridium.sys.station.Station;

import java.util.HashSet;
import java.util.Set;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.collection.BITable;
import javax.baja.control.BNumericPoint;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

/**
 * J35: the acknowledger acks an alarm and the open alarms of its source
 * through the alarm: ord and the openAlarms table; the ackPendingAlarms
 * table; a filter set as code and as a query; the text customizer; the
 * extension status job; open alarms queried over fox, streamed back through
 * AlarmOutput/AlarmInput.
 */
public class AlarmToolsTest
{
  /** An acknowledger that acks on request, as a message-driven one does. */
  public static class BTestAcknowledger extends BAlarmAcknowledger
  {
    /**
     * Public entry that hands straight to the inherited ackAlarm; the test calls it the way a
     * message would.
     */
    public void ack(BUuid uuid, String user) { ackAlarm(uuid, user); }
    public Type getType() { return TYPE; }
    /**
     * Loaded once, when the class is first initialised; getType above returns it so the subclass
     * is known as its own type.
     */
    public static final Type TYPE = Sys.loadType(BTestAcknowledger.class);
  }

  @Test
  public void acknowledgerAndTables() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    // a1 and a2 share source x and class toolsA; b and p share class toolsB but differ in source
    // and ack state.
    BAlarmRecord a1 = append(service, "x", "toolsA", BAckState.unacked);
    BAlarmRecord a2 = append(service, "x", "toolsA", BAckState.unacked);
    BAlarmRecord b = append(service, "y", "toolsB", BAckState.unacked);
    BAlarmRecord p = append(service, "z", "toolsB", BAckState.ackPending);

    // Of the two toolsB records only p is ackPending, so the table holds p alone and the unacked b
    // is left out.
    assertEquals(Set.of(p.getUuid()), uuids(query("select * from ackPendingAlarms where alarmClass = 'toolsB'", Station.station)));
    assertEquals(b.getUuid(), ((BAlarmRecord)BOrd.make("alarm:uuid=" + b.getUuid()).get(Station.station)).getUuid());

    BTestAcknowledger acker = new BTestAcknowledger();
    // The acknowledger is mounted in the station before it is asked to ack.
    Station.station.add("toolsAcker", acker);
    acker.ack(a1.getUuid(), "bob");
    // A fresh random uuid matches no stored record, so this ack fails; both attempts count toward
    // the daily total (2) and only this one toward failures (1).
    acker.ack(BUuid.make(), "bob");
    assertEquals(2, acker.getTotalAlarmsAckedToday());
    assertEquals(1, acker.getTotalAlarmAckedFailures());
    assertTrue(acker.getLastAlarmAckedFailureCause().startsWith("Could not find alarm record"));
    // Only a1 was acked, yet a2 must end acked too because it is open on the same source; b, on
    // source y, must stay unacked.
    for (int i = 0; i < 100 && !(acked(service, a1) && acked(service, a2)); ++i) Thread.sleep(50);
    assertTrue(acked(service, a1) && acked(service, a2));
    assertFalse(acked(service, b));
  }

  @Test
  public void filterSetAndCustomizer() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    BAlarmRecord a = append(service, "ahu1", "hvac", BAckState.unacked);
    BAlarmRecord b = append(service, "boiler", "hvac", BAckState.unacked);
    BAlarmRecord c = append(service, "ahu2", "fire", BAckState.unacked);
    BAlarmFilterSet filters = new BAlarmFilterSet();
    // A record passes only if its class matches hv* and its source matches *ahu*: a (ahu1, hvac)
    // passes, b fails on source, c fails on class.
    filters.add("alarmClass", entry("hv*"));
    filters.add("source", entry("*ahu*"));
    // An entry left unconfigured, unlike the ones made by entry, which are active.
    filters.add("priority", new BFilterEntry());
    assertTrue(filters.accept(a));
    assertFalse(filters.accept(b));
    assertFalse(filters.accept(c));
    // Class hvac but a boiler2 slot and no sourceName in its alarm data, so it must be rejected.
    BAlarmRecord noName = new BAlarmRecord(BUuid.make());
    noName.setSource(BOrdList.make(BOrd.make("station:|slot:/tools/boiler2")));
    noName.setAlarmClass("hvac");
    assertFalse(filters.accept(noName));
    // The same filters rendered as a BQL where clause must select exactly what accept selects:
    // only a.
    assertEquals(Set.of(a.getUuid()), uuids(query("select * from openAlarms where " + filters.getPredicate(), Station.station)));

    BFolder ahu = new BFolder();
    Station.station.add("ahu1", ahu);
    // The %parent.name% format resolves against the customizer's parent, so it is added under the
    // folder named ahu1 before customize, giving "ahu1: Fan failed".
    BTextCustomizer prepend = new BTextCustomizer(BTextOp.prepend, BFormat.make("%parent.name%: "));
    ahu.add("prepend", prepend);
    assertEquals("ahu1: Fan failed", prepend.customize("Fan failed"));
    assertEquals("Fan failed!", new BTextCustomizer(BTextOp.append, BFormat.make("!")).customize("Fan failed"));
    // A default customizer returns the text unchanged.
    assertEquals("Fan failed", new BTextCustomizer().customize("Fan failed"));
  }

  @Test
  public void extStatusJob() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    BAlarmSourceExt ext = new BAlarmSourceExt();
    BNumericPoint point = new BNumericPoint();
    // The point, with the extension under it, is mounted in the station before the extension's
    // handle ord is taken.
    point.add("alarm", ext);
    Station.station.add("toolsPoint", point);
    BVector ords = new BVector();
    ords.add("ext", ext.getHandleOrd());
    // An ord for a handle that the job must report as a problem while still finishing.
    ords.add("missing", BOrd.make("h:ffff"));
    // With the toOffnormal bits and false, the job turns off only the to-offnormal enable; toFault
    // stays set, as the asserts check.
    BAlarmExtStatusJob job = new BAlarmExtStatusJob(service, ords, BAlarmTransitionBits.toOffnormal, false);
    Station.station.add("toolsJob", job);
    job.execute(null);
    for (int i = 0; i < 100 && !job.getJobState().isComplete(); ++i) Thread.sleep(50);
    assertEquals(BJobState.success, job.getJobState());
    assertFalse(ext.getAlarmEnable().isToOffnormal());
    assertTrue(ext.getAlarmEnable().isToFault());
    String last = job.log().getItem(job.log().size() - 1).getMessage(null);
    // The job ends in success even though one ord failed; the failure shows only in its last log
    // message.
    assertTrue(last.startsWith("Encountered Problems Disabling"), last);
  }

  @Test
  public void openAlarmsOverFox() throws Exception
  {
    BAlarmService service = OutOfRangeAlarmTest.alarmService();
    // A class with a space and a $ sign, so the BQL string needs SlotPath.escape to match it.
    BAlarmRecord a = append(service, "fox", "tools fox$", BAckState.unacked);
    BObject session = ConsoleRecipientTest.foxToSelf().getSession();
    Set<BUuid> read = new HashSet<>();
    // The query is resolved against the fox session, not the local station, so every row crosses
    // the fox connection before it is compared.
    try (Cursor<BAlarmRecord> c = query("select * from openAlarms where alarmClass = '" + SlotPath.escape("tools fox$") + "'", session).cursor())
    {
      while (c.next())
      {
        read.add(c.get().getUuid());
        assertEquals(a.getAlarmData(), c.get().getAlarmData());
      }
    }
    assertEquals(Set.of(a.getUuid()), read);
  }

  /**
   * Builds an offnormal, ack-required record under station:|slot:/tools/<source> with sourceName
   * in its alarm data, stores it on a connection that try-with-resources closes, and returns the
   * same object so callers can use its uuid.
   */
  static BAlarmRecord append(BAlarmService service, String source, String alarmClass, BAckState ack) throws Exception
  {
    BAlarmRecord r = new BAlarmRecord(BUuid.make());
    r.setSource(BOrdList.make(BOrd.make("station:|slot:/tools/" + source)));
    r.setSourceState(BSourceState.offnormal);
    r.setAlarmClass(alarmClass);
    r.setAckState(ack);
    r.setAckRequired(true);
    r.setAlarmData(BFacets.make("sourceName", source));
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null)) { conn.append(r); }
    return r;
  }

  @SuppressWarnings("unchecked")
  static BITable<BAlarmRecord> query(String bql, BObject base)
  {
    // The unchecked cast takes every alarm: BQL result to be a table of alarm records.
    return (BITable<BAlarmRecord>)BOrd.make("alarm:|bql:" + bql).get(base);
  }

  static Set<BUuid> uuids(BITable<BAlarmRecord> table)
  {
    Set<BUuid> set = new HashSet<>();
    try (Cursor<BAlarmRecord> c = table.cursor()) { while (c.next()) set.add(c.get().getUuid()); }
    return set;
  }

  /**
   * Reads the stored copy by uuid, because the ack changes the database record and not the object
   * passed in.
   */
  static boolean acked(BAlarmService service, BAlarmRecord rec) throws Exception
  {
    try (AlarmDbConnection conn = service.getAlarmDb().getDbConnection(null))
    {
      return conn.getRecord(rec.getUuid()).getAckState() == BAckState.acked;
    }
  }

  /**
   * An active entry with a wildcard pattern such as hv*.
   */
  static BFilterEntry entry(String pattern)
  {
    BFilterEntry e = new BFilterEntry();
    e.setActive(true);
    e.setPattern(pattern);
    return e;
  }
}
