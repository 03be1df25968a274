/*
 * A final password authentication scheme that overrides only its Niagara type and its scheme name,
 * DigestScheme; all other behaviour comes from the password scheme base class.
 */
package com.tridium.authn;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's standard password scheme.
 */
@NiagaraType
public final class BDigestAuthenticationScheme
  extends BPasswordAuthenticationScheme
{
  @Override
  public Type getType() { return TYPE; }
  /**
   * Loaded once when the class initializes, so every getType call returns this same shared type.
   */
  public static final Type TYPE = Sys.loadType(BDigestAuthenticationScheme.class);

  @Override
  public String getSchemeName() { return "DigestScheme"; }
}
