/*
 * Keeps columns in insertion order in a Vector for index access and in a Hashtable keyed by name
 * for lookup by name; addColumn updates both.
 */
package com.tridium.data;

import java.util.Hashtable;
import java.util.Vector;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;

/**
 * DataColumnList is a table's ordered list of columns.
 */
public class DataColumnList
  implements ColumnList
{
  public int    size()                { return list.size();             }
  public Column get(int index)        { return list.elementAt(index);   }
  /**
   * Returns null for an unknown name; with duplicate names this gives the last column added while
   * indexOf gives the first.
   */
  public Column get(String name)      { return table.get(name);         }
  public Column[] list()              
  { 
    // Returns a new array, so changing it leaves the list as it is.
    Column[] result = list.toArray(new Column[list.size()]);   
    list.copyInto(result);   
    return result;
  }
  
  public int indexOf(String name)
  {
    int count = list.size();
    for (int i = 0; i < count; ++i)
    {
      Column col = list.elementAt(i);   
      if (col.getName().equals(name)) return i;
    }

    return -1;
  }

  public void addColumn(Column col)
  {
    list.addElement(col);
    table.put(col.getName(), col);
  }

  private final Vector<Column> list = new Vector<Column>(5);
  private final Hashtable<String, Column> table = new Hashtable<String, Column>();
}
