package com.tridium.nre.firewall;

/**
 * A rule of the host firewall.
 */
public abstract class FirewallRule
{
  /**
   * The kinds of rule.
   */
  public enum RuleType
  {
    /** forwards a public port to a local port */
    REDIRECT_RULE
  }

  /**
   * IP protocols a rule applies to.
   */
  public enum IpProtocol
  {
    /**
     * There are only two protocols; each rule applies to exactly one of them.
     */
    TCP,
    UDP
  }

  /**
   * Get the kind of rule.
   */
  public abstract RuleType getRuleType();
}
