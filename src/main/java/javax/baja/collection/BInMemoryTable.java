package javax.baja.collection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInMemoryTable is a copy, held in memory, of the rows of another table.
 */
public class BInMemoryTable<T extends BIObject>
  extends BObject
  implements BIRandomAccessTable<T>
{
  /** Copy the rows, columns and facets of the table. */
  public BInMemoryTable(BITable<T> source)
  {
    columns = source.getColumns();
    facets = source.getTableFacets();
    // Rows are copied while the source cursor is open. The cursor is closed even if copying
    // throws.
    try (TableCursor<T> c = source.cursor())
    {
      while (c.next()) rows.add(c.row().safeCopy());
    }
  }

  public Row<T> get(int index) { return rows.get(index); }

  public int size() { return rows.size(); }

  public ColumnList getColumns() { return columns; }

  public BFacets getTableFacets() { return facets; }

  /**
   * Sort the rows by the column's cells, comparables by their order and
   * other cells by their text; nulls come first. Returns this table.
   */
  public BIRandomAccessTable<T> sort(Column column, boolean ascending)
  {
    // Each comparison reads both cells. Descending reverses the whole order, so nulls come last.
    // Rows with equal cells keep their order, as List.sort is stable.
    Comparator<Row<T>> cmp = (a, b) -> compare(a.cell(column), b.cell(column));
    rows.sort(ascending ? cmp : cmp.reversed());
    return this;
  }

  private static int compare(BIObject a, BIObject b)
  {
    // Nulls sort before any value, and two nulls are equal.
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    // Only the left cell decides the method: a comparable left cell is compared to any right
    // value; otherwise both are compared by their text.
    if (a instanceof BIComparable) return ((BIComparable)a).compareTo(b);
    return a.toString().compareTo(b.toString());
  }

  public TableCursor<T> cursor()
  {
    return new AbstractTableCursor<T>(this)
    {
      // index starts at -1, so the first advance moves to row 0. Past the end, row() throws
      // IndexOutOfBoundsException.
      protected boolean advanceCursor() { return ++index < rows.size(); }

      public Row<T> row() { return rows.get(index); }

      public Context getContext() { return Context.NULL; }

      private int index = -1;
    };
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInMemoryTable.class);

  private final List<Row<T>> rows = new ArrayList<>();
  private final ColumnList columns;
  private final BFacets facets;
}
