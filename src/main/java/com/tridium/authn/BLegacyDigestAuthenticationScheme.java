/*
 * A final password authentication scheme for legacy connections whose only overrides are its
 * Niagara type and its scheme name, AXDigestScheme; all other behaviour comes from the password
 * scheme base class.
 */
package com.tridium.authn;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The password scheme of legacy connections.
 */
@NiagaraType
public final class BLegacyDigestAuthenticationScheme
  extends BPasswordAuthenticationScheme
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLegacyDigestAuthenticationScheme.class);

  /**
   * This name is the only behaviour that differs from the DigestScheme class.
   */
  @Override
  public String getSchemeName() { return "AXDigestScheme"; }
}
