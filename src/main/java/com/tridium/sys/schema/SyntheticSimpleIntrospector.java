/*
 * Turns a BSimple class into a SyntheticSimpleType, reading its default value from the DEFAULT
 * constant and its data type symbol from the class.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Modifier;

import javax.baja.sys.BSimple;
import javax.baja.sys.Type;

////////////////////////////////////////////////////////////////
//  SyntheticSimpleIntrospector
//  Used to introspect synthetic BSimple Types internally
////////////////////////////////////////////////////////////////

public class SyntheticSimpleIntrospector extends SimpleIntrospector
{
  public SyntheticSimpleIntrospector(int id, Class<?> cls)
  {
    super(id, cls);
  }
  
  Type introspect()
    throws Exception
  {
    // Abstract classes skip the final check; a concrete class that is not final is rejected with
    // an error.
    if (!isAbstract && !Modifier.isFinal(cls.getModifiers()))
      throw err("Concrete BSimples must be declared final");
    
    return new SyntheticSimpleType(this, (BSimple)getConstantFieldObject("DEFAULT"), getDataTypeSymbol(cls));
  }
}
