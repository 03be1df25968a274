package javax.baja.registry;

import javax.baja.util.Version;

/**
 * DependencyInfo is loaded from a .depend file
 * in BajaHome/modules.
 *
 */
public interface DependencyInfo
{

  /**
   * The module part this dependency names; the declaring module comes from getModuleInfo.
   */
  public String getModulePartName();

  public ModuleInfo getModuleInfo();

  public Version getBajaVersion();

  public String getVendor();

  public Version getVendorVersion();

}
