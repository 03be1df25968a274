/*
 * Builds a column list for a table of complexes of one class, with one column per property of the
 * first complex, and indexes those columns by name. Two maps are kept in step with the array: one
 * maps a name to its column and the other maps a name to its position. Both are filled only in the
 * constructors. An unknown name gives null from get and -1 from indexOf.
 */
package com.tridium.collection;

import com.tridium.util.ClassUtil;

import java.util.HashMap;
import java.util.Map;

import javax.baja.collection.ColumnList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * GenericColumnList is the implementation of a column list
 * for BITable backed by an array of BComplex.
 *
 */
public class GenericColumnList implements ColumnList
{

  private static final GenericColumn[] GENERIC_COLUMNS = new GenericColumn[0]; 
  
  public GenericColumnList(GenericColumn[] columns)
  {
    this.columns = columns;

    // If two columns share a name, the later one overwrites the earlier in both maps, so name
    // lookups find the last, while list() and get(int) still show both.
    for (int i=0; i<columns.length; i++)
    {
      String name = columns[i].getName();
      getHash.put(name,columns[i]);
      idxHash.put(name,i);
    }
  }

  public GenericColumnList(BComponent[] components)
  {
    // The cast selects the BComplex[] constructor; without it the call would match this
    // constructor itself.
    this((BComplex[]) components); 
  }

  public GenericColumnList(BComplex complex)
  {
    this(new BComplex[] { complex }); 
  }

  public GenericColumnList(BComplex[] complexes)
  {
    // Only the first complex's properties are read, so all complexes must share its class; an
    // empty array gives no columns and empty maps.
    if (complexes.length>0 && !ClassUtil.sameClass(complexes))
    {
      throw new IllegalArgumentException();
    }

    if (complexes.length == 0)
    {
      this.columns = GENERIC_COLUMNS;
    }
    else
    {
      BComplex c = complexes[0];
      Property[] p = c.getPropertiesArray();
      int len = p.length;
  
      // get name and display names
      String[] names = new String[len]; for(int i=0; i<len; i++) names[i] = p[i].getName();
      // Display names come from the first complex with a null context.
      String[] disps = new String[len]; for(int i=0; i<len; i++) disps[i] = c.getDisplayName(p[i],null);
  
      //get types
      Type[] types = new Type[len]; for(int i=0; i<len; i++) types[i] = p[i].getType();
  
      // build new Columns
      columns = new GenericColumn[len];
      for (int i=0; i<len; i++) columns[i] = new GenericColumn(names[i], disps[i], types[i]);

      // build hash maps
      for (int i=0; i<len; i++) 
      {
        getHash.put(names[i],columns[i]);
        idxHash.put(names[i],i);
      }
    }
  }

  // contract for ColumnList

  public int size() { return columns.length; }

  public GenericColumn get(int index) { return columns[index]; }

  public GenericColumn get(String name) { return getHash.get(name); }

  public int indexOf(String name) 
  { 
    // A name that was never added maps to -1.
    Integer n = idxHash.get(name); 
    return (n==null)?-1:n; 
  }

  public GenericColumn[] list() { return columns; }

  private final GenericColumn[] columns;
  private final Map<String, GenericColumn> getHash = new HashMap<>();
  private final Map<String, Integer> idxHash = new HashMap<>();

}
