/*
 * Walks the component array of a BGenericTable by index, starting before the first element, and
 * wraps the current component in a GenericRow on each row() call.
 */
package com.tridium.collection;

import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.Row;
import javax.baja.sys.BComponent;

class GenericCursor<T extends BComponent> extends AbstractTableCursor<T> 
{
  GenericCursor(BGenericTable<T> table)
  {
    super(table);
    // Keeps the array reference taken at creation, so reassigning the table's comps afterwards
    // does not affect this cursor.
    this.comps = table.comps;
  }

  public boolean advanceCursor()
  {
    // Once idx reaches the length it stays there; with 2 components idx goes from -1 to 0 (true),
    // to 1 (true), to 2 (false), and later calls keep returning false.
    if (idx==comps.length) return false;
    else return ++idx<comps.length;
  }

  @SuppressWarnings("unchecked")
  public Row<T> row() { return new BGenericTable.GenericRow<>(getTable(), (T) comps[idx]); }

  private final BComponent[] comps;
  private int idx = -1;
}
