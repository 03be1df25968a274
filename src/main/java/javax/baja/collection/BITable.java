package javax.baja.collection;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInterface;
import javax.baja.sys.Cursorable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A table is immutable cursor over a set of elements which represent collections,
 * list, or interactions such as a Cartesian product.  A table provides
 * a cursor to iterate the elements.
 */
@NiagaraType
public interface BITable<T extends BIObject> extends Cursorable<T>, BInterface
{
  /**
   * Create a cursor for this table.  
   * <p>
   * The caller is responsible for closing the cursor.
   */
  @Override TableCursor<T> cursor();

  
  /**
   * Get the column metadata for this table.  
   */
  ColumnList getColumns();

  /**
   * Facets describing the table as a whole, as opposed to per-cell facets.
   */
  BFacets getTableFacets();

  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////
  
  public final static Type TYPE = Sys.loadType(BITable.class);
}
