/*
 * A table with no columns and no rows: each cursor ends at its first advance, the column list is a
 * shared empty list, and the facets are BFacets.NULL.
 */
package com.tridium.collection;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BEmptyTable extends BObject implements BITable<BIObject>
{

  public TableCursor<BIObject> cursor()
  {
    // Each call builds a new cursor, so callers never share cursor state.
    return new EmptyTableCursor<>(this);
  }

  public ColumnList getColumns()
  {
    return NO_COLUMNS;
  }

  public BFacets getTableFacets()
  {
    return BFacets.NULL;
  }

  /**
   * One instance serves every empty table because the list holds no state.
   */
  private static final ColumnList NO_COLUMNS = new EmptyColumnList();

/*Generated:00be576063197636*/

  /**
   * @return Type for this class instance.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BEmptyTable.class);

/*End:00be576063197636*/

}
