package javax.baja.collection;

import javax.baja.sys.BIObject;

/**
 * Tables holds table utilities.
 */
public final class Tables
{
  private Tables() {}

  /**
   * The cell of the column in the row of the index; throws
   * IndexOutOfBoundsException if the table has fewer rows.
   */
  public static <T extends BIObject> BIObject get(BITable<T> table, int row, Column column)
  {
    // Random-access tables index the row directly. Others are walked with a cursor, which is
    // closed on every exit.
    if (table instanceof BIRandomAccessTable) return ((BIRandomAccessTable<T>)table).get(row).cell(column);
    try (TableCursor<T> c = table.cursor())
    {
      for (int i = 0; c.next(); ++i)
        if (i == row) return c.cell(column);
    }
    // Also reached for a negative row.
    throw new IndexOutOfBoundsException("No row " + row);
  }
}
