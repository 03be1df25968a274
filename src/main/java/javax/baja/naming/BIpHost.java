package javax.baja.naming;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIpHost is a host reached over IP by its host name or address.
 */
public class BIpHost
  extends BHost
{
  public BIpHost(String hostname)
  {
    super(hostname);
  }

  /**
   * The nav ord is "ip:" and the host name.
   */
  public BOrd getNavOrd()
  {
    // A host named host1 has the nav ord "ip:host1".
    return BOrd.make("ip:" + getHostname());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpHost.class);
}
