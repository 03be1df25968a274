/*
 * Builds an EnumType for a BFrozenEnum class by collecting its public static final constants of
 * the class's own type, keyed both by ordinal and by field name. The base BFrozenEnum class and
 * abstract subclasses get an EnumType with no entries. Other subclasses must be final and declare
 * at least one constant.
 */
package com.tridium.sys.schema;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Type;

/**
 * EnumIntrospector is used to introspect BFrozenEnum types.
 *
 */
class EnumIntrospector
  extends Introspector
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  EnumIntrospector(int typeId, Class<?> cls)
  {
    super(typeId, cls);
  }

////////////////////////////////////////////////////////////////
// Introspect
////////////////////////////////////////////////////////////////

  /**
   * @override
   */
  Type introspect()
    throws Exception
  {
    int mods = cls.getModifiers();
    if (cls.getName().equals("javax.baja.sys.BFrozenEnum") ||
        Modifier.isAbstract(mods))
      return new EnumType(this, null, null, null, null);

    if (!Modifier.isFinal(mods))
      throw err("BFrozenEnum's must be final classes");

    mapEnums();

    // Ordinals are trimmed to the number actually mapped, kept in the order the constants were
    // visited.
    int[] ords = new int[count];
    System.arraycopy(ordinals, 0, ords, 0, count);

    return new EnumType(this, this.def, ords, byOrdinal, byTag);
  }

  protected void mapEnums()
    throws Exception
  {
    Field[] fields = cls.getFields();
    for(int i=0; i<fields.length; ++i)
    {
      Field f = fields[i];
      int mods = f.getModifiers();
      // A field named DEFAULT is skipped, so it never becomes an entry of its own.
      if (Modifier.isPublic(mods) && Modifier.isStatic(mods) && Modifier.isFinal(mods) &&
          f.getType() == cls && !f.getName().equals("DEFAULT"))
        mapEnum(f.getName(), (BFrozenEnum)f.get(null));
    }

    if (byOrdinal.isEmpty())
      throw err("Must declare at least one enum");
  }

  private void mapEnum(String name, BFrozenEnum frozen)
    throws Exception
  {
    int ord = frozen.getOrdinal();
    // The ordinal is stored before the duplicate check, and the fixed array holds at most 1024
    // constants.
    ordinals[count++] = ord;
    if (byOrdinal.get(ord) != null)
      throw err("Duplicate ordinal " + ord);
    // The first constant visited becomes the default value passed to EnumType.
    if (def == null) def = frozen;
    EnumType.Entry entry = new EnumType.Entry(ord, name, frozen);
    byOrdinal.put(ord, entry);
    byTag.put(name, entry);
  }

////////////////////////////////////////////////////////////////
// Mapping
////////////////////////////////////////////////////////////////

  BFrozenEnum def;
  IntHashMap byOrdinal = new IntHashMap();
  Map<String, EnumType.Entry> byTag = new HashMap<>();
  int[] ordinals = new int[1024];
  int count;
}
