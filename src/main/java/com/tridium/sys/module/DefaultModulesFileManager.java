/*
 * Finds module parts on the classpath: scan reads every modules/modules.list resource visible to
 * this class's loader, gathers their non-blank lines as module names, and parses each
 * modules/<name>.xml into a ManagedModuleFile. init caches the resulting set and rescans only on
 * request, and every find method goes through init(false), so the first lookup triggers the scan.
 * Lookups walk the cached set linearly by module name, profile or part name.
 */
package com.tridium.sys.module;

import com.tridium.sys.DefaultBootEnv;
import com.tridium.sys.Nre;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.ModuleException;

/**
 * DefaultModulesFileManager finds the modules declared on the
 * classpath: the resource modules/modules.list names the modules,
 * and modules/&lt;name&gt;.xml declares each of them.
 */
public class DefaultModulesFileManager
  implements ModulesFileManager
{
  /**
   * Get the modules file manager of the boot environment, if it has one.
   */
  public static Optional<ModulesFileManager> get()
  {
    if (Nre.bootEnv instanceof DefaultBootEnv)
      return Optional.of(((DefaultBootEnv)Nre.bootEnv).getModulesFileManager());
    return Optional.empty();
  }

  /**
   * Get the installed module files, scanning the classpath on the
   * first call or when rescan is true.
   */
  public synchronized ModuleFileSet init(boolean rescan)
  {
    // Synchronized so that two concurrent first calls do not both scan; a rescan replaces the
    // cached set, while callers already iterating keep the old one.
    if (files == null || rescan) files = scan();
    return files;
  }

  private ModuleFileSet scan()
  {
    ClassLoader loader = DefaultModulesFileManager.class.getClassLoader();
    List<ManagedModuleFile> list = new ArrayList<>();
    try
    {
      Set<String> names = new LinkedHashSet<>();
      // getResources returns every copy of the index, for example one per jar, and the
      // LinkedHashSet keeps a name listed in two jars once, in first-seen order.
      for (URL index : Collections.list(loader.getResources(INDEX)))
      {
        try (InputStream in = index.openStream())
        {
          BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
          for (String line; (line = r.readLine()) != null; )
            if (!line.trim().isEmpty()) names.add(line.trim());
        }
      }
      for (String name : names)
      {
        URL url = loader.getResource("modules/" + name + ".xml");
        // One listed name without a declaration fails the whole scan, and since files is assigned
        // only after scan returns, no partial set is cached.
        if (url == null) throw new ModuleException("Missing declaration of module " + name);
        list.add(new ManagedModuleFile(url));
      }
    }
    catch (RuntimeException e)
    {
      // Runtime failures, including the ModuleException above, pass through unwrapped; only
      // checked I/O or parse failures are wrapped below.
      throw e;
    }
    catch (Exception e)
    {
      throw new ModuleException("Cannot read module declarations", e);
    }
    return new ModuleFileSet(list);
  }

  public File findModuleFile(String moduleName, RuntimeProfile profile)
  {
    for (ManagedModuleFile f : init(false))
      if (f.getModuleName().equals(moduleName) && f.getRuntimeProfile() == profile) return f.getFile();
    return null;
  }

  public File[] findModuleFiles(String moduleName)
  {
    List<File> list = new ArrayList<>();
    for (ManagedModuleFile f : init(false))
      if (f.getModuleName().equals(moduleName)) list.add(f.getFile());
    return list.toArray(new File[0]);
  }

  public File findDependency(String modulePartName)
  {
    for (ManagedModuleFile f : init(false))
      if (f.getModulePartName().equals(modulePartName)) return f.getFile();
    return null;
  }

  /**
   * The set of installed module files.
   */
  public static class ModuleFileSet
    implements Iterable<ManagedModuleFile>
  {
    ModuleFileSet(List<ManagedModuleFile> files) { this.files = files; }

    public Iterator<ManagedModuleFile> iterator() { return files.iterator(); }

    private final List<ManagedModuleFile> files;
  }

  static final String INDEX = "modules/modules.list";
  private ModuleFileSet files;
}
