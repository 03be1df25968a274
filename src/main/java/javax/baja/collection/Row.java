package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;

/**
 * A row associates a rowKey object unique within a table with zero or more rCells objects.
 */
public interface Row<T extends BIObject>
{

  /**
   * Return unchanging BITable from which this row was obtained or null if no such table exist.
   */
  public BITable<T> getTable();

  /**
   * Return a value uniquely identifying this row from members of its BTable.
   */
  public T rowObject();

  /**
   * Return a Niagara object which stores a cell value.  Return a zero-flags type instance if the value
   * is unknown. Return null if the cell is not defined, or the value type is not defined
   */
  public BIObject cell(Column column);

  /**
   * Return 0 or more DF_ flags for the cell state indicated by column.
   */
  public int getCellFlags(Column column);

  /**
   * Return any facets for this cell
   */
  public BFacets getCellFacets(Column column);

  /**
   * If the values associated with this row are mutable then make a copy of this row such that subsequent
   * changes to the original table will not be reflected in the copy.  Otherwise return <code>this</code>.
   */
  public Row<T> safeCopy();
}
