package javax.baja.collection;

public interface ColumnList
{
  /**
   * Return the number of Columns in this table
   */
  public int size();

  /**
   * Return a column by its position within the table, zero based.  Throws an
   * exception if the position is < 0 or >= size()
   */
  public Column get(int i);

  /**
   * Return the column associated with the specified name or null if no such column is part of this column list.
   */
  public Column get(String name);

  /**
   * Return the index of the column associated with the specified name or -1 if no such column is part of this column list.
   */
  public int indexOf(String name);

  /**
   * All columns in position order.
   */
  public Column[] list();
}
