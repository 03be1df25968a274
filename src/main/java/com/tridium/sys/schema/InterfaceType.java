/*
 * Type for interfaces: it reports itself as an interface and refuses to create an instance.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BObject;
import javax.baja.sys.InterfaceTypeException;

/**
 * InterfaceType models an interface type in the system.
 *
 * @see javax.baja.sys.Type
 */
public class InterfaceType
  extends NType
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  InterfaceType(InterfaceIntrospector introspector)
  {
    super(introspector);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public final BObject getInstance()
  {
    // Any instance request fails with InterfaceTypeException naming this type; being final, no
    // subclass can make this instantiable.
    throw new InterfaceTypeException(toString());
  }

  @Override
  public boolean isInterface()
  {
    return true;
  }

}
