package com.tridium.nre.security.policy;

import java.security.BasicPermission;
import java.security.Permission;
import java.util.Set;

/**
 * Base of the runtime's own permissions; each names the permission classes it can imply.
 */
public abstract class NiagaraPermission
  extends BasicPermission
{
  protected NiagaraPermission(String name, String actions)
  {
    // BasicPermission drops the actions string, so a subclass that needs actions must keep them
    // itself.
    super(name, actions);
  }

  /**
   * Get the permission classes this permission may imply.
   */
  public abstract Set<Class<? extends Permission>> getSupportedClasses();

  private static final long serialVersionUID = 1L;
}
