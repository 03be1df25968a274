/*
 * Simple type whose constructor passes the introspector, default value and data type symbol
 * straight to SimpleType. Its type info can be set after construction, and its transience follows
 * its module.
 */
package com.tridium.sys.schema;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSimple;

////////////////////////////////////////////////////////////////
//  SyntheticSimpleType
//  Used to create synthetic simple type internally
////////////////////////////////////////////////////////////////

public class SyntheticSimpleType extends SimpleType
{
  public SyntheticSimpleType(SimpleIntrospector introspector, BSimple def, char dataTypeSymbol)
  {
    super(introspector, def, dataTypeSymbol);
  }
  
  public void setTypeInfo(TypeInfo typeInfo) 
  {
    this.typeInfo = typeInfo;
  }
  
  public boolean isTransient()
  {
    return getModule().isTransient();
  }
}
