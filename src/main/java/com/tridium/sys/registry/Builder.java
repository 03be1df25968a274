package com.tridium.sys.registry;

import com.tridium.sys.Nre;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.security.BPermissions;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * Builder makes the registry database from the module declarations
 * and the class files of the declared types, and writes registry.db
 * and registry.chk.
 */
class Builder
{

////////////////////////////////////////////////////////////////
// NRegistry entry points
////////////////////////////////////////////////////////////////

  /**
   * Build the database from all installed modules, save it and make
   * it the registry's database. Return the number of types.
   */
  static int rebuild(NRegistry registry)
    throws Exception
  {
    // Rescans the module files so modules installed since the last scan are part of the build.
    List<ManagedModuleFile> files = installed(true);
    RegistryDatabase db = new Builder().build(files);
    // Saved before being installed: if writing fails, the exception leaves registry.db as it was.
    save(registry, db, files);
    registry.db = db;
    return db.types.length;
  }

  /**
   * Rebuild if the installed module files changed since the last build.
   */
  static void syncFiles(NRegistry registry)
  {
    // Called only for its rescan, so the up-to-date check below sees the current files; the
    // returned list is not used.
    installed(true);
    if (!registry.isRegistryUpToDate()) registry.rebuild();
  }

  /**
   * Load the module part into the registry by rebuilding from the
   * installed modules, which include it.
   */
  static void loadModule(NRegistry registry, NModuleInfo info)
    throws Exception
  {
    rebuild(registry);
  }

  /**
   * Remove the module part from the registry in memory; the saved
   * database keeps it, so the next up-to-date check rebuilds.
   */
  static void unloadModule(NRegistry registry, NModuleInfo info)
    throws Exception
  {
    List<ManagedModuleFile> files = installed(false);
    // No rescan here; every file of that module part is dropped, the rest is rebuilt, and nothing
    // is written to disk.
    files.removeIf(f -> f.getModulePartName().equals(info.modulePartName));
    registry.db = new Builder().build(files);
  }

  static void reloadModule(NRegistry registry, String moduleName, RuntimeProfile profile)
    throws Exception
  {
    rebuild(registry);
  }

  /**
   * Get the installed module files of the profiles this runtime supports.
   */
  static List<ManagedModuleFile> installed(boolean rescan)
  {
    List<ManagedModuleFile> list = new ArrayList<>();
    for (ManagedModuleFile f : ((DefaultModulesFileManager)DefaultModulesFileManager.get().get()).init(rescan))
      if (Nre.supportsProfile(f.getRuntimeProfile())) list.add(f);
    return list;
  }

  /**
   * Write registry.db and registry.chk.
   */
  static void save(NRegistry registry, RegistryDatabase db, List<ManagedModuleFile> files)
    throws Exception
  {
    // The directory must exist before FileOutputStream can create registry.db in it.
    registry.dir().mkdirs();
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(registry.dbFile())))
    {
      db.write(out);
    }
    // registry.chk is written only after registry.db has been written in full.
    RegistryChecksum chk = new RegistryChecksum();
    // Sorting a copy leaves the array from Nre in its order. Sorting makes the profiles line the
    // same for the same set of profiles.
    RuntimeProfile[] profiles = Nre.getSupportedProfiles().clone();
    Arrays.sort(profiles);
    chk.enabledRuntimeProfiles.addAll(Arrays.asList(profiles));
    for (ManagedModuleFile f : files) chk.add(f.getModulePartName(), f.getFile());
    chk.write(registry.chkFile());
  }

////////////////////////////////////////////////////////////////
// Build
////////////////////////////////////////////////////////////////

  /**
   * Make the database from the module declarations.
   */
  RegistryDatabase build(List<ManagedModuleFile> files)
    throws Exception
  {
    RegistryDatabase db = new RegistryDatabase();
    List<NTypeInfo> types = new ArrayList<>();
    List<NModuleInfo> modules = new ArrayList<>();

    // modules and their types
    for (ManagedModuleFile f : files)
    {
      XElem x = f.getDeclaration();
      // A module's index is its position in db.modules.
      NModuleInfo m = new NModuleInfo(modules.size());
      m.moduleName = f.getModuleName();
      m.runtimeProfile = f.getRuntimeProfile();
      m.modulePartName = f.getModulePartName();
      m.bajaVersion = new Version(x.get("bajaVersion", "0"));
      m.vendor = x.get("vendor", "");
      m.vendorVersion = new Version(x.get("vendorVersion", "0"));
      m.description = x.get("description", "");
      m.buildTime = f.getFile().lastModified();
      List<NTypeInfo> moduleTypes = new ArrayList<>();
      for (XElem t : elems(x, "types", "type"))
      {
        ClassScanner scan = scan(t.get("class"));
        // A type whose class file cannot be found or scanned is left out and takes no index. Type
        // indexes therefore stay equal to positions in db.types.
        if (scan == null)
        {
          NRegistry.log.warning("Missing class of " + m.moduleName + ':' + t.get("name") + ": " + t.get("class"));
          continue;
        }
        NTypeInfo type = new NTypeInfo(types.size(), BTypeSpec.make(m.moduleName, t.get("name")), m.runtimeProfile);
        type.className = t.get("class");
        // Only these four modifier bits are kept; the class's other access flags are dropped.
        type.modifiers = scan.modifiers & (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT);
        types.add(type);
        moduleTypes.add(type);
        // byClass and declarations live on this Builder, so every build gets a new one. A class
        // declared by two types maps to the last of them.
        byClass.put(type.className, type);
        declarations.put(type, t);
      }
      m.types = moduleTypes.toArray(NTypeInfo.noTypes);
      modules.add(m);
    }
    db.types = types.toArray(NTypeInfo.noTypes);
    db.modules = modules.toArray(new NModuleInfo[0]);
    // Index now, because the passes below look types up by their "module:type" spec.
    db.index();

    // super types, interfaces and what each type is
    for (NTypeInfo t : db.types)
    {
      // Never null: only types whose scan succeeded were added, and scan results are cached.
      ClassScanner scan = scan(t.className);
      t.superType = declaredSuper(scan.superClass);
      List<NTypeInfo> ifaces = new ArrayList<>();
      // Only interfaces declared as types are kept. Unlike super classes, an undeclared interface
      // is dropped without following what it extends.
      for (String i : scan.interfaces)
        if (byClass.containsKey(i)) ifaces.add(byClass.get(i));
      t.interfaces = ifaces.toArray(NTypeInfo.noTypes);
    }
    // Runs only after every superType and interfaces array is set, since is() follows them.
    for (NTypeInfo t : db.types) is(t);

    // agents, ord schemes and file extensions declared on types
    for (NTypeInfo t : db.types)
    {
      XElem x = declarations.get(t);
      String scheme = x.get("ordScheme", null);
      // Keys are lower case so lookups ignore case. A later type with the same scheme replaces the
      // earlier one.
      if (scheme != null) db.ordSchemes.put(scheme.toLowerCase(), t);
      String exts = x.get("ext", null);
      if (exts != null)
        for (String ext : exts.split(",")) db.fileExts.put(ext.trim().toLowerCase(), t);
      XElem agent = x.elem("agent");
      if (agent == null) continue;
      for (XElem on : agent.elems("on"))
      {
        NTypeInfo target = db.typesBySpec.get(on.get("type"));
        if (target == null)
          NRegistry.log.warning("Agent " + t + " on unknown type " + on.get("type"));
        else
          RegistryDatabase.addAgent(t, target, on.get("match", null));
      }
      String perms = agent.get("requiredPermissions", null);
      String app = agent.get("app", null);
      // Agent info exists only when the agent declares permissions or an app.
      if (perms != null || app != null)
      {
        t.agentInfo = new NAgentInfo(t);
        if (perms != null) t.agentInfo.permissions = BPermissions.make(perms);
        t.agentInfo.appName = app;
      }
    }

    // adapters, definitions and lexicons declared on modules
    List<NAdapterInfo> adapters = new ArrayList<>();
    for (ManagedModuleFile f : files)
    {
      XElem x = f.getDeclaration();
      for (XElem a : elems(x, "adapters", "adapter"))
      {
        NAdapterInfo info = new NAdapterInfo();
        info.type = db.typesBySpec.get(a.get("type"));
        info.from = db.typesBySpec.get(a.get("from"));
        info.to = db.typesBySpec.get(a.get("to"));
        // An adapter naming any unknown type is dropped without a warning.
        if (info.type != null && info.from != null && info.to != null) adapters.add(info);
      }
      for (XElem d : elems(x, "defs", "def"))
        db.defs.add(new String[] { d.get("name"), d.get("value") });
      XElem lexicons = x.elem("lexicons");
      if (lexicons != null)
        for (XElem l : lexicons.elems("lexicon"))
          db.lexicons.add(new NLexiconInfo(l, lexicons.get("brandPattern", "*"), f.getModuleName(), f.getRuntimeProfile()));
    }
    db.adapters = adapters.toArray(new NAdapterInfo[0]);
    return db;
  }

  private static XElem[] elems(XElem x, String container, String name)
  {
    XElem c = x.elem(container);
    return c == null ? new XElem[0] : c.elems(name);
  }

  /**
   * Compute and store what the type is, its super types and
   * interfaces first.
   */
  private NTypeInfo[] is(NTypeInfo t)
  {
    // An empty array means not yet computed. isOf always includes the type itself, so each type is
    // computed only once.
    if (t.is.length == 0)
    {
      // Super type and interfaces come first, because isOf copies their is arrays.
      if (t.superType != null) is(t.superType);
      for (NTypeInfo i : t.interfaces) is(i);
      t.is = RegistryDatabase.isOf(t);
    }
    return t.is;
  }

  /**
   * Get the nearest declared class among the class and its super
   * classes, which stop at the Java platform's classes.
   */
  private NTypeInfo declaredSuper(String className)
  {
    // Walks past undeclared classes. If A extends B (not declared) and B extends C (declared), the
    // result for A is C. Reaching a java. class, or a class file that cannot be scanned, gives
    // null.
    while (className != null && !className.startsWith("java."))
    {
      NTypeInfo t = byClass.get(className);
      if (t != null) return t;
      ClassScanner scan = scan(className);
      if (scan == null) return null;
      className = scan.superClass;
    }
    return null;
  }

  /**
   * Scan the class file of the class, or return null if there is none.
   */
  private ClassScanner scan(String className)
  {
    // Failed scans are cached as null too, so a missing class is not searched for again.
    if (scans.containsKey(className)) return scans.get(className);
    ClassScanner scan = null;
    // A binary class name maps to its resource path, e.g. a.b.C to a/b/C.class.
    InputStream in = Builder.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class");
    if (in != null)
    {
      try
      {
        scan = new ClassScanner();
        scan.scan(in);
      }
      catch (Exception e)
      {
        NRegistry.log.warning("Cannot scan " + className + ": " + e);
        scan = null;
      }
    }
    scans.put(className, scan);
    return scan;
  }

  private final Map<String, ClassScanner> scans = new HashMap<>();
  private final Map<String, NTypeInfo> byClass = new HashMap<>();
  private final Map<NTypeInfo, XElem> declarations = new LinkedHashMap<>();
}
