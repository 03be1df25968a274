/*
 * Handles interface classes: introspect just wraps itself in a new InterfaceType.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Type;

class InterfaceIntrospector
  extends Introspector
{
  InterfaceIntrospector(int id, Class<?> cls)
  {
    super(id, cls);
  }

  @Override
  Type introspect()
    throws Exception
  {
    return new InterfaceType(this);
  }
}
