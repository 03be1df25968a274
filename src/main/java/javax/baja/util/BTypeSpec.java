package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTypeSpec names a type by module and type name, encoded as "module:TypeName".
 */
public final class BTypeSpec
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Make from a module name and a type name.
   */
  public static BTypeSpec make(String moduleName, String typeName)
  {
    return new BTypeSpec(moduleName, typeName, null);
  }

  /**
   * Make from the "module:TypeName" form; "null" gives NULL.
   */
  public static BTypeSpec make(String spec)
  {
    // Both null and "null" give NULL. This matches spec() for NULL, so encoding NULL and decoding
    // it again gives NULL back.
    if (spec == null || spec.equals("null")) return NULL;
    int colon = spec.indexOf(':');
    // The module and the type name must each be non-empty, so ":X" and "mod:" are rejected. Only
    // the first colon splits, so "a:b:c" gives module "a" and type name "b:c".
    if (colon <= 0 || colon == spec.length() - 1)
      throw new IllegalArgumentException("Invalid type spec: " + spec);
    return make(spec.substring(0, colon), spec.substring(colon + 1));
  }

  /**
   * Make the spec of a loaded type.
   */
  public static BTypeSpec make(Type type)
  {
    // The loaded type is kept, so getResolvedType needs no lookup for this spec.
    return new BTypeSpec(type.getModule().getModuleName(), type.getTypeName(), type);
  }

  private BTypeSpec(String moduleName, String typeName, Type type)
  {
    this.moduleName = moduleName;
    this.typeName = typeName;
    this.type = type;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** True for NULL. */
  public boolean isNull() { return moduleName == null; }

  /** The module name. */
  public String getModuleName() { return moduleName; }

  /** The type name within its module. */
  public String getTypeName() { return typeName; }

  /**
   * The registry's information on this type.
   */
  public TypeInfo getTypeInfo()
  {
    return Sys.getRegistry().getType(spec());
  }

  /**
   * The loaded type, loading it on first use.
   */
  public Type getResolvedType()
  {
    // The type found is cached in the non-final field; later calls skip the lookup.
    if (type == null) type = Sys.getType(spec());
    return type;
  }

  /**
   * A new instance of the type (or its shared instance for simples).
   */
  public BObject getInstance()
  {
    return getResolvedType().getInstance();
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public int hashCode() { return spec().hashCode(); }

  public boolean equals(Object o)
  {
    // Equality and the hash go by the "module:TypeName" text alone, so a spec holding a loaded
    // type equals one that has not been resolved.
    return o instanceof BTypeSpec && spec().equals(((BTypeSpec)o).spec());
  }

  public String toString(Context cx) { return spec(); }

  /**
   * NULL's form is "null", which make(String) maps back to NULL.
   */
  private String spec() { return isNull() ? "null" : moduleName + ":" + typeName; }

  public void encode(DataOutput out) throws IOException { out.writeUTF(spec()); }

  public BObject decode(DataInput in) throws IOException { return make(in.readUTF()); }

  public String encodeToString() throws IOException { return spec(); }

  public BObject decodeFromString(String s) throws IOException { return make(s); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The null spec. */
  public static final BTypeSpec NULL = new BTypeSpec(null, null, null);

  /** The default is NULL. */
  public static final BTypeSpec DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);

  private final String moduleName;
  private final String typeName;
  private Type type;
}
