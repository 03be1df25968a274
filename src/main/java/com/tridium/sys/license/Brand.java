package com.tridium.sys.license;

import javax.baja.file.FilePath;

/**
 * Where the installation's brand is declared.
 */
public final class Brand
{
  /**
   * Holds only a constant, so it is never instantiated.
   */
  private Brand()
  {
  }

  /**
   * The brand properties file ("brand.id" names the brand).
   */
  public static final FilePath BRAND_PROPS_PATH = new FilePath("!lib/brand.properties");
}
