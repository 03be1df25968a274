package javax.baja.data;

import javax.baja.collection.BITable;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataTable is a table whose columns all hold data types, so that it can
 * be encoded and decoded cell by cell.
 */
public interface BIDataTable<T extends BIObject>
  extends BITable<T>
{
  /**
   * The Niagara type of this interface, loaded once when the interface initializes.
   */
  public static final Type TYPE = Sys.loadType(BIDataTable.class);
}
