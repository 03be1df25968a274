/*
 * Zip file type for module archives; it differs from its zip base only in showing the module icon.
 */
package com.tridium.sys.module;

import javax.baja.file.zip.BZipFile;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModuleFile extends BZipFile
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleFile.class);
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("module.png");
  
}
