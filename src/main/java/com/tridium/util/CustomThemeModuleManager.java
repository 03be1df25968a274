/*
 * Builds, once at class load, a sorted enum range of theme names by listing the .nss files in the
 * nss directory of every module registered under the "themeName" def. It then turns enum tags into
 * dynamic enum values from that range. An unknown tag falls back to the first default theme found,
 * then to the range's first ordinal, then to the default dynamic enum. Setting a station theme
 * pushes the value to an instance of each concrete BIStationTheme type in the registry.
 */
package com.tridium.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;

public class CustomThemeModuleManager {

  private static BEnumRange initializeThemeModules()
  {
    // theme modules are registered via the "themeName" def
    final String[] themeNames = Sys.getRegistry().getDefs("themeName");

    List<String> themes = new ArrayList<String>();
    for (String themeName : themeNames)
    {
      // Modules without an nss directory yield null and add nothing to the range.
      BDirectory dir = getNSSDirectory(themeName);
      if (dir != null)
      {
        BIFile[] files = dir.listFiles();
        for (BIFile file : files)
        {
          String nssPath = getDisplayNSSPath(themeName, file);
          if (nssPath != null)
            themes.add(nssPath);
        }
      }
    }

    Collections.sort(themes);

    return BEnumRange.make(themes.toArray(new String[themes.size()]));
  }

  private static BDirectory getNSSDirectory(String themeModuleName)
  {
    final BOrd ord = BOrd.make("module://" + themeModuleName + "/nss");
    try
    {
      BObject obj = ord.get();
      // Anything other than a directory means no themes; only ModuleNotFoundException is caught,
      // so other failures from resolving the ord propagate.
      if (!(obj instanceof BDirectory) || obj.isNull()) return null;
      return (BDirectory)obj;
    }
    catch (ModuleNotFoundException mnfe)
    {
      mnfe.printStackTrace();
      return null;
    }
  }

  /**
   * For module themeZebra, theme.nss becomes themeZebra and extra.nss becomes themeZebra/extra;
   * stripping the five-letter theme prefix then gives Zebra and Zebra/extra before slot escaping.
   */
  private static String getDisplayNSSPath(String themeModuleName, BIFile file)
  {
    String nssPath = file.getFileName();
    if (!nssPath.endsWith(".nss")) return null;
    nssPath = nssPath.substring(0, nssPath.indexOf(".nss"));
    if (nssPath.equals("theme"))
    {
      nssPath = themeModuleName;
    }
    else
    {
      nssPath = themeModuleName + "/" + nssPath;
    }
    if (nssPath.startsWith("theme"))
    {
      nssPath = nssPath.substring(5);
    }

    nssPath = SlotPath.escape(nssPath);
    return nssPath;
  }

  public static BDynamicEnum getModuleEnumForTag(String tag)
  {
    try
    {
      final BEnum e = themeModules.get(tag);
      return BDynamicEnum.make(e);
    }
    catch (InvalidEnumException iee)
    {
      return getDefaultThemeEnum();
    }
  }

  public static BDynamicEnum getDefaultThemeEnum()
  {
    BEnum defaultThemeEnum = null;
    for (int i = 0; i < DEFAULT_THEMES.length; i++)
    {
      final String themeName = DEFAULT_THEMES[i];
      try
      {
        defaultThemeEnum = themeModules.get(SlotPath.escape(themeName));
        return BDynamicEnum.make(defaultThemeEnum);
      }
      catch (InvalidEnumException iee)
      {
        // continue trying other themes
      }
    }

    // Reaching here means every default lookup threw, so the variable is still null and the
    // range's first ordinal is used when one exists.
    if (defaultThemeEnum == null)
    {
      final int[] ordinals = themeModules.getOrdinals();
      if (ordinals.length > 0)
      {
        return BDynamicEnum.make(themeModules.get(ordinals[0]));
      }
    }

    // no themes found ?
    return BDynamicEnum.DEFAULT;
  }

  public static void setStationTheme(BDynamicEnum stationThemeValue)
  {
    for (TypeInfo typeInfo : Sys.getRegistry().getConcreteTypes(BIStationTheme.TYPE.getTypeInfo()))
    {
      final BIStationTheme stationTheme = (BIStationTheme)typeInfo.getInstance();
      stationTheme.setStationTheme(stationThemeValue);
    }
  }

  /**
   * This is assigned before DEFAULT_THEMES, so the initializer must not read that array.
   */
  private static BEnumRange themeModules = initializeThemeModules();

  private static final String[] DEFAULT_THEMES = new String[] {"Zebra", "Lucid"};
}
