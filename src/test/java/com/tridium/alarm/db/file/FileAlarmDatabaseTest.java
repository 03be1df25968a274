/*
 * Checks the file-backed alarm database through the alarm service and, one level down, through
 * AlarmStore on a temporary file. storeQueryReopen appends three records, updates one to acked and
 * normal, checks the open, per-source and time-range queries, then closes and reopens the same
 * database and reads the update back. openWithBrokenChain writes a record big enough to span pages
 * plus a small one, overwrites one page link on disk, and reopens the store to see only the intact
 * record.
 */
package com.tridium.alarm.db.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.AlarmDbConnection;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.alarm.ext.OutOfRangeAlarmTest;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Cursor;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.Test;

/**
 * J32: records stored in the file alarm database, updated and queried,
 * then the database is closed and opened again with the records kept.
 */
public class FileAlarmDatabaseTest
{
  /**
   * Built once from the current time, so the source is new for each run and the exact-list source
   * queries see only this run's records.
   */
  static final BOrdList SRC = BOrdList.make(BOrd.make("station:|slot:/fileDb/a" + System.currentTimeMillis()));

  @Test
  public void storeQueryReopen() throws Exception
  {
    BAlarmDatabase db = OutOfRangeAlarmTest.alarmService().getAlarmDb();
    // The rest relies on the service's database being the file implementation.
    assertTrue(db instanceof BFileAlarmDatabase);
    BAlarmRecord a = record(SRC, 1000);
    BAlarmRecord b = record(SRC, 2000);
    BAlarmRecord c = record(BOrdList.make(BOrd.make("station:|slot:/fileDb/c")), 3000);
    try (AlarmDbConnection conn = db.getDbConnection(null))
    {
      conn.append(a);
      conn.append(b);
      conn.append(c);
      // b returns to normal and is acked by admin, so once updated it is no longer open.
      b.setSourceState(BSourceState.normal);
      b.ackAlarm("admin");
      conn.update(b);

      List<BUuid> open = uuids(conn.getOpenAlarms());
      assertTrue(open.contains(a.getUuid()) && open.contains(c.getUuid()) && !open.contains(b.getUuid()));
      // Both records come back in order a then b, which is both their append order and their
      // timestamp order (1000, then 2000).
      assertEquals(List.of(a.getUuid(), b.getUuid()), uuids(conn.getAlarmsForSource(SRC)));
      assertEquals(List.of(a.getUuid()), uuids(conn.getOpenAlarmsForSource(SRC)));
      // From 1500 to 3000 selects b (2000) and c (3000), so the upper bound is inclusive; a at
      // 1000 falls outside. retainAll drops records of other tests.
      List<BUuid> inTime = uuids(conn.timeQuery(time(1500), time(3000)));
      inTime.retainAll(List.of(a.getUuid(), b.getUuid(), c.getUuid()));
      assertEquals(List.of(b.getUuid(), c.getUuid()), inTime);
    }

    // The same instance is closed and opened again, so the reads that follow come from what was
    // written to the file.
    db.close();
    db.open();
    try (AlarmDbConnection conn = db.getDbConnection(null))
    {
      BAlarmRecord b2 = conn.getRecord(b.getUuid());
      assertEquals(BAckState.acked, b2.getAckState());
      assertEquals("admin", b2.getUser());
      assertEquals(b.getAlarmData(), b2.getAlarmData());
      assertEquals(List.of(a.getUuid(), b.getUuid()), uuids(conn.getAlarmsForSource(SRC)));
      assertEquals(List.of(a.getUuid()), uuids(conn.getOpenAlarmsForSource(SRC)));
    }
  }

  /**
   * A store file in which one record's page chain is broken opens with the other records kept.
   */
  @Test
  public void openWithBrokenChain() throws Exception
  {
    OutOfRangeAlarmTest.alarmService();
    File file = File.createTempFile("fileDb", ".alarm");
    file.deleteOnExit();
    AlarmStore store = new AlarmStore(file, 100);
    store.open();
    BAlarmRecord big = record(SRC, 4000);
    // A 2000-character message makes this record span more than one page, which gives it a page
    // chain.
    big.setAlarmData(BFacets.make("msgText", "x".repeat(2000)));
    BAlarmRecord small = record(SRC, 5000);
    store.append(big);
    store.append(small);
    // Appended first, the big record starts at the header's data offset.
    long firstPage = store.getHeader().getDataOffset();
    store.close();
    // The store is closed first, so the raw write lands after all of the store's own writes.
    try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
    {
      // the next page of the big record's first page
      raf.seek(firstPage + 8);
      raf.writeInt(-1);
    }

    store = new AlarmStore(file, 100);
    store.open();
    // Only the small record is loaded; the big one with the broken link is dropped.
    assertEquals(1, store.getRecordCount());
    assertEquals(small.getAlarmData(), store.getRecord(small.getUuid()).getAlarmData());
    store.close();
  }

  static BAlarmRecord record(BOrdList source, long t)
  {
    BAlarmRecord r = new BAlarmRecord(BUuid.make());
    r.setTimestamp(time(t));
    r.setSource(source);
    r.setSourceState(BSourceState.offnormal);
    r.setAckRequired(true);
    r.setAlarmClass("fileDb");
    r.setAlarmData(BFacets.make("msgText", "value " + t));
    return r;
  }

  /** A time in 2001, seconds after a fixed start. */
  static BAbsTime time(long seconds)
  {
    // time(1500) is the fixed start plus 1,500,000 ms.
    return BAbsTime.make(978307200000L + seconds * 1000);
  }

  static List<BUuid> uuids(Cursor<BAlarmRecord> c)
  {
    List<BUuid> list = new ArrayList<>();
    // Takes ownership of the cursor and closes it after draining it.
    try (c) { while (c.next()) list.add(c.get().getUuid()); }
    return list;
  }
}
