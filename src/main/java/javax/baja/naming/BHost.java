package javax.baja.naming;

import javax.baja.nav.BNavContainer;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHost is the nav node of a machine; its nav name is its host name.
 */
public abstract class BHost
  extends BNavContainer
{
  protected BHost(String hostname)
  {
    super(hostname);
  }

  /**
   * Get the host name.
   */
  public String getHostname()
  {
    // The host name is stored as the nav name, so the two can never differ.
    return getNavName();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHost.class);
}
