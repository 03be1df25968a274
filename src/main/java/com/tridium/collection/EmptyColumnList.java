/*
 * A column list with no entries: size is 0, name lookups give null or -1, and any index lookup
 * throws IndexOutOfBoundsException naming that index.
 */
package com.tridium.collection;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;

public class EmptyColumnList implements ColumnList
{
  public int size()
  {
    return 0;
  }

  public Column get(int index)
  {
    throw new IndexOutOfBoundsException("index = "+index);
  }

  public Column get(String name)
  {
    return null;
  }

  public int indexOf(String name)
  {
    return -1;
  }

  public Column[] list()
  {
    // Returns the shared empty column array, so nothing is allocated.
    return Column.NO_COLUMNS;
  }
}
