/*
 * Registry record for one module part. The package's registry code fills it either field by field
 * or through read from the registry database stream, and write emits the same layout. Types are
 * serialized through NTypeInfo.readTypes and writeTypes. Dependencies are loaded lazily from the
 * module file on first request and then cached. The niagara.unitTestMode system property is read
 * once when the class loads and overrides the autoload and reloadable flags. Equality uses name,
 * part name, vendor and vendor version, while hashCode uses only the part name, so objects that
 * are equal always hash alike.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.util.Version;

/**
 * NModuleInfo is Niagara's default implementation of {@link ModuleInfo}.
 */
public class NModuleInfo
  implements ModuleInfo
{
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  protected NModuleInfo(int id)
  {
    // id is fixed at construction; every other field is assigned later by read or by code in this
    // package.
    this.id = id;
  }

////////////////////////////////////////////////////////////////
// ModuleInfo
////////////////////////////////////////////////////////////////

  public RuntimeProfile getRuntimeProfile() { return runtimeProfile; }

  public String getModuleName() { return moduleName; }

  public String getModulePartName() { return modulePartName; }

  public Version getBajaVersion() { return bajaVersion; }

  public String getVendor() { return vendor; }

  public Version getVendorVersion() { return vendorVersion; }

  public String getDescription() { return description; }

  /**
   * Returns a copy of the array, so a caller that changes the result does not change this module's
   * types.
   */
  public TypeInfo[] getTypes() { return (TypeInfo[])types.clone(); }

  public DependencyInfo[] getDependencies()
  {
    // The first call loads and caches the result. load returns an empty array rather than null on
    // failure, so a failed load is cached too and never retried.
    if (depends == null)
      depends = NDependencyInfo.load(modulePartName);
    return depends;
  }

  public boolean isTransient()
  {
    return isTransientModule;
  }
  
  public boolean isAutoload()
  {
    // In unit test mode no module autoloads, whatever its own flag says.
    return !UNIT_TEST_MODE && isAutoloadModule;
  }

  public boolean isReloadable()
  {
    // In unit test mode every module counts as reloadable.
    return UNIT_TEST_MODE || isReloadableModule;
  }
  
  public boolean isWar()
  {
    return isWar;
  }

////////////////////////////////////////////////////////////////
// Standard
////////////////////////////////////////////////////////////////

/** Get build time, or 0 if undefined */
  public long getBuildTime() { return buildTime; }

  /**
   * See if the module has a palette.
   */
  public boolean hasPalette() { return hasPalette; }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  void read(RegistryDatabase db, DataInputStream in)
    throws Exception
  {
    // Order must mirror write: name, profile, part name, baja version, vendor, vendor version,
    // description, palette flag, build time, types, then three trailing flags.
    moduleName      = in.readUTF();
    runtimeProfile  = RuntimeProfile.valueOf(in.readUTF());
    modulePartName  = in.readUTF();
    bajaVersion     = new Version(in.readUTF());
    vendor          = in.readUTF();
    vendorVersion   = new Version(in.readUTF());
    description     = in.readUTF();
    hasPalette      = in.readBoolean();
    buildTime       = in.readLong();
    types = NTypeInfo.readTypes(db, in);
    
    // If the stream ends before these trailing booleans, the exception is swallowed. Any flag not
    // yet read keeps its default: autoload true, reloadable false, war false.
    try
    {
      isAutoloadModule   = in.readBoolean();
      isReloadableModule = in.readBoolean();
      isWar              = in.readBoolean();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Every string and Version field must be non-null here, since writeUTF, name() and toString()
   * cannot be called on null.
   */
  void write(RegistryDatabase db, DataOutputStream out)
    throws Exception
  {
    out.writeUTF(moduleName);
    out.writeUTF(runtimeProfile.name());
    out.writeUTF(modulePartName);
    out.writeUTF(bajaVersion.toString());
    out.writeUTF(vendor);
    out.writeUTF(vendorVersion.toString());
    out.writeUTF(description);
    out.writeBoolean(hasPalette);
    out.writeLong(buildTime);
    NTypeInfo.writeTypes(db, out, types);
    out.writeBoolean(isAutoloadModule);
    out.writeBoolean(isReloadableModule);
    out.writeBoolean(isWar);
  }

////////////////////////////////////////////////////////////////
// Equality
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    // Uses only the part name, which equals also compares, so equal objects always share a hash.
    return modulePartName.hashCode();
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof NModuleInfo)) return false;

    NModuleInfo info = (NModuleInfo)o;
    // bajaVersion, description and flags do not take part, so two records differing only in those
    // compare equal.
    return moduleName.equals(info.moduleName) &&
           modulePartName.equals(info.modulePartName) &&
           vendor.equals(info.vendor) &&
           vendorVersion.equals(info.vendorVersion);
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public String toString() { return "NModuleInfo (" + moduleName + ')'; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  int id;

  String moduleName;
  String modulePartName;
  Version bajaVersion;
  String vendor;
  Version vendorVersion;

  boolean isTransientModule = false; // indicates whether module is transient
  /**
   * Defaults to true so that a record whose stream lacks the trailing flags still autoloads.
   */
  boolean isAutoloadModule = true; // indicates whether module should be autoloaded
  boolean isReloadableModule = false; // indicates whether module is marked as being reloadable
  
  String description;
  /**
   * doc is the profile until read replaces it with the stored name.
   */
  RuntimeProfile runtimeProfile = RuntimeProfile.doc;
  NTypeInfo[] types = NTypeInfo.noTypes;
  DependencyInfo[] depends = null;  // lazy loaded
  boolean hasPalette = false;
  long buildTime;
  boolean isWar = false; // indicates whether module comes from a WAR

  /**
   * Read inside doPrivileged so that the property lookup goes through under a security manager;
   * the value is fixed once the class is initialized.
   */
  private static final boolean UNIT_TEST_MODE =
    AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.unitTestMode"));
}
