package com.tridium.sys.module;

import com.tridium.nre.security.policy.ICodeSourceInfo;
import com.tridium.sys.Nre;
import com.tridium.sys.schema.NType;
import com.tridium.util.jar.ModuleFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.baja.file.BFileSystem;
import javax.baja.nav.BINavNode;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BModule;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * NModule is the runtime side of one module part: its identity,
 * the types it declares (type name to class name) and the types
 * loaded from it.
 */
public class NModule
  implements ICodeSourceInfo
{
  /**
   * Make the module from its declaration.
   */
  NModule(ManagedModuleFile file)
  {
    XElem x = file.getDeclaration();
    this.file = file;
    this.moduleName = file.getModuleName();
    this.profile = file.getRuntimeProfile();
    // Missing versions default to "0".
    this.bajaVersion = new Version(x.get("bajaVersion", "0"));
    this.vendor = x.get("vendor", "");
    this.vendorVersion = new Version(x.get("vendorVersion", "0"));
    this.description = x.get("description", "");
    String date = x.get("releaseDate", null);
    // The release date is read as a millis number, and non-numeric text throws
    // NumberFormatException.
    this.releaseDate = date == null ? Optional.empty() : Optional.of(Long.parseLong(date));
    this.isTransient = false;
    XElem types = x.elem("types");
    // Without a types element the module declares none. A repeated type name keeps the last class
    // given.
    if (types != null)
      for (XElem t : types.elems("type"))
        typeClassNames.put(t.get("name"), t.get("class"));
  }

  /**
   * Make a transient module holding synthesized types.
   */
  NModule(String moduleName, Version bajaVersion, String vendor, Version vendorVersion, String description)
  {
    this.file = null;
    this.moduleName = moduleName;
    // Transient modules are always rt.
    this.profile = RuntimeProfile.rt;
    // Null arguments are replaced by zero versions and empty strings.
    this.bajaVersion = bajaVersion == null ? Version.ZERO : bajaVersion;
    this.vendor = vendor == null ? "" : vendor;
    this.vendorVersion = vendorVersion == null ? Version.ZERO : vendorVersion;
    this.description = description == null ? "" : description;
    this.releaseDate = Optional.empty();
    this.isTransient = true;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getModuleName() { return moduleName; }

  /**
   * E.g. module "alarm" with profile rt gives "alarm-rt".
   */
  public String getModulePartName() { return moduleName + '-' + profile; }

  public RuntimeProfile getRuntimeProfile() { return profile; }

  public Version getBajaVersion() { return bajaVersion; }

  public String getVendor() { return vendor; }

  public Version getVendorVersion() { return vendorVersion; }

  public String getDescription() { return description; }

  /**
   * Get the release date in millis, empty for an unreleased module.
   */
  public Optional<Long> getReleaseDate() { return releaseDate; }

  /**
   * Is the module made at run time rather than installed.
   */
  public boolean isTransient() { return isTransient; }

  /**
   * Are the module's classes loaded by the system class loader
   * rather than by a ModuleClassLoader of its own.
   */
  public boolean isSystemJar() { return moduleFile == null; }

  /**
   * Get the class name declared for the type name, or null.
   */
  public synchronized String getTypeClassName(String typeName)
  {
    return typeClassNames.get(typeName);
  }

  /**
   * Get the declared type names.
   */
  public synchronized String[] getTypeList()
  {
    // Names come in declaration order, since the map is a LinkedHashMap.
    return typeClassNames.keySet().toArray(new String[0]);
  }

  /**
   * Declare a type of a transient module.
   */
  public synchronized void addType(String typeName, String className)
  {
    // A type name already declared gets the new class name.
    typeClassNames.put(typeName, className);
  }

  /**
   * Record a type loaded from this module.
   */
  public synchronized void register(String typeName, NType type)
  {
    // A later registration under the same name replaces the earlier type.
    loadedTypes.put(typeName, type);
  }

  /**
   * Get the BModule of this module's name.
   */
  public BModule bmodule()
  {
    // Goes through the module manager so that all parts of the name share one cached BModule.
    return Nre.getModuleManager().loadModule(moduleName);
  }

////////////////////////////////////////////////////////////////
// Files
////////////////////////////////////////////////////////////////

  /**
   * Get a top-level file or directory of the module, or null. The
   * module's files are those under the classpath directory holding
   * its declaration; a module in a jar offers none here.
   */
  public BINavNode getNavChild(String name)
  {
    // Transient modules have no root and give null.
    File dir = file == null ? null : file.getFile();
    // A root that is a jar, not a directory, offers no files.
    if (dir == null || !dir.isDirectory()) return null;
    return BFileSystem.INSTANCE.findFile(BFileSystem.INSTANCE.localFileToPath(new File(dir, name)));
  }

  /**
   * Get the top-level files and directories of the module, by name.
   */
  public BINavNode[] getNavChildren()
  {
    File dir = file == null ? null : file.getFile();
    // list returns null when the root is not a directory or cannot be read, which gives an empty
    // array.
    String[] names = dir == null ? null : dir.list();
    if (names == null) return new BINavNode[0];
    // Sorted so that children come in a stable order by name.
    Arrays.sort(names);
    List<BINavNode> kids = new ArrayList<>();
    for (String name : names)
    {
      BINavNode kid = getNavChild(name);
      // Names the file system cannot resolve are left out.
      if (kid != null) kids.add(kid);
    }
    return kids.toArray(new BINavNode[0]);
  }

////////////////////////////////////////////////////////////////
// ICodeSourceInfo
////////////////////////////////////////////////////////////////

  public String getName() { return moduleName; }

  /**
   * The code source is the classpath root holding the module.
   */
  public String getUrl()
  {
    try
    {
      // The module's own jar takes precedence over its classpath root.
      if (moduleFile != null) return moduleFile.getFileURL().toString();
      if (file != null) return file.getFile().toURI().toURL().toString();
    }
    catch (Exception e)
    {
    }
    return "module://" + moduleName;
  }

  public String toString() { return getModulePartName(); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * The module's own jar when it is not loaded from the classpath.
   */
  public ModuleFile moduleFile;

  private final ManagedModuleFile file;
  private final String moduleName;
  private final RuntimeProfile profile;
  private final Version bajaVersion;
  private final String vendor;
  private final Version vendorVersion;
  private final String description;
  private final Optional<Long> releaseDate;
  private final boolean isTransient;
  private final Map<String, String> typeClassNames = new LinkedHashMap<>();
  private final Map<String, NType> loadedTypes = new HashMap<>();
}
