package javax.baja.util;

import javax.baja.sys.BIcon;
import javax.baja.sys.BIService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServiceContainer is the station's folder of services; it sits directly
 * under the station and is registered as a service itself.
 */
public class BServiceContainer
  extends BFolder
  implements BIService, BIRestrictedComponent
{
  /**
   * The container is registered under its own type only, not under BFolder or the interfaces it
   * implements.
   */
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  public void serviceStarted() {}

  public void serviceStopped() {}

  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.std("services.png");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServiceContainer.class);
}
