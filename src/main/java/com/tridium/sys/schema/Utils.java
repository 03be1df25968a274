/*
 * Maps a Java class to an integer type-access code: boolean 0, int 2, long 3, float 4, double 5,
 * String 6, any BObject subtype 7.
 */
package com.tridium.sys.schema;

import javax.baja.sys.BObject;

  ////////////////////////////////////////////////////////////////
  //  Utils
  ////////////////////////////////////////////////////////////////
  
  public class Utils
  {
    public static int getTypeAccess(Class<?> cls)
    {
      if (cls.isPrimitive())
      {
        if (cls == boolean.class) return 0;
        if (cls ==   int.class)   return 2;
        if (cls ==  long.class)   return 3;
        if (cls == float.class)   return 4;
        if (cls == double.class)  return 5;
        // Other primitives such as byte, short and char give -1.
        return -1;
      }
      if (cls == String.class) return 6;
      if (BObject.class.isAssignableFrom(cls))
       return 7;
      
      // Classes that are neither String nor BObject subtypes give -1.
      return -1;
    }
  }
