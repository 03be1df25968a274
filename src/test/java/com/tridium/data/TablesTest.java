/*
 * Builds a small table of folder components and checks it through several table types. It is
 * converted to a data table, encoded to bytes and decoded again, filtered by a predicate, listed
 * from plain values, and read cell by cell through cell: ords. The helper table gives fresh rows
 * to each test, and column reads any table's cells as strings through a cursor, so results of
 * different table types compare the same way. The last test checks a cursor's iterator alone and
 * inside a CompoundIterator.
 */
package com.tridium.data;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.CompoundIterator;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

import com.tridium.collection.BFilteredTable;
import com.tridium.collection.BGenericTable;
import com.tridium.collection.BListTable;

/**
 * J12: tables of components are encoded and decoded as data tables,
 * filtered, listed, and their cells resolved through cell: ords.
 */
public class TablesTest
{
  /**
   * Three folders r0, r1, r2 whose count is ten times the index (0, 10, 20); their two added
   * properties become the table's two columns.
   */
  private static BGenericTable<BComponent> table()
  {
    BComponent[] rows = new BComponent[3];
    for (int i = 0; i < rows.length; ++i)
    {
      rows[i] = new BFolder();
      rows[i].add("name", BString.make("r" + i));
      rows[i].add("count", BInteger.make(i * 10));
    }
    return new BGenericTable<>(rows);
  }

  /** Column name to the cell values of every row, read through a cursor. */
  private static List<String> column(BITable<?> t, String name)
  {
    List<String> cells = new ArrayList<>();
    // String.valueOf turns each cell, BInteger included, into text, so a null cell reads as null.
    Column col = t.getColumns().get(name);
    try (TableCursor<?> c = t.cursor())
    {
      while (c.next()) cells.add(String.valueOf(c.cell(col)));
    }
    return cells;
  }

  @Test
  public void dataTableRoundTrip()
    throws Exception
  {
    // Encoding takes a null third argument, and decoding reads the same bytes back in order, so
    // the stream must hold exactly what encode wrote.
    BIDataTable<BComponent> data = BToDataTable.toDataTable(table());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataTableEncoder.encode(data, new DataOutputStream(bytes), null);
    BIDataTable<?> back = DataTableDecoder.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

    // The round trip keeps both columns, the row order and the cell type: count stays BInteger
    // rather than becoming text.
    assertEquals(2, back.getColumns().size());
    assertEquals(Arrays.asList("r0", "r1", "r2"), column(back, "name"));
    assertEquals(Arrays.asList("0", "10", "20"), column(back, "count"));
    assertEquals(BInteger.TYPE, back.getColumns().get("count").getType());
  }

  @Test
  public void filteredListAndCellOrd()
  {
    BGenericTable<BComponent> t = table();
    // The predicate keeps rows whose count is at least 10, so the boundary row r1 with exactly 10
    // stays and only r0 with 0 is dropped.
    BFilteredTable<BComponent> big = new BFilteredTable<>(t,
      o -> ((BInteger)((BComponent)o).get("count")).getInt() >= 10);
    assertEquals(Arrays.asList("r1", "r2"), column(big, "name"));

    List<BIObject> values = Arrays.asList(BString.make("p"), BString.make("q"));
    List<String> listed = new ArrayList<>();
    try (TableCursor<BIObject> c = new BListTable<>(values).cursor())
    {
      while (c.next()) listed.add(c.get().toString());
    }
    assertEquals(Arrays.asList("p", "q"), listed);

    // A cell ord names its column by name or index and its row by index or last. Count at row 1 is
    // 10, and column 0, the name, at the last row is r2.
    assertEquals(BInteger.make(10), BOrd.make("cell:count,1").get(t));
    assertEquals(BString.make("r2"), BOrd.make("cell:0,last").get(t));
  }

  @Test
  public void cursorIteratorInCompoundIterator()
  {
    List<BIObject> values = Arrays.asList(BString.make("p"), BString.make("q"));
    try (TableCursor<BIObject> c = new BListTable<>(values).cursor())
    {
      // The unchecked suppression covers the generic array of one iterator; the compound iterator
      // must yield the cursor's values unchanged.
      @SuppressWarnings("unchecked")
      Iterator<BIObject> it = new CompoundIterator<>(new Iterator[] { c.iterator() });
      List<String> listed = new ArrayList<>();
      while (it.hasNext()) listed.add(it.next().toString());
      assertEquals(Arrays.asList("p", "q"), listed);
    }
    try (TableCursor<BIObject> c = new BListTable<>(values).cursor())
    {
      // next is called without hasNext, so the iterator must advance on its own; after the two
      // values it reports no more.
      Iterator<BIObject> it = c.iterator();
      assertEquals("p", it.next().toString());
      assertEquals("q", it.next().toString());
      assertFalse(it.hasNext());
    }
  }
}
