package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleClassLoader;
import com.tridium.sys.module.NModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Property;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.sys.TypeIntrospectionException;

/**
 * Agent that introspects a Java class to generate a Type.
 *
 */
public abstract class Introspector
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Factory method to create an introspector for a given class.
   */
  static Introspector create(int id, Class<?> cls)
  {
    // Interfaces are checked first, before any custom field lookup, since they cannot carry an
    // INTROSPECTOR class field usable here.
    if (cls.isInterface())
      return new InterfaceIntrospector(id, cls);

    // A custom introspector overrides all of the built-in kinds below.
    Introspector custom = getCustomIntrospector(id, cls);
    if (custom != null) return custom;

    // The order matters: complex, then frozen enum, then simple, then singleton, then the plain
    // object fallback; the first match wins.
    if (BComplex.class.isAssignableFrom(cls))
      return new ComplexIntrospector(id, cls);

    if (BFrozenEnum.class.isAssignableFrom(cls))
      return new EnumIntrospector(id, cls);

    if (BSimple.class.isAssignableFrom(cls))
      return new SimpleIntrospector(id, cls);

    if (BSingleton.class.isAssignableFrom(cls))
      return new SingletonIntrospector(id, cls);

    return new ObjectIntrospector(id, cls);
  }

  /**
   * It is possible for a Type to specify a custom Introspector
   * via a static "INTROSPECTOR" field holding a Class.
   * Otherwise null is returned.
   */
  static Introspector getCustomIntrospector(int id, Class<?> cls)
  {
    try
    {
      Field field = getField("INTROSPECTOR", cls);
      if (field == null) return null;

      // A field of any other type is ignored rather than treated as an error.
      if (!Class.class.isAssignableFrom(field.getType())) return null;

      Class<?> iclass = (Class<?>)field.get(null);
      // A class that is not an Introspector is also ignored, leaving the default choice.
      if (!Introspector.class.isAssignableFrom(iclass)) return null;

      // The custom class must declare a public (int, Class) constructor, matching the one this
      // class provides.
      Constructor<?> ctor = iclass.getConstructor(new Class[]{int.class, Class.class});
      return (Introspector)ctor.newInstance(new Object[]{new Integer(id), cls});
    }
    catch(Exception ex)
    {
      // Any reflection failure is printed and the default introspector is used instead.
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Return the field by the given name starting with the
   * specified class, and walk up the class hierarchy
   * until BObject is reached.  Return Field if found, or null.
   */
  static Field getField(String name, Class<?> cls)
  {
    Class<?> c = cls;
    // The search stops at BObject without checking it; if cls is not a BObject subclass, reaching
    // Object's null superclass ends in a NullPointerException.
    while(c != BObject.class)
    {
      Field f = null;
      try
      {
        // Declared fields of any visibility are checked, so private INTROSPECTOR fields count as
        // well.
        f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch(Exception ex) { c = c.getSuperclass(); }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  protected Introspector(int id, Class<?> cls)
  {
    this.id = id;
    this.cls = cls;
    // The module is resolved in the constructor, so a class that is not declared in a module fails
    // here.
    this.typeName = NType.getTypeName(cls.getName());
    this.module = getModule();
    // Classpath resource path, e.g. a.b.C becomes "/a/b/C.facets".
    this.facetsPath = '/' + cls.getName().replace('.', '/') + ".facets";
    this.isAbstract   = Modifier.isAbstract(cls.getModifiers());
    this.isFinal      = Modifier.isFinal(cls.getModifiers());
  }

////////////////////////////////////////////////////////////////
// Introspector
////////////////////////////////////////////////////////////////

  /**
   * Introspect the Java class and return the Baja Type instance.
   */
  abstract Type introspect()
    throws Exception;

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Get the constant object field with the specified field name.  If
   * this type is abstract, then return null, otherwise return
   * an instance and sanity check it.
   */
  BObject getConstantFieldObject(String fieldName)
    throws Exception
  {
    try
    {
      // abstract types don't have a type instance
      if (isAbstract) return null;

      // getField finds only public fields, including inherited ones.
      Field field = cls.getField(fieldName);
      checkPublicStaticFinal(field);

      // check type of field
      if (field.getType() != cls)
        throw err(fieldName + " field is wrong type");

      // get non-null instance
      BObject value = (BObject)field.get(null);
      if (value == null)
        throw err(fieldName + " field is null; insure getType() comes last");

      return value;
    }
    catch(TypeIntrospectionException e) { throw e; }
    catch(Exception e)
    {
      throw err("Missing or invalid " + fieldName + " field");
    }
  }

  /**
   * Return the module which this class belongs to.  If the class
   * can't be resolved to a module a TypeIntrospectionException is thrown.
   */
  NModule getModule()
  {
    return getModule(cls, typeName);
  }

  /**
   * Return the module which this class belongs to.  If the class
   * can't be resolved to a module a TypeIntrospectionException is thrown.
   */
  static NModule getModule(Class<?> cls, String typeName)
  {
    ClassLoader loader = cls.getClassLoader();
    if (loader instanceof ModuleClassLoader)
    {
      NModule m = ((ModuleClassLoader)loader).module;

      // verify that declared typeName is same as className
      String className = m.getTypeClassName(typeName);

      // verify typeName: the top level type must be in 'module.xml'
      // we can check this by insuring className == cls.getName()
      if (cls.getEnclosingClass() == null)
      {
        if (className == null)
          throw err(cls, "Module does not declare type '" + typeName + "' in 'module.xml'");

        if (!className.equals(cls.getName()))
          throw err(cls, "Type '" + typeName + "' should be '" + className + "'");
      }
      return m;
    }

    // it must be loaded from system module
    NModule[] mods = Nre.getModuleManager().getModules();
    // Classes not loaded by a module class loader must be the declared class of a type in a system
    // jar.
    for (int i=0; i<mods.length; ++i)
      if (mods[i].isSystemJar())
      {
        // verify that this class is the main class for this Type
        String className = mods[i].getTypeClassName(typeName);
        if (className != null && className.equals(cls.getName()))
          return mods[i];
      }

    // Reached when no system module declares this exact class name for the type.
    throw err(cls, "Cannot resolve class to module (check 'module.xml')");
  }

  boolean isPublic(Member member)
  {
    return Modifier.isPublic(member.getModifiers());
  }

  boolean isStatic(Member member)
  {
    return Modifier.isStatic(member.getModifiers());
  }

  boolean isPublicStaticFinal(Field field)
  {
    int mods = field.getModifiers();
    return Modifier.isPublic(mods) &&
           Modifier.isStatic(mods) &&
           Modifier.isFinal(mods);
  }

  void checkPublicStaticFinal(Field field)
  {
    if (!isPublicStaticFinal(field))
      throw err("Field must be public static final", field.getName());
  }

  public TypeIntrospectionException err(String msg)
  {
    return err(cls, msg);
  }

  public static TypeIntrospectionException err(Class<?> cls, String msg)
  {
    return err(cls, msg, null);
  }

  public TypeIntrospectionException err(String msg, String name)
  {
    return err(cls, msg, name);
  }

  public static TypeIntrospectionException err(Class<?> cls, String msg, String name)
  {
    // e.g. msg "Field must be public static final" with name "X" gives "Field must be public
    // static final (X)".
    String s = name == null ? msg : msg + " ("+name+")";

    String pre = cls.getName();
    if (cls.getClassLoader() instanceof ModuleClassLoader)
    {
      NModule m = ((ModuleClassLoader)cls.getClassLoader()).module;
      pre = m.getModuleName() + ':' + pre;
    }
    // The error is logged when it is created, even if the caller never throws it.
    SchemaManager.log.severe(pre + ": " + s);
    return new TypeIntrospectionException(cls, s);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static Class<?> propertyClass = Property.class;
  static Class<?> actionClass   = Action.class;
  static Class<?> topicClass   = Topic.class;
  Class<?> cls;
  int id;
  boolean isAbstract;
  boolean isFinal;
  NModule module;
  String typeName;
  String facetsPath;

}
