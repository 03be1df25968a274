package com.tridium.sys.module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BModule;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.util.Version;

/**
 * ModuleManager holds the modules declared on the classpath and
 * the transient modules synthesized at run time.
 */
public class ModuleManager
{
  /**
   * Load the module declarations.
   */
  public ModuleManager()
  {
    // Uses the boot environment's manager when there is one, otherwise a fresh manager that scans
    // on its own.
    DefaultModulesFileManager files = (DefaultModulesFileManager)DefaultModulesFileManager.get()
      .orElseGet(DefaultModulesFileManager::new);
    for (ManagedModuleFile f : files.init(false))
      add(new NModule(f));
  }

  private synchronized void add(NModule m)
  {
    // Parts are grouped by module name in declaration order, and every part is kept, even
    // duplicates.
    modules.computeIfAbsent(m.getModuleName(), k -> new ArrayList<>()).add(m);
  }

  /**
   * Get all module parts.
   */
  public synchronized NModule[] getModules()
  {
    List<NModule> list = new ArrayList<>();
    for (List<NModule> parts : modules.values()) list.addAll(parts);
    return list.toArray(new NModule[0]);
  }

  /**
   * Get the module part of the given name and profile.
   */
  public synchronized NModule loadModule(String moduleName, RuntimeProfile profile)
  {
    // An unknown name or profile throws, naming the part as "name-profile".
    List<NModule> parts = modules.get(moduleName);
    if (parts != null)
      for (NModule m : parts)
        if (m.getRuntimeProfile() == profile) return m;
    throw new ModuleNotFoundException(moduleName + '-' + profile);
  }

  /**
   * Get the BModule of the given module name.
   */
  public synchronized BModule loadModule(String moduleName)
  {
    // One BModule is cached per name. It holds the parts present at the first call, so parts added
    // later are not in it.
    BModule b = bmodules.get(moduleName);
    if (b == null)
    {
      List<NModule> parts = modules.get(moduleName);
      if (parts == null) throw new ModuleNotFoundException(moduleName);
      b = new BModule(parts.toArray(new NModule[0]));
      bmodules.put(moduleName, b);
    }
    return b;
  }

  /**
   * Get the module part declaring the class as one of its types, or null.
   */
  public synchronized NModule getModuleForClass(Class<?> cls)
  {
    // A class from a module's own loader is answered without any search.
    if (cls.getClassLoader() instanceof ModuleClassLoader)
      return ((ModuleClassLoader)cls.getClassLoader()).module;
    // Otherwise every declared type of every part is searched, and the first part declaring the
    // class name wins.
    for (List<NModule> parts : modules.values())
      for (NModule m : parts)
        for (String typeName : m.getTypeList())
          if (cls.getName().equals(m.getTypeClassName(typeName))) return m;
    return null;
  }

  /**
   * Make a transient module for synthesized types; a second call
   * with the same name returns the first module.
   */
  public synchronized NModule synthesizeModule(String moduleName, Version bajaVersion, String vendor,
                                               Version vendorVersion, String description)
  {
    List<NModule> parts = modules.get(moduleName);
    if (parts != null)
    {
      // An installed module's name is refused. An existing transient module is returned whatever
      // the other arguments are.
      if (!parts.get(0).isTransient()) throw new IllegalArgumentException("Module is installed: " + moduleName);
      return parts.get(0);
    }
    NModule m = new NModule(moduleName, bajaVersion, vendor, vendorVersion, description);
    add(m);
    return m;
  }

  private final Map<String, List<NModule>> modules = new LinkedHashMap<>();
  private final Map<String, BModule> bmodules = new LinkedHashMap<>();
}
