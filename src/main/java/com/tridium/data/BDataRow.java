/*
 * Presents one row of a BDataTable as a Row by pairing the table with a row index, reading each
 * cell from that column's stored values at the index. The table's get method and its cursor each
 * reuse one instance and move it with setRow, so a caller that keeps a row past the next move
 * needs safeCopy.
 */
package com.tridium.data;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.Row;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRow is a row of BDataTable.
 */
public class BDataRow
  extends BObject
  implements Row<BDataRow>
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataRow.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BDataRow(BDataTable table, int row)
  {
    this.table  = table;
    this.row    = row;
  }

////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////

  public BITable<BDataRow> getTable()
  {
    return table;
  }

  /**
   * Returns a new row fixed at the current index, unaffected by later setRow calls on the shared
   * instance.
   */
  public BDataRow safeCopy()
  {
    return new BDataRow(table, row);
  }

  public BDataRow rowObject()
  {
    return this;
  }

  public void setRow(int row)
  {
    this.row = row;
  }

  public BIObject cell(Column column)
  {
    // Only columns from the owning table's list work here, since any other Column fails the cast
    // to DataColumn.
    return ((BDataTable.DataColumn)column).get(row);
  }

  public int getCellFlags(Column column)
  {
    return 0;
  }

  public BFacets getCellFacets(Column column)
  {
    return BFacets.NULL;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final BDataTable table;
  private       int        row;
}
