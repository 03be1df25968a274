package com.tridium.sys.module;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSyntheticModuleFile represents a synthetic module file.
 */
public class BSyntheticModuleFile
  extends BModuleFile
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSyntheticModuleFile.class);

  public BIcon getIcon() { return icon; }
  /**
   * A beaker badge over the module image sets synthetic modules apart from regular module files.
   */
  private static final BIcon icon = BIcon.make(BIcon.std("syntheticModule.png"), BIcon.std("badges/beaker.png"));
  /*
   * Return the absolute ord rather than a session relative one.
   */
  @Override
  public BOrd getNavOrd() { return this.getAbsoluteOrd(); }
}
