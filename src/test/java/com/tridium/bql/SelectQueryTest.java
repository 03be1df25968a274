package com.tridium.bql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.bql.BqlQuery;
import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

/**
 * Selects with where and order by clauses run over the records of the
 * station's alarm database, from the open alarms and from all records.
 */
public class SelectQueryTest
{
  @Test
  public void selectWhereOrderBy() throws Exception
  {
    BAlarmDatabase db = OutOfRangeAlarmTest.alarmService().getAlarmDb();
    String cls = "bql" + System.currentTimeMillis();
    try (AlarmDbConnection conn = db.getDbConnection(null))
    {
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
    assertEquals(List.of("m2", "m0"), texts(db, "select * from openAlarms where alarmClass = '" + cls +
      "' and sourceState = 'offnormal' order by timestamp desc"));
    assertEquals(List.of("m1", "m3"), texts(db, "select * where (alarmClass like '" + cls +
      "*' and not alarmData.msgText = 'm2') and timestamp >= '2001-01-01T00:00:01.000Z' order by timestamp"));
  }

  /** The msgText of the rows of the query, as the alarm database answers it. */
  static List<String> texts(BAlarmDatabase db, String bql)
  {
    @SuppressWarnings("unchecked")
    BITable<BAlarmRecord> table = (BITable<BAlarmRecord>)db.bqlQuery(null, BqlQuery.make(bql));
    List<String> list = new ArrayList<>();
    try (TableCursor<BAlarmRecord> c = table.cursor())
    {
      while (c.next()) list.add(c.get().getAlarmData().gets("msgText", null));
    }
    return list;
  }
}
