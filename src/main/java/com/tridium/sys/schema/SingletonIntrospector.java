/*
 * Builds a SingletonType from the class's INSTANCE constant.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Type;

class SingletonIntrospector
  extends Introspector
{
  SingletonIntrospector(int id, Class<?> cls)
  {
    super(id, cls);
  }

  Type introspect()
    throws Exception
  {
    return new SingletonType(this, (BSingleton)getConstantFieldObject("INSTANCE"));
  }
}
