package com.tridium.authn;

/**
 * Why a session was closed.
 */
public enum LoginFailureCause
{
  /** the session was inactive for the auto logoff period */
  SESSION_TIMEOUT,
  /** the user logged in elsewhere without concurrent sessions allowed */
  CONCURRENT_SESSION
}
