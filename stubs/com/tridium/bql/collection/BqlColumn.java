package com.tridium.bql.collection;

import javax.baja.collection.Column;
import javax.baja.sys.BIObject;

/**
 * Stands in for the query module's column: a table column that reads
 * its cell from a row object.
 */
public interface BqlColumn
  extends Column
{
  /**
   * Get this column's value of the row object.
   */
  public BIObject get(BIObject row);
}
