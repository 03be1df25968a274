package com.tridium.nre.security;

import java.security.BasicPermission;

/**
 * Permission to use the key ring key of the given alias.
 */
public final class KeyRingPermission
  extends BasicPermission
{
  /**
   * Constructor.
   */
  public KeyRingPermission(String alias)
  {
    // The alias is the permission name, so a BasicPermission wildcard such as "a.*" covers several
    // aliases.
    super(alias);
  }

  private static final long serialVersionUID = 1L;
}
