/*
 * Type of plain object classes, whose instances are created through the public no-argument
 * constructor.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;

/**
 * ObjectType is the Type of a plain object class.
 */
public class ObjectType
  extends NType
{

  ObjectType(Introspector introspector)
  {
    super(introspector);
  }
  
  public final BObject getInstance() 
  {
    try
    {
      // Runtime exceptions pass through unchanged; any other failure is wrapped in
      // BajaRuntimeException naming this type.
      return (BObject)getTypeClass().newInstance();
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Throwable e)
    {
      throw new BajaRuntimeException(
        "Class.newInstance() failed (insure public no-argument constructor and not abstract): "+this, e);
    }
  }
  
}
