package com.tridium.bql.collection;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIObject;

/**
 * Stands in for the query module's row: a row over one object whose
 * cells are read by the table's columns.
 */
public abstract class BqlRow<T extends BIObject>
  extends AbstractRow<T>
{
  protected BqlRow(BITable<T> table, T rowObject)
  {
    super(table, rowObject);
  }

  /**
   * The cell of a BqlColumn, else the row object's property of the column's name.
   */
  public BIObject cell(Column column)
  {
    if (column instanceof BqlColumn) return ((BqlColumn)column).get(rowObject());
    return rowObject() instanceof BComplex ? ((BComplex)rowObject()).get(column.getName()) : null;
  }
}
