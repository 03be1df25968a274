/*
 * Builds an enum type at runtime whose entries are appended one at a time after construction. Each
 * addEntry call checks the tag and ordinal against the existing lookups. It then creates the enum
 * value reflectively through the int constructor of typeClass and records the new entry in the
 * ordinals array and in both maps. Type info can be set later, and transience follows the owning
 * module.
 */
package com.tridium.sys.schema;

import com.tridium.util.ArrayUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.baja.nre.util.IntHashMap;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;

////////////////////////////////////////////////////////////////
//  SyntheticEnumType
//  Used by introspector when building a synthetic type
////////////////////////////////////////////////////////////////

public class SyntheticEnumType extends EnumType
{
  ///////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////

  public SyntheticEnumType(EnumIntrospector introspector, BFrozenEnum def, int[] ordinals, IntHashMap byOrdinal, Map<String, EnumType.Entry> byTag, Class<?> typeClass)
  {
    super(introspector, def, ordinals, byOrdinal, byTag);
    this.typeClass = typeClass;
  }
  
  public void setTypeInfo(TypeInfo typeInfo) 
  {
    this.typeInfo = typeInfo;
  }
  
  public boolean isTransient()
  {
    return getModule().isTransient();
  }
  
  ///////////////////////////////////////////////////////////
  // Adding
  ///////////////////////////////////////////////////////////
  
  public void addEntry(int ordinal, String tag)
  {
    // Both duplicate checks run before any instance is built, so a rejected add leaves the
    // ordinals array and both maps unchanged.
    if (byTag.containsKey(tag)) throw new IllegalArgumentException("Tag already defined within enumeration.");
    if (byOrdinal.containsKey(ordinal)) throw new IllegalArgumentException("Tag already defined within enumeration.");

    // instantiate new enum
    BFrozenEnum value;
    try
    {
      // getConstructor finds only public constructors, so typeClass must declare a public
      // constructor taking a single int; each reflection failure below is rethrown as a
      // BajaRuntimeException with its cause.
      Constructor<?> cntr = typeClass.getConstructor(new Class[] {int.class});
      value = (BFrozenEnum)cntr.newInstance(new Object[] {new Integer(ordinal)});
    
    }
    catch(NoSuchMethodException nsme) { throw new BajaRuntimeException("Missing enumeration constructor.", nsme); }
    catch(InvocationTargetException ite) { throw new BajaRuntimeException("Unable to create enumeration instance.", ite); }
    catch(IllegalAccessException iae) { throw new BajaRuntimeException("Unable to create enumeration instance.", iae); }
    catch(InstantiationException ie) { throw new BajaRuntimeException("Unable to create enumeration instance.", ie); }

    // Only the first value created while no default is set becomes the default; for example,
    // adding ordinals 3 then 5 leaves the value for 3 as the default.
    if (defaultInstance == null) defaultInstance = value;
    EnumType.Entry entry = new EnumType.Entry(ordinal, tag, value);
    // The array is replaced with a new one, so ordinals keep the order they were added in.
    ordinals = ArrayUtil.addOne(ordinals, ordinal);
    byOrdinal.put(ordinal, entry);
    byTag.put(tag, entry);
  }
  
  ///////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////
  
  Class<?> typeClass;
  
}
