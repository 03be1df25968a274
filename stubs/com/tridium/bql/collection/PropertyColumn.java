package com.tridium.bql.collection;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * Stands in for the query module's property column: the values of one
 * property of the row objects.
 */
public class PropertyColumn
  implements BqlColumn
{
  public PropertyColumn(Property property)
  {
    this.property = property;
  }

  public BIObject get(BIObject row)
  {
    return row instanceof BComplex ? ((BComplex)row).get(property.getName()) : null;
  }

  public String getName() { return property.getName(); }

  public String getDisplayName(Context cx) { return property.getDefaultDisplayName(cx); }

  public Type getType() { return property.getType(); }

  /** Property columns carry no column flags. */
  public int getFlags() { return 0; }

  public BFacets getFacets() { return property.getFacets(); }

  private final Property property;
}
