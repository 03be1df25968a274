package javax.baja.registry;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;

/**
 * ModuleInfo is loaded from a module manifest
 * .module file in BajaHome/modules.
 *
 */
public interface ModuleInfo
{

  public RuntimeProfile getRuntimeProfile();

  public String getModuleName();

  public String getModulePartName();

  public Version getBajaVersion();

  public String getVendor();

  public Version getVendorVersion();

  public String getDescription();

  /**
   * Modules this module depends on, each carrying its required Baja and vendor versions.
   */
  public DependencyInfo[] getDependencies();

  public TypeInfo[] getTypes();

  /**
   * Transient modules are reported by the registry but are not a persisted part of it.
   */
  public boolean isTransient();
}
