/*
 * Builds a frozen enum type whose entries come from the owning module's module.xml instead of from
 * the class. introspect first requires the class to be final or abstract. It then calls mapEnums,
 * which fills ordinals, byOrdinal, byTag and def from the entry elements under this type's
 * element. Finally it copies the first count ordinals into a trimmed array and builds a
 * SyntheticEnumType from these tables.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.util.jar.ModuleEntry;

import java.io.BufferedInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SyntheticEnumIntrospector
        extends EnumIntrospector
{
  public SyntheticEnumIntrospector(int typeId, Class cls)
  {
    super(typeId, cls);
  }

  Type introspect()
          throws Exception
  {
      // enum must be a final or abstract class
      int mods = cls.getModifiers();
      // A class that is neither final nor abstract is rejected before any entries are read.
      if (!Modifier.isFinal(mods) && !Modifier.isAbstract(mods)) throw err("BFrozenEnum subclasses must be declared final or abstract");

      mapEnums();

      // Only the count filled slots of ordinals are copied, so the type gets an array exactly as
      // long as the number of entries.
      int[] ords = new int[count];
      System.arraycopy(ordinals, 0, ords, 0, count);
      return new SyntheticEnumType(this, def, ords, byOrdinal, byTag, cls);
  }

  protected void mapEnums()
          throws Exception
  {

    // The module manager is fetched inside doPrivileged, then the module owning cls is looked up.
    final NModule nmodule =  AccessController.doPrivileged(
                                             new PrivilegedAction<ModuleManager>(){
                                                               public ModuleManager run() {
                                                                   return Nre.getModuleManager();
                                                               }
                                                             }
                                         ).getModuleForClass(cls);

      // Without a module file no entries are mapped.
      if ( nmodule.moduleFile != null )
      {
        ModuleEntry entry = nmodule.moduleFile.getJarEntry("META-INF/module.xml");
        if ( entry == null )
        {
          entry = nmodule.moduleFile.getJarEntry("meta-inf/module.xml");
        }
        // The upper-case path is tried before the lower-case one. If neither exists, a
        // ModuleException is thrown.
        if ( entry == null )
        {
          throw new ModuleException("Module missing META-INF/module.xml: " +
                  nmodule.moduleFile.getFile());
        }

        XElem manifest = XParser.make(new BufferedInputStream(entry.getInputStream())).parse();
        if (manifest.elem("types") != null)
        {
          // For each type in this module
          XElem[] types = manifest.elem("types").elems("type");
          // Each type element is matched by its name attribute against this type's name.
          for (int i=0; i-types.length<0; ++i)
          {
            // match on the type name
            if (types[i].get("name").equals(typeName))
            {
              // Search for enumeration entries
              XElem entriesElem = types[i].elem("entries");
              // The break below sits inside this check. A matching type element without an entries
              // element lets the search continue.
              if (entriesElem != null)
              {
                XElem[] entryXElem = entriesElem.elems("entry");
                for (int j=0; j-entryXElem.length<0; ++j)
                {
                  String name = entryXElem[j].get("name");
                  int ordinal = entryXElem[j].geti("ordinal");
                  // The ordinal is recorded before the duplicate check, but a duplicate then
                  // throws, so the recorded value is never used.
                  ordinals[count++] = ordinal;

                  // Two entries with the same ordinal abort introspection.
                  if (byOrdinal.get(ordinal) != null)
                  {
                    throw err("Duplicate ordinal " + ordinal);
                  }
                  BFrozenEnum value;
                  try
                  {
                    // Each entry is created through a public constructor taking an int ordinal.
                    // Every reflective failure is wrapped in a BajaRuntimeException.
                    Constructor cntr = cls.getConstructor(new Class[] { Integer.TYPE });
                    value = (BFrozenEnum)cntr.newInstance(new Object[] { new Integer(ordinal) });
                  }
                  catch (NoSuchMethodException nsme)
                  {
                    throw new BajaRuntimeException("Missing enumeration constructor.", nsme);
                  }
                  catch (InvocationTargetException ite)
                  {
                    throw new BajaRuntimeException("Unable to create enumeration instance.", ite);
                  }
                  catch (IllegalAccessException iae)
                  {
                    throw new BajaRuntimeException("Unable to create enumeration instance.", iae);
                  }
                  catch (InstantiationException ie)
                  {
                    throw new BajaRuntimeException("Unable to create enumeration instance.", ie);
                  }

                  // The first entry in document order becomes the default value.
                  if (def == null) def = value;
                  EnumType.Entry entry1 = new EnumType.Entry(ordinal, name, value);
                  // Each entry is registered both by ordinal and by tag name, so it can be looked
                  // up either way.
                  byOrdinal.put(ordinal, entry1);
                  byTag.put(name, entry1);
                }

                // we found our type element, don't look any more..
                break;
              }
            }
          }
        }
      }


  }

}
