package com.tridium.util;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Interface for components whose station theme can be configured.
 */
public interface BIStationTheme
  extends BInterface
{
  /**
   * @param theme Theme
   */
  public abstract void setStationTheme(BDynamicEnum theme);

  /**
   * This is the type registered for this interface with the type system.
   */
  public static final Type TYPE = Sys.loadType(BIStationTheme.class);
}
