package javax.baja.collection;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIRandomAccessTable is returned when a table will support random access.
 */
@NiagaraType
public interface BIRandomAccessTable<T extends BIObject> extends BITable<T>
{

  /**
   * Return the element exactly as returned by cursor() would return it.
   *
   * @param index index of the element to be returned
   * @return the element at the specified position in this table
   */
  Row<T> get(int index);

  /**
   * Return the current number of rows in this table
   */
  int size();

  /**
   * Create a new table that is sorted on the given column and order.
   *
   * @param column    column to sort on
   * @param ascending if true sorted ascending else descending
   * @return a sorted table
   */
  default BIRandomAccessTable<T> sort(Column column, boolean ascending)
  {
    // Copies this table into memory and sorts the copy, so the source table is left unchanged.
    return new BInMemoryTable<>(this).sort(column, ascending);
  }


  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIRandomAccessTable.class);
}
