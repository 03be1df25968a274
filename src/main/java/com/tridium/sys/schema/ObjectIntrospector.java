package com.tridium.sys.schema;

import javax.baja.sys.Type;

/**
 * ObjectIntrospector builds an ObjectType for a plain object class.
 */
class ObjectIntrospector
  extends Introspector
{
  
  ObjectIntrospector(int id, Class<?> cls) 
  { 
    super(id, cls); 
  }
      
  /**
   * Introspect the class as a plain object type.
   */
  Type introspect()
    throws Exception
  {
    // Constructing the ObjectType registers it with its module.
    return new ObjectType(this);
  }
  
}
