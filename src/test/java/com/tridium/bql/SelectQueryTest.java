/*
 * Fills the station's alarm database with records and checks that BQL selects against it return
 * the expected rows in the expected order. Both tests read results only through texts, which maps
 * each returned record to its msgText. The first test appends records directly through a
 * connection. The second raises alarms through AlarmSupport and polls with await until the
 * database answers as expected.
 */
package com.tridium.bql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.tridium.sys.station.Station;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

/**
 * Selects with where and order by clauses run over the records of the
 * station's alarm database, from the open alarms and from all records;
 * typed literals as a source's return to normal queries its open alarms.
 */
public class SelectQueryTest
{
  @Test
  public void selectWhereOrderBy() throws Exception
  {
    BAlarmDatabase db = OutOfRangeAlarmTest.alarmService().getAlarmDb();
    // The class name carries the current time, so records left in the database by earlier runs do
    // not match the class filters of either query.
    String cls = "bql" + System.currentTimeMillis();
    try (AlarmDbConnection conn = db.getDbConnection(null))
    {
      // Four records one second apart: m1 is the only normal one, and m3 is the only one whose
      // class has an extra x. That x still matches the like pattern of the second query but not
      // the equality of the first.
      for (int i = 0; i < 4; i++)
      {
        BAlarmRecord r = new BAlarmRecord(BUuid.make());
        r.setTimestamp(BAbsTime.make(978307200000L + i * 1000));
        r.setSourceState(i == 1 ? BSourceState.normal : BSourceState.offnormal);
        r.setAckRequired(true);
        r.setAlarmClass(i == 3 ? cls + "x" : cls);
        r.setAlarmData(BFacets.make("msgText", "m" + i));
        conn.append(r);
      }
    }
    // First query: the class equality drops m3 and the offnormal state drops m1, leaving m0 and
    // m2, which descending time order gives as m2, m0.
    assertEquals(List.of("m2", "m0"), texts(db, "select * from openAlarms where alarmClass = '" + cls +
      "' and sourceState = 'offnormal' order by timestamp desc"));
    // Second query: like with a trailing * admits all four, and the negated msgText drops m2. The
    // time bound, one second after the first record's time, drops m0, and ascending order gives
    // m1, m3.
    assertEquals(List.of("m1", "m3"), texts(db, "select * where (alarmClass like '" + cls +
      "*' and not alarmData.msgText = 'm2') and timestamp >= '2001-01-01T00:00:01.000Z' order by timestamp"));
  }

  @Test
  public void typedLiteralsOnReturnToNormal() throws Exception
  {
    BAlarmDatabase db = OutOfRangeAlarmTest.alarmService().getAlarmDb();
    // The class bqlRtn is added to the alarm service before any alarm of that class is raised, and
    // the point with its extension is placed in the station before AlarmSupport is made.
    OutOfRangeAlarmTest.alarmService().add("bqlRtn", new BAlarmClass());
    BAlarmSourceExt ext = new BAlarmSourceExt();
    BNumericPoint point = new BNumericPoint();
    point.add("alarm", ext);
    Station.station.add("bqlPoint", point);
    AlarmSupport support = new AlarmSupport(ext, "bqlRtn");
    support.newOffnormalAlarm(BFacets.make("msgText", "o"));
    support.newFaultAlarm(BFacets.make("msgText", "f"));
    // The source ord is encoded, escaped with SlotPath.escape and given as a typed OrdList
    // literal, so only this source's alarms are selected.
    String src = "select * where source = OrdList '" + SlotPath.escape(support.getSourceOrd().encodeToString()) + "'";
    // Ordering by msgText gives the fault alarm f before the offnormal alarm o.
    await(db, src + " and sourceState != alarm:SourceState.normal order by alarmData.msgText", List.of("f", "o"));
    // two alarms since the last normal: the return to normal queries the source's open alarms
    support.toNormal(BFacets.DEFAULT);
    await(db, src + " and sourceState = alarm:SourceState.normal order by alarmData.msgText", List.of("f", "o"));
    // BqlQuery.make parses the query and getBody gives its body back as text, which texts parses
    // again; only the fault alarm has a fault transition.
    assertEquals(List.of("f"), texts(db, BqlQuery.make(src + " and alarmTransition = alarm:SourceState.fault").getBody()));
    // Not limited to the source, this query reaches its rows through the class bqlRtn alone;
    // descending msgText order puts o before f.
    assertEquals(List.of("o", "f"), texts(db, "select * where ((alarmClass = 'x') or (alarmClass = 'bqlRtn' and " +
      "(alarmData.escalated != null and alarmData.escalated = '' or alarmClass = 'x'))) order by alarmData.msgText desc"));
  }

  /** Wait until the query gives the msgTexts. */
  static void await(BAlarmDatabase db, String bql, List<String> expected) throws Exception
  {
    // Polls up to 100 times, 50 ms apart, about five seconds, then asserts once more so a failure
    // reports the last result.
    for (int i = 0; i < 100 && !expected.equals(texts(db, bql)); ++i) Thread.sleep(50);
    assertEquals(expected, texts(db, bql));
  }

  /** The msgText of the rows of the query, as the alarm database answers it. */
  static List<String> texts(BAlarmDatabase db, String bql)
  {
    // bqlQuery is called with a null context; the unchecked cast assumes each row is an alarm
    // record.
    @SuppressWarnings("unchecked")
    BITable<BAlarmRecord> table = (BITable<BAlarmRecord>)db.bqlQuery(null, BqlQuery.make(bql));
    List<String> list = new ArrayList<>();
    // The cursor is closed by the try block, and a record without msgText adds a null entry, since
    // gets is given null as its default.
    try (TableCursor<BAlarmRecord> c = table.cursor())
    {
      while (c.next()) list.add(c.get().getAlarmData().gets("msgText", null));
    }
    return list;
  }
}
