package javax.baja.sys;

import com.tridium.sys.Nre;
import com.tridium.sys.NreLib;
import com.tridium.sys.station.Station;

import java.io.File;
import java.util.Locale;
import java.util.Optional;

import javax.baja.license.LicenseManager;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.security.HsmManager;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.security.Auditor;
import javax.baja.util.Version;

/**
 * Sys is the entry point to the runtime: types, modules, the registry,
 * services, the station and the homes.
 */
public final class Sys
{

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /**
   * Load the class as a Type; called from each class's TYPE initializer.
   */
  public static Type loadType(Class<?> cls)
  {
    return Nre.getSchemaManager().load(cls);
  }

  /**
   * Get the Type of the class, loading it if needed.
   */
  public static Type getType(Class<?> cls)
  {
    return Nre.getSchemaManager().getType(cls);
  }

  /**
   * Get the Type of a "module:TypeName" spec.
   */
  public static Type getType(String typeSpec)
  {
    TypeInfo info = getRegistry().getType(typeSpec);
    // A spec the registry does not know fails before any class loading.
    if (info == null) throw new TypeNotFoundException(typeSpec);
    try
    {
      // Initializing the class runs its static TYPE field, which calls loadType, so the Type
      // exists before getType asks for it.
      return getType(Class.forName(info.getTypeClassName(), true, Sys.class.getClassLoader()));
    }
    catch (ClassNotFoundException e)
    {
      // a synthesized type's class is generated, so only the schema knows it
      for (Type t : Nre.getSchemaManager().getTypes())
        if (t != null && t.toString().equals(info.getTypeSpec().toString())) return t;
      // Reached when neither the class nor a schema type with the same spec is found.
      throw new TypeNotFoundException(typeSpec);
    }
  }

////////////////////////////////////////////////////////////////
// Modules and registry
////////////////////////////////////////////////////////////////

  public static Registry getRegistry() { return Nre.getRegistryManager(); }

  /**
   * Get the module of the name.
   */
  public static BModule loadModule(String moduleName) { return Nre.getModuleManager().loadModule(moduleName); }

  /**
   * Looked up by module name on each call; nothing is cached here.
   */
  public static BModule getBajaModule() { return loadModule("baja"); }

  /**
   * Get the version of the baja module.
   */
  public static Version getBajaVersion() { return getBajaModule().getVendorVersion(RuntimeProfile.rt); }

////////////////////////////////////////////////////////////////
// Services
////////////////////////////////////////////////////////////////

  /**
   * Get the service registered under the type; throws
   * ServiceNotFoundException if there is none.
   */
  public static BComponent getService(Type type)
  {
    // Services are keyed by the type's string form.
    return Nre.getServiceManager().getService(type.toString());
  }

  /**
   * Find the service registered under the type.
   */
  public static Optional<BIService> findService(Type type)
  {
    // Uses the same key as getService.
    return Nre.getServiceManager().findService(type.toString());
  }

  public static LicenseManager getLicenseManager() { return Nre.getLicenseManager(); }

  public static Auditor getAuditor() { return Nre.auditor; }

  public static HsmManager getHsmManager() { return HSM; }

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  /**
   * Get the station this VM runs, or null.
   */
  public static BStation getStation() { return Station.station; }

  /**
   * Same test as getStation() != null.
   */
  public static boolean isStation() { return Station.station != null; }

  public static boolean isStationStarted() { return Station.stationStarted; }

  /**
   * Has the station run long enough after its start to be at steady state.
   */
  public static boolean atSteadyState() { return Station.atSteadyState; }

////////////////////////////////////////////////////////////////
// Host and homes
////////////////////////////////////////////////////////////////

  public static File getNiagaraHome() { return Nre.niagaraHome; }

  public static File getNiagaraUserHome() { return Nre.niagaraUserHome; }

  /**
   * Get the development home named by the "niagara.dev.home" system property, or null.
   */
  public static File getNiagaraDevHome()
  {
    // An unset property gives null; the path is not checked to exist.
    String s = System.getProperty("niagara.dev.home");
    return s == null ? null : new File(s);
  }

  public static File getStationHome() { return Station.stationHome; }

  public static File getProtectedStationHome() { return Nre.protectedStationHome; }

  public static String getHostId() { return Nre.getHostId(); }

  public static String getHostName() { return NreLib.getHostName(); }

  /**
   * Get the default language: the "niagara.lang" system property, else the VM's.
   */
  public static String getLanguage()
  {
    // The property, if set, wins over the VM locale, e.g. -Dniagara.lang=fr gives "fr".
    return System.getProperty("niagara.lang", Locale.getDefault().getLanguage());
  }

  /**
   * One manager for the VM, made when Sys loads; getHsmManager always returns it.
   */
  private static final HsmManager HSM = new HsmManager();

  /**
   * Only static members; never instantiated.
   */
  private Sys() {}
}
