package com.tridium.authn;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSSOConfiguration holds the single sign-on settings of the authentication service.
 */
@NiagaraType
public final class BSSOConfiguration
  extends BComponent
{
  /**
   * Whether login tries the single sign-on scheme first; editable only while exactly one
   * such scheme exists.
   */
  public static final Property autoAttemptSingleSignOn = newProperty(0, false, null);
  /**
   * This is false until set, as given to newProperty.
   */
  public boolean getAutoAttemptSingleSignOn() { return getBoolean(autoAttemptSingleSignOn); }
  /**
   * The value is set directly; this setter does not count the single sign-on schemes that exist.
   */
  public void setAutoAttemptSingleSignOn(boolean v) { setBoolean(autoAttemptSingleSignOn, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSSOConfiguration.class);
}
