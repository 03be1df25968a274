package javax.baja.collection;

import javax.baja.sys.BIObject;

/**
 * AbstractTableCursor is the base of table cursors: the current object is
 * the current row's object.
 */
public abstract class AbstractTableCursor<T extends BIObject>
  extends AbstractCursor<T>
  implements TableCursor<T>
{
  protected AbstractTableCursor(BITable<T> table)
  {
    this.table = table;
  }

  public BITable<T> getTable() { return table; }

  /**
   * The current object is the row object of whatever row() the subclass returns for the current
   * position.
   */
  protected T doGet() { return row().rowObject(); }

  private final BITable<T> table;
}
