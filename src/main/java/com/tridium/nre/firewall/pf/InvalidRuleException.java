package com.tridium.nre.firewall.pf;

/**
 * Thrown for a firewall rule the firewall cannot accept.
 */
public class InvalidRuleException
  extends Exception
{
  /**
   * Constructor.
   */
  public InvalidRuleException(String msg)
  {
    super(msg);
  }

  /**
   * A fixed value keeps serialized forms compatible.
   */
  private static final long serialVersionUID = 1L;
}
