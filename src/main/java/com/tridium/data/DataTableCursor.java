/*
 * Steps through a BDataTable's rows by index, from -1 up to the size taken at construction,
 * handing out one reused BDataRow.
 */
package com.tridium.data;

import javax.baja.collection.AbstractTableCursor;

/**
 * DataTableCursor iterates the rows of a BDataTable.
 */
public class DataTableCursor
    extends AbstractTableCursor<BDataRow>
{
  public DataTableCursor(BDataTable table)
  {
    super(table);
    tableSize=table.size();
    row=-1;
  }

  public boolean advanceCursor()
  {
    // For 2 rows, row goes to 0 and 1 returning true, then to 2 returning false, and stays there.
    if (row != tableSize)
    {
      row++;
      return row != tableSize;
    }
    return false;
  }

  public BDataRow row()
  {
    if (rowObject == null)
      rowObject = new BDataRow((BDataTable)getTable(), row);
    else
      rowObject.setRow(row);
    return rowObject;
  }

  public void closeCursor()
  {
    // Moving to the end makes any later advance return false.
    row=tableSize;
  }

  private final int tableSize;
  private int row;
  private BDataRow rowObject;
}
