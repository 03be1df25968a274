/*
 * Describes one dependency entry declared in a module's META-INF/module.xml. load locates the
 * module file through the boot environment, parses its dependencies element and builds one
 * NDependencyInfo per dependency child. Each instance reads its name and optional version and
 * vendor attributes, and also resolves the registry's ModuleInfo. Any failure inside load is
 * printed and turned into the shared empty array, so callers never get null or an exception from
 * it.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.registry.DependencyInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Sys;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * NDependencyInfo models the {@link DependencyInfo}.
 */
public class NDependencyInfo
    implements DependencyInfo

{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public NDependencyInfo(XElem elem)
  {
    this.modulePartName = elem.get("name");
    // Any failure resolving the module through the registry is swallowed, which leaves module null
    // and makes getModuleInfo return null.
    try
    {
      this.module = Sys.getRegistry().moduleForDependency(modulePartName);
    }
    catch (Exception e)
    {
    }
    // bajaVersion, vendor and vendorVersion are optional; an absent attribute becomes a null field
    // rather than a parsed Version.
    String bv = elem.get("bajaVersion", null);
    this.bajaVersion = bv != null ? new Version(bv) : null;
    this.vendor = elem.get("vendor", null);
    String vv = elem.get("vendorVersion", null);
    this.vendorVersion = vv != null ? new Version(vv) : null;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  @Override
  public String getModulePartName()
  {
    return modulePartName;
  }

  @Override
  public ModuleInfo getModuleInfo()
  {
    return module;
  }

  @Override
  public Version getBajaVersion()
  {
    return bajaVersion;
  }

  @Override
  public String getVendor()
  {
    return vendor;
  }

  @Override
  public Version getVendorVersion()
  {
    return vendorVersion;
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  public static DependencyInfo[] load(String modulePartName)
  {
    ZipFile zip = null;
    try
    {
      // The name baja returns no dependencies at once, without looking up or opening any file.
      if (modulePartName.equals("baja")) return NONE;
      File file = Nre.bootEnv.findDependency(modulePartName);
      zip = new ZipFile(file);
      // Zip entry names are case sensitive, so the lower-case path is tried when the upper-case
      // one is missing.
      ZipEntry entry = zip.getEntry("META-INF/module.xml");
      if (entry == null)
        entry = zip.getEntry("meta-inf/module.xml");
      // This exception is caught below, so the caller still receives NONE.
      if (entry == null) throw new ModuleException("Module missing META-INF/module.xml: " + file);

      InputStream in = new BufferedInputStream(zip.getInputStream(entry));
      XElem elem = XParser.make(in).parse().elem("dependencies");
      // A descriptor with no dependencies element, or one with no dependency children, yields
      // NONE.
      if (elem == null) return NONE;

      XElem[] elems = elem.elems("dependency");
      if (elems.length == 0) return NONE;

      NDependencyInfo[] depends = new NDependencyInfo[elems.length];
      for (int i = 0; i < depends.length; ++i)
        depends[i] = new NDependencyInfo(elems[i]);
      return depends;
    }
    catch (Exception e)
    {
      // Every failure (lookup, zip, parse or a bad version string) is printed and reduced to the
      // empty result.
      e.printStackTrace();
      return NONE;
    }
    finally
    {
      // The zip is closed on every path, including the early returns, and a failure while closing
      // is ignored.
      try
      {
        if (zip != null) zip.close();
      }
      catch (Exception e)
      {
      }
    }
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  @Override
  public String toString()
  {
    // Joins the non-null parts with hyphens; the vendor version is appended only when a vendor is
    // present, so a dependency with no vendor shows at most name and baja version.
    StringBuffer s = new StringBuffer(modulePartName);
    if (bajaVersion != null) s.append('-').append(bajaVersion);
    if (vendor != null)
    {
      s.append('-').append(vendor);
      if (vendorVersion != null) s.append('-').append(vendorVersion);
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static final NDependencyInfo[] NONE = new NDependencyInfo[0];

  String modulePartName;
  ModuleInfo module;
  Version bajaVersion;
  String vendor;
  Version vendorVersion;

}
