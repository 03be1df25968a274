package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermission;

import java.security.Permission;
import java.util.Collections;
import java.util.Set;

/**
 * Permission that implies only another SAMLPermission with exactly the same name.
 */
public class SAMLPermission extends NiagaraPermission
{

  public SAMLPermission(String name)
  {
    // SAML permissions carry no actions, so an empty action string is passed.
    super(name, "");
  }

  /**
   * Get the set of classes implied; this returns a singleton set of a permission of this class.
   */
  @Override
  public Set<Class<? extends Permission>> getSupportedClasses() { return classSet; }

  /**
   * Checks if this SAML permission equals or implies the specified SAML permission.
   */
  @Override
  public boolean implies(Permission permission)
  {
    // Names are compared exactly, with no wildcard matching.
    return (permission instanceof SAMLPermission && permission.getName().equals(getName()) );
  }

  private static final Set<Class<? extends Permission>> classSet = Collections.singleton(SAMLPermission.class);

  private static final long serialVersionUID = -4106192651909621432L;
}
