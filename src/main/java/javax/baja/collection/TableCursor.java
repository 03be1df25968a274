package javax.baja.collection;

import javax.baja.sys.BIObject;
import javax.baja.sys.IterableCursor;

public interface TableCursor<T extends BIObject> extends IterableCursor<T>
{
  BITable<T> getTable();

  Row<T> row();

  /**
   * Return a Niagara object which stores a cell value.  Return a zero-flags type instance if the value
   * is unknown. Return null if the cell is not defined, or the value type is not defined
   */
  default BIObject cell(Column c)
  {
    // Relies on row() returning the current row, so it must be called after a successful next.
    return row().cell(c);
  }
}
