package com.tridium.nre.security.policy;

/**
 * Thrown when policy XML cannot be parsed.
 */
public class ParsingException
  extends Exception
{
  /**
   * Constructor.
   */
  public ParsingException(String msg)
  {
    // Only a message is carried; there is no cause.
    super(msg);
  }

  private static final long serialVersionUID = 1L;
}
