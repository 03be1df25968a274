package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;

/**
 * Stores the table and row object given at construction. The cell flags and facets are empty by
 * default.
 */
public abstract class AbstractRow<T extends BIObject> implements Row<T>
{

  /**
   * Construct a row from a table and the row object which this row represents.
   *
   * @param table     table containing the row object
   * @param rowObject object represented by this row
   */
  protected AbstractRow(BITable<T> table, T rowObject)
  {
    // Neither argument is checked for null; getTable may return null, as Row allows.
    this.table = table;
    this.rowObject = rowObject;
  }

  @Override
  public BITable<T> getTable()
  {
    return table;
  }

  @Override
  public T rowObject()
  {
    return rowObject;
  }

  @Override
  public abstract BIObject cell(Column column);

  @Override
  public int getCellFlags(Column column)
  {
    return 0;
  }

  @Override
  public BFacets getCellFacets(Column column)
  {
    return BFacets.NULL;
  }

  @Override
  public abstract Row<T> safeCopy();

  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////

  private final BITable<T> table;
  private final T rowObject;
}
