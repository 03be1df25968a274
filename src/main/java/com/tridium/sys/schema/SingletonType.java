/*
 * Type of a BSingleton class; getInstance returns the single INSTANCE object after checking that
 * the type is concrete.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;

public class SingletonType
  extends NType
{
  SingletonType(SingletonIntrospector introspector, BSingleton instance)
  {
    super(introspector);        
    this.instance = instance;
  }

  public final BObject getInstance()
  {
    checkConcrete();
    return instance;
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  final BSingleton instance;
}
