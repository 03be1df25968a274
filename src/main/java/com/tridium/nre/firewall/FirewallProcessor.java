package com.tridium.nre.firewall;

import com.tridium.nre.firewall.pf.InvalidRuleException;

import java.util.logging.Logger;

/**
 * Keeps the rules of a host firewall and applies them to it.
 */
public abstract class FirewallProcessor
{
  /**
   * Validate and add a rule; returns the rule as added.
   */
  public abstract FirewallRule addRule(FirewallRule rule)
    throws InvalidRuleException;

  /**
   * Remove a rule.
   */
  public abstract void removeRule(FirewallRule rule);

  /**
   * Check a rule, returning it in the form the firewall accepts.
   */
  public abstract FirewallRule validateRule(FirewallRule rule)
    throws InvalidRuleException;

  /**
   * Get the current rules.
   */
  public abstract FirewallRule[] getRulesList();

  /**
   * Get the firewall's name.
   */
  public abstract String getFirewallName();

  /**
   * Get a description of the firewall.
   */
  public abstract String getDescription();

  /**
   * Apply the current rules to the firewall.
   */
  public abstract void processRules();

  /**
   * This single logger, named "firewall", is shared by every processor subclass, so their messages
   * are configured together under that one name.
   */
  protected static final Logger logger = Logger.getLogger("firewall");
}
