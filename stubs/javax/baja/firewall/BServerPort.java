// Stand-in for the platform's server port type: gives the host firewall's name, description
// and rules from the firewall processor the platform installs; this host installs none.
package javax.baja.firewall;

import com.tridium.nre.firewall.FirewallProcessor;
import com.tridium.nre.firewall.FirewallRule;

/**
 * Access to the host firewall of the platform.
 */
public final class BServerPort
{
  private BServerPort()
  {
  }

  /**
   * Install the platform's firewall processor.
   */
  public static void setFirewallProcessor(FirewallProcessor p)
  {
    processor = p;
  }

  /**
   * Get the firewall's name, "none" without a firewall.
   */
  public static String getFirewallName()
  {
    FirewallProcessor p = processor;
    return p == null ? "none" : p.getFirewallName();
  }

  /**
   * Get the firewall's description.
   */
  public static String getFirewallDescription()
  {
    FirewallProcessor p = processor;
    return p == null ? "This host has no firewall processor." : p.getDescription();
  }

  /**
   * Get the firewall's rules, none without a firewall.
   */
  public static FirewallRule[] getRuleList()
  {
    FirewallProcessor p = processor;
    return p == null ? new FirewallRule[0] : p.getRulesList();
  }

  private static volatile FirewallProcessor processor;
}
