/*
 * Base Type implementation built from an introspector's results. The introspector constructor also
 * registers the new type with its module under its type name, while the copy constructor shares
 * the same identity without registering. Type info, interfaces, super type and type spec are
 * computed on first request and cached in fields. Type info and the is checks go through the
 * registry entry keyed by toString, "moduleName:typeName".
 */
package com.tridium.sys.schema;

import com.tridium.sys.module.NModule;

import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.AbstractTypeException;
import javax.baja.sys.BInterface;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * NType is the base implementation of Type.
 */
public abstract class NType
  implements Type
{

///////////////////////////////////////////////////////////////////////////
// Construct
///////////////////////////////////////////////////////////////////////////
  
  NType(Introspector introspector)
  {
    this.id          = introspector.id;
    this.module      = introspector.module;
    this.typeClass   = introspector.cls;
    this.typeName    = introspector.typeName;
    this.isAbstract  = introspector.isAbstract;
    this.isFinal     = introspector.isFinal;
    this.module.register(typeName, this);
  }
  
  /**
   * Copies the identity fields only: the lazily cached values and the fields holder start empty,
   * and no module registration is done.
   */
  NType(NType innerType)
  {
    this.id          = innerType.id;
    this.module      = innerType.module;
    this.typeClass   = innerType.typeClass;
    this.typeName    = innerType.typeName;
    this.isAbstract  = innerType.isAbstract;
    this.isFinal     = innerType.isFinal;
  }
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  
  public final int getId() { return id; }
  
  public final BModule getModule() { return module.bmodule(); }
  
  public final RuntimeProfile getRuntimeProfile() { return module.getRuntimeProfile(); }
  
  public final Class<?> getTypeClass() { return typeClass; }

  public final String getTypeName() { return typeName; }

  public final String getDisplayName(Context c) { return getTypeInfo().getDisplayName(c); }

  public boolean isInterface() { return false; }

  public final boolean isAbstract() { return isAbstract; }

  public final boolean isFinal() { return isFinal; }

  public boolean isDataType() { return false; }

  public char getDataTypeSymbol() { return 0; }

  public final TypeInfo getTypeInfo()
  {
    // A null answer from the registry is not cached, so the lookup repeats on the next call.
    if (typeInfo == null) typeInfo = Sys.getRegistry().getType(toString());
    return typeInfo;
  }

  /**
   * Both checks are delegated to the registry's TypeInfo rather than to Java class assignability.
   */
  public final boolean is(Type type) { return getTypeInfo().is(type.getTypeInfo()); }

  public final boolean is(TypeInfo typeInfo) { return getTypeInfo().is(typeInfo); }
  
  public boolean isTransient() { return false; }
  
  public final Type[] getInterfaces() 
  {
    if (interfaces == null)
    {
      List<Type> list = new ArrayList<Type>();
      // Class.getInterfaces lists only interfaces declared directly on this class. Of those, only
      // the ones extending BInterface are kept, so interfaces inherited from superclasses do not
      // appear in this array.
      Class<?>[] ifaces = typeClass.getInterfaces();
      for(int i=0; i<ifaces.length; ++i)
      {
        Class<?> iface = ifaces[i];
        if (BInterface.class.isAssignableFrom(iface))
          list.add(Sys.getType(iface));
      }
      interfaces = list.toArray(new Type[list.size()]);
    }
    return interfaces;  
  }

  public final Type getSuperType() 
  { 
    // The separate flag lets a null super type, for classes directly under Object, stay cached
    // instead of being resolved again.
    if (!haveSuperType)
    {
      try
      {
        // resolve the super type lazily from the Java superclass
        Class<?> superClass = typeClass.getSuperclass();
        if (superClass != null && superClass != Object.class)
          superType = Sys.getType(superClass);                
      }
      catch(TypeNotFoundException e)
      {
        throw e;
      }
      haveSuperType = true;
    }
    return superType;
  }

  public final BTypeSpec getTypeSpec()
  {
    if (typeSpec == null) typeSpec = BTypeSpec.make(this);
    return (BTypeSpec)typeSpec;
  }
  
  public final String toString()
  {
    return module.getModuleName() + ":" + typeName;
  }
  
////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////

  public Object getFields() { return this.fields; }
  
  public void setFields(Object obj) { this.fields = obj; }
 
////////////////////////////////////////////////////////////////
// Internal
////////////////////////////////////////////////////////////////

  final void checkConcrete()
  {
    if (isAbstract) throw new AbstractTypeException(toString());
  }
  
  /**
   * Drops the package and then a leading B that precedes an uppercase letter.
   * "javax.baja.sys.BComponent" gives "Component" and "x.Bar" keeps "Bar". A name with no dot,
   * such as "BFoo", comes back unchanged.
   */
  static String getTypeName(String className)
  {
    String name = className;
    int dot = name.lastIndexOf('.');
    if (dot > 0)
    {
      name = name.substring(dot+1);
      if (name.length() > 1 && 
          name.charAt(0) == 'B' && Character.isUpperCase(name.charAt(1)))
        name = name.substring(1, name.length());
    }      
    return name;
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  final int         id;
  final NModule     module;
  final Class<?>    typeClass;
  final String      typeName;
  final boolean     isAbstract, isFinal;
  private Object    typeSpec;
  private Type[]    interfaces;
  private Type      superType;
  private boolean   haveSuperType;
  protected TypeInfo typeInfo; // lazy cached

  private Object fields;  // used to store runtime reflective fields
}
