/*
 * Checks that a BSimple class follows the simple contract and builds its SimpleType. A concrete
 * class must be final, and a concrete BIDataValue class must appear in the symbol table below. The
 * resulting type carries the class's DEFAULT constant and its symbol character.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BSimple;
import javax.baja.sys.Type;

class SimpleIntrospector
  extends Introspector
{
  SimpleIntrospector(int id, Class<?> cls)
  {
    super(id, cls);
  }  
  
  Type introspect()
    throws Exception
  {    
    // concrete simples must be final
    if (isAbstract || Modifier.isFinal(cls.getModifiers()))
    {  
      // a concrete data type must have a registered symbol char
      // such as 'i' for javax.baja.sys.BInteger
      if (BIDataValue.class.isAssignableFrom(cls))
      {
        // A final BIDataValue class missing from dataTypes is rejected, whereas a registered one
        // such as BInteger gets 'i'.
        if (!isAbstract && !dataTypes.containsKey(cls.getName()))
          throw err(cls.getName() + " does not fulfill BIDataValue contract");
      }         
      
    }
    else
    {                  
      throw err("Concrete BSimples must be declared final");
    }                                          

    // Unregistered classes get symbol 0, which SimpleType.isDataType reads as not a data type.
    return new SimpleType(this, (BSimple)getConstantFieldObject("DEFAULT"), getDataTypeSymbol(cls));    
  }

  static char getDataTypeSymbol(Class<?> cls)
  {
    Character c = dataTypes.get(cls.getName());
    // Char 0 means the class has no symbol.
    if (c == null) return 0;
    return c.charValue();
  }

  /**
   * Maps fully qualified class names to their one-character data type symbol; it is filled once in
   * the static block.
   */
  static Map<String,Character> dataTypes = new HashMap<String, Character>();
  static 
  {
    dataTypes.put("javax.baja.sys.BBoolean",    new Character('b'));
    dataTypes.put("javax.baja.sys.BInteger",    new Character('i'));
    dataTypes.put("javax.baja.sys.BLong",       new Character('l'));
    dataTypes.put("javax.baja.sys.BFloat",      new Character('f'));
    dataTypes.put("javax.baja.sys.BDouble",     new Character('d'));
    dataTypes.put("javax.baja.sys.BString",     new Character('s'));  
    dataTypes.put("javax.baja.sys.BDynamicEnum",new Character('e'));
    dataTypes.put("javax.baja.sys.BEnumRange",  new Character('E'));
    dataTypes.put("javax.baja.sys.BAbsTime",    new Character('a'));
    dataTypes.put("javax.baja.sys.BRelTime",    new Character('r'));
    dataTypes.put("javax.baja.timezone.BTimeZone",new Character('z'));  
    dataTypes.put("javax.baja.units.BUnit",     new Character('u'));  
    dataTypes.put("javax.baja.naming.BOrd",     new Character('o'));   
    dataTypes.put("javax.baja.sys.BMarker",     new Character('m'));
  }
}
