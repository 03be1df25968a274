/*
 * Defines a Niagara permission that implies every Kerberos DelegationPermission, whatever
 * principals it names.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermission;

import java.security.Permission;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.kerberos.DelegationPermission;

/**
 * Niagara permission that implies any Kerberos DelegationPermission.
 */
public class NiagaraDelegationPermission
    extends NiagaraPermission
{
  public NiagaraDelegationPermission(String name, String actions)
  {
    super(name, actions);
  }

  ///////////////////////////////////////////////////////////////////
  // NiagaraPermission
  ///////////////////////////////////////////////////////////////////

  @Override
  public final boolean implies(Permission p)
  {
    // The name and actions are not consulted; only the class of the requested permission decides.
    return p instanceof DelegationPermission;
  }

  @Override
  public Set<Class<? extends Permission>> getSupportedClasses()
  {
    return classSet;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 5105191470319779704L;
  /**
   * Tells the policy that this permission speaks only for DelegationPermission requests.
   */
  private static final Set<Class<? extends Permission>> classSet = Collections.singleton(DelegationPermission.class);
}
