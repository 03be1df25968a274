package com.tridium.authn;

import javax.security.auth.login.FailedLoginException;

/**
 * A failed login of a known user, which counts towards the user's lock out.
 */
public class NiagaraFailedLoginException
  extends FailedLoginException
{
  /**
   * Constructor.
   */
  public NiagaraFailedLoginException(String username, String msg)
  {
    super(msg);
    // The user is kept apart from the message, so a lock out can be counted without parsing text.
    this.username = username;
  }

  /**
   * Get the name of the user whose login failed.
   */
  public String getUsername()
  {
    return username;
  }

  private final String username;
  private static final long serialVersionUID = 1L;
}
