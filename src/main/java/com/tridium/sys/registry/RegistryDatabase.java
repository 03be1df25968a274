/*
 * Keeps the registry's module parts and types in arrays, with lists and maps for definitions,
 * adapters, file extensions, ord schemes and lexicons, and answers registry queries from them. The
 * arrays are the source of truth: index() rebuilds the lookup maps by module name, part name and
 * type spec, so every change to modules or types must be followed by index(). A database is filled
 * either by Builder, which then calls index() and write(), or by read(), which calls index()
 * itself. synthesizeModule and synthesizeType grow it at run time under the object's lock by
 * replacing arrays with longer copies.
 */
package com.tridium.sys.registry;

import com.tridium.asm.Buffer;
import com.tridium.sys.Nre;
import com.tridium.sys.module.AutoClassLoader;
import com.tridium.sys.module.NModule;
import com.tridium.sys.schema.SyntheticCompiler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BModule;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;

/**
 * RegistryDatabase is the registry's model: the module parts and
 * types with their agents, adapters, definitions, file extensions,
 * ord schemes and lexicons; Builder makes it and it is stored as
 * registry.db.
 */
public class RegistryDatabase
{

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  ModuleInfo[] getModules()
  {
    // The clone is shallow: callers cannot replace entries in the shared array, but they get the
    // same NModuleInfo objects.
    return modules.clone();
  }

  ModuleInfo moduleForDependency(String modulePartName)
  {
    // Throws instead of returning null when the part name is unknown; when two modules share a
    // part name, index() keeps the later one.
    NModuleInfo m = modulesByPart.get(modulePartName);
    if (m == null) throw new ModuleNotFoundException(modulePartName);
    return m;
  }

  ModuleInfo getModule(String moduleName, RuntimeProfile profile)
  {
    // The inner map holds one part per runtime profile, so an unknown name and a known name
    // without that profile both throw, with "name-profile" as the message.
    Map<RuntimeProfile, NModuleInfo> map = moduleMapByModuleName.get(moduleName);
    if (map == null || !map.containsKey(profile)) throw new ModuleNotFoundException(moduleName + '-' + profile);
    return map.get(profile);
  }

  ModuleInfo[] getModules(String moduleName)
  {
    Map<RuntimeProfile, NModuleInfo> map = moduleMapByModuleName.get(moduleName);
    if (map == null) throw new ModuleNotFoundException(moduleName);
    // Parts come back in the key order of the inner TreeMap that index() builds.
    return map.values().toArray(new ModuleInfo[0]);
  }

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  TypeInfo[] getTypes()
  {
    return types.clone();
  }

  /**
   * Get the types which are the given type or extend it.
   */
  TypeInfo[] getTypes(TypeInfo t, boolean concreteOnly)
  {
    List<TypeInfo> list = new ArrayList<>();
    // Linear scan that relies on each type's is-list; with concreteOnly set, abstract classes and
    // interfaces are dropped, so asking for an interface returns only concrete implementations.
    for (NTypeInfo x : types)
      if (x.is(t) && (!concreteOnly || !(x.isAbstract() || x.isInterface()))) list.add(x);
    return list.toArray(new TypeInfo[0]);
  }

  TypeInfo getType(String typeSpec)
  {
    // The key is "module:type", the same form index() builds from each type.
    NTypeInfo t = typesBySpec.get(typeSpec);
    if (t == null) throw new TypeNotFoundException(typeSpec);
    return t;
  }

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////

  /**
   * Get the names of all definitions.
   */
  String[] getDefs()
  {
    // The LinkedHashSet keeps first-seen order and drops repeats, because several modules may
    // declare the same name; defs a=1, b=2, a=3 give names a, b.
    Set<String> names = new LinkedHashSet<>();
    for (String[] d : defs) names.add(d[0]);
    return names.toArray(new String[0]);
  }

  /**
   * Get the values of the definitions whose name starts with the prefix.
   */
  String[] getDefs(String prefix)
  {
    List<String> values = new ArrayList<>();
    // Returns values, not names, and keeps repeats: with a=1 and a=3, getDefs("a") gives 1 and 3.
    for (String[] d : defs)
      if (d[0].startsWith(prefix)) values.add(d[1]);
    return values.toArray(new String[0]);
  }

  String getDef(String name, String fallback)
  {
    // The first declaration in defs order wins: with a=1 then a=3, getDef("a", x) returns "1"; the
    // fallback is used only when no entry has the name.
    for (String[] d : defs)
      if (d[0].equals(name)) return d[1];
    return fallback;
  }

////////////////////////////////////////////////////////////////
// Agents and adapters
////////////////////////////////////////////////////////////////

  AgentList getAgents(TypeInfo t)
  {
    return t.getAgents();
  }

  /**
   * Get the agents declared on the type itself.
   */
  AgentList getSpecificAgents(TypeInfo t)
  {
    NAgentList list = new NAgentList();
    NTypeInfo.NAgentOnInfo[] agents = ((NTypeInfo)t).agents;
    // Walks backwards because addAgent appends, so the most recently declared agent comes first: A
    // then B gives B, A.
    for (int i = agents.length - 1; i >= 0; --i)
      list.add(agents[i].on.getAgentInfo());
    return list;
  }

  boolean isAgent(TypeInfo a, TypeInfo t)
  {
    // The is-list starts with the type itself (as isOf builds it), so this covers agents on the
    // type and on every super type and interface.
    for (NTypeInfo x : ((NTypeInfo)t).is)
      if (isSpecificAgent(a, x)) return true;
    return false;
  }

  boolean isSpecificAgent(TypeInfo a, TypeInfo t)
  {
    for (NTypeInfo.NAgentOnInfo x : ((NTypeInfo)t).agents)
      if (x.on.equals(a)) return true;
    return false;
  }

  TypeInfo[] getAdapters(TypeInfo from, TypeInfo to)
  {
    List<TypeInfo> list = new ArrayList<>();
    // Keeps adapter types in declaration order for each adapter whose from and to pass isMatch.
    for (NAdapterInfo a : adapters)
      if (a.isMatch(from, to)) list.add(a.type);
    return list.toArray(new TypeInfo[0]);
  }

////////////////////////////////////////////////////////////////
// File extensions and ord schemes
////////////////////////////////////////////////////////////////

  String[] getFileExtensions()
  {
    // Keys come out sorted because fileExts is a TreeMap; Builder stores them lower-cased.
    return fileExts.keySet().toArray(new String[0]);
  }

  /**
   * Get the extensions whose file type is the given type or extends it.
   */
  String[] getFileExtensions(TypeInfo t)
  {
    List<String> list = new ArrayList<>();
    // Keeps an extension when its file type is the given type or extends it.
    for (Map.Entry<String, NTypeInfo> e : fileExts.entrySet())
      if (e.getValue().is(t)) list.add(e.getKey());
    return list.toArray(new String[0]);
  }

  TypeInfo getFileTypeForExtension(String ext)
  {
    // Lower-cased to match the stored keys, so "TXT" finds the type stored under "txt".
    return fileExts.get(ext.toLowerCase());
  }

  String[] getOrdSchemes()
  {
    return ordSchemes.keySet().toArray(new String[0]);
  }

  TypeInfo getOrdScheme(String schemeId)
  {
    // findOrdScheme returns null for an unknown id; this variant throws instead, and both ignore
    // case.
    TypeInfo t = findOrdScheme(schemeId);
    if (t == null) throw new RegistryException("Unknown ord scheme \"" + schemeId + '"');
    return t;
  }

  TypeInfo findOrdScheme(String schemeId)
  {
    return ordSchemes.get(schemeId.toLowerCase());
  }

  boolean isOrdScheme(String schemeId)
  {
    return findOrdScheme(schemeId) != null;
  }

////////////////////////////////////////////////////////////////
// Lexicons
////////////////////////////////////////////////////////////////

  LexiconInfo[] getLexicons()
  {
    return lexicons.toArray(new LexiconInfo[0]);
  }

  LexiconInfo[] getLexicons(String moduleName)
  {
    // A null language means lexicons of every language.
    return getLexicons(moduleName, null);
  }

  /**
   * Get the lexicons of the module, in the language unless it is null.
   */
  LexiconInfo[] getLexicons(String moduleName, String language)
  {
    List<LexiconInfo> list = new ArrayList<>();
    for (NLexiconInfo x : lexicons)
      if (x.getModuleName().equals(moduleName) && (language == null || x.getLanguage().equals(language)))
        list.add(x);
    return list.toArray(new LexiconInfo[0]);
  }

  LexiconInfo getLexicon(String moduleName, String language, String container, String containerProfile)
  {
    // Builds the key the same way each lexicon's key() does, then scans linearly; returns null
    // when none matches.
    String key = NLexiconInfo.keyFor(moduleName, language, container, containerProfile);
    for (NLexiconInfo x : lexicons)
      if (x.key().equals(key)) return x;
    return null;
  }

////////////////////////////////////////////////////////////////
// Synthesis
////////////////////////////////////////////////////////////////

  /**
   * Register a transient type in the synthetic module named by the
   * spec, compile its class and load its Type.
   */
  Type synthesizeType(BTypeSpec typeSpec, String className, TypeInfo superType, TypeInfo[] interfaceTypes,
                      AgentInfo[] agentOnTypes, boolean isAbstract, boolean isFinal)
  {
    // Only transient modules, such as those made by synthesizeModule, may hold synthesized types;
    // the module is loaded for the rt profile.
    NModule module = Nre.getModuleManager().loadModule(typeSpec.getModuleName(), RuntimeProfile.rt);
    if (!module.isTransient()) throw new IllegalArgumentException("Not a synthetic module: " + module);
    // A null array means no interfaces.
    if (interfaceTypes == null) interfaceTypes = new TypeInfo[0];
    // Only the update of the shared arrays and maps is locked; compiling and loading the class
    // happen after the lock is released.
    synchronized (this)
    {
      // The new type's id is its position at the end of the types array.
      NTypeInfo t = new NTypeInfo(types.length, typeSpec, module.getRuntimeProfile());
      t.className = className;
      t.modifiers = Modifier.PUBLIC | (isAbstract ? Modifier.ABSTRACT : 0) | (isFinal ? Modifier.FINAL : 0);
      t.isTransientType = true;
      t.superType = (NTypeInfo)superType;
      // Every interface must be an NTypeInfo, since Arrays.copyOf into an NTypeInfo[] throws
      // ArrayStoreException otherwise.
      t.interfaces = Arrays.copyOf(interfaceTypes, interfaceTypes.length, NTypeInfo[].class);
      // isOf reads the is-lists of the super type and interfaces, so those must already be filled.
      t.is = isOf(t);
      if (agentOnTypes != null)
        for (AgentInfo a : agentOnTypes)
          addAgent((NTypeInfo)a.getAgentType(), t, null);
      // append returns a new, longer array, so code holding the old array keeps seeing the old
      // contents.
      types = append(types, t);
      // The module name must already be registered, as synthesizeModule does; the first part under
      // that name receives the type.
      NModuleInfo info = getModuleInfo(typeSpec.getModuleName());
      info.types = append(info.types, t);
      // Without this getType would not find the new spec.
      index();
    }
    module.addType(typeSpec.getTypeName(), className);
    Buffer buf = SyntheticCompiler.compile(typeSpec, superType, interfaceTypes, isAbstract, isFinal, true);
    try
    {
      Class<?> cls = AutoClassLoader.load(RegistryDatabase.class, className, buf);
      // Passing true initializes the class, running its static initializers before Sys.getType
      // looks it up.
      Class.forName(className, true, cls.getClassLoader());
      return Sys.getType(cls);
    }
    catch (ClassNotFoundException e)
    {
      throw new RegistryException("Cannot synthesize " + typeSpec, e);
    }
  }

  /**
   * Make a transient module to hold synthesized types.
   */
  synchronized BModule synthesizeModule(String moduleName, Version bajaVersion, String vendor,
                                        Version vendorVersion, String description)
  {
    // The name "baja" is refused before the module manager is asked.
    if (moduleName.equals("baja")) throw new IllegalArgumentException("Cannot synthesize baja");
    NModule module = Nre.getModuleManager().synthesizeModule(moduleName, bajaVersion, vendor, vendorVersion, description);
    // A repeated name adds no second module info, though the module manager is still called each
    // time.
    if (!moduleMapByModuleName.containsKey(moduleName))
    {
      NModuleInfo info = new NModuleInfo(modules.length);
      info.moduleName = moduleName;
      info.runtimeProfile = module.getRuntimeProfile();
      info.modulePartName = module.getModulePartName();
      info.bajaVersion = module.getBajaVersion();
      info.vendor = module.getVendor();
      info.vendorVersion = module.getVendorVersion();
      info.description = module.getDescription();
      info.isTransientModule = true;
      // A synthesized module has no file, so its build time is the time of creation.
      info.buildTime = System.currentTimeMillis();
      modules = append(modules, info);
      index();
    }
    return module.bmodule();
  }

  private NModuleInfo getModuleInfo(String moduleName)
  {
    // Takes the first part in profile order; a synthesized module has one part per name.
    return moduleMapByModuleName.get(moduleName).values().iterator().next();
  }

////////////////////////////////////////////////////////////////
// Building
////////////////////////////////////////////////////////////////

  /**
   * Compute the types a type is: itself, then what its super type
   * is, then what its interfaces are.
   */
  static NTypeInfo[] isOf(NTypeInfo t)
  {
    Set<NTypeInfo> set = new LinkedHashSet<>();
    set.add(t);
    if (t.superType != null) set.addAll(Arrays.asList(t.superType.is));
    for (NTypeInfo i : t.interfaces) set.addAll(Arrays.asList(i.is));
    return set.toArray(NTypeInfo.noTypes);
  }

  /**
   * Declare the agent on the type.
   */
  static void addAgent(NTypeInfo agent, NTypeInfo on, String match)
  {
    // Links both ways; read() stores only the agents side and rebuilds agentOn from it.
    on.agents = append(on.agents, new NTypeInfo.NAgentOnInfo(agent, match));
    agent.agentOn = append(agent.agentOn, on);
  }

  @SuppressWarnings("unchecked")
  static <T> T[] append(T[] a, T x)
  {
    // copyOf keeps the runtime array type, so appending to an NTypeInfo[] yields an NTypeInfo[].
    T[] r = Arrays.copyOf(a, a.length + 1);
    r[a.length] = x;
    return r;
  }

  /**
   * Rebuild the lookup maps from the arrays.
   */
  void index()
  {
    // Built in new maps and assigned at the end, replacing the old maps instead of clearing them;
    // TreeMap keeps module names sorted.
    Map<String, Map<RuntimeProfile, NModuleInfo>> byName = new TreeMap<>();
    Map<String, NModuleInfo> byPart = new HashMap<>();
    for (NModuleInfo m : modules)
    {
      byName.computeIfAbsent(m.moduleName, k -> new TreeMap<>()).put(m.runtimeProfile, m);
      byPart.put(m.modulePartName, m);
    }
    Map<String, NTypeInfo> bySpec = new HashMap<>();
    // Same "module:type" key that getType and Builder use.
    for (NTypeInfo t : types) bySpec.put(t.getModuleName() + ':' + t.getTypeName(), t);
    moduleMapByModuleName = byName;
    modulesByPart = byPart;
    typesBySpec = bySpec;
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  /**
   * Read the database written by write.
   */
  void read(InputStream stream)
    throws Exception
  {
    DataInputStream in = new DataInputStream(stream);
    // The magic number is checked first, so a stream that write did not produce fails with a
    // RegistryException.
    if (in.readInt() != MAGIC) throw new RegistryException("Invalid registry database");
    types = new NTypeInfo[in.readInt()];
    // Every type object is created, holding only its id, before any is read, so reading one type
    // can refer to another regardless of order.
    for (int i = 0; i < types.length; ++i) types[i] = new NTypeInfo(i, null, null);
    for (NTypeInfo t : types) t.read(this, in);
    // agentOn is not stored: derive it from the agents declared on types
    for (NTypeInfo t : types)
      for (NTypeInfo.NAgentOnInfo a : t.agents) a.on.agentOn = append(a.on.agentOn, t);
    modules = new NModuleInfo[in.readInt()];
    for (int i = 0; i < modules.length; ++i)
    {
      modules[i] = new NModuleInfo(i);
      modules[i].read(this, in);
    }
    adapters = new NAdapterInfo[in.readInt()];
    for (int i = 0; i < adapters.length; ++i)
    {
      adapters[i] = new NAdapterInfo();
      adapters[i].read(this, in);
    }
    // Sections must be read in exactly the order write produces them: types, modules, adapters,
    // defs, file extensions, ord schemes, lexicons.
    int n = in.readInt();
    for (int i = 0; i < n; ++i) defs.add(new String[] { in.readUTF(), in.readUTF() });
    readTypeMap(in, fileExts);
    readTypeMap(in, ordSchemes);
    n = in.readInt();
    for (int i = 0; i < n; ++i)
    {
      NLexiconInfo x = new NLexiconInfo();
      x.read(in);
      // The last-modified time is not stored, so it is reset to NULL after reading.
      x.setLastModified(BAbsTime.NULL);
      lexicons.add(x);
    }
    // read adds to defs, fileExts, ordSchemes and lexicons without clearing them, so it expects a
    // fresh database; index() runs last so the maps match the arrays read.
    index();
  }

  /**
   * Write the database.
   */
  void write(OutputStream stream)
    throws Exception
  {
    DataOutputStream out = new DataOutputStream(stream);
    out.writeInt(MAGIC);
    out.writeInt(types.length);
    for (NTypeInfo t : types) t.write(this, out);
    out.writeInt(modules.length);
    for (NModuleInfo m : modules) m.write(this, out);
    out.writeInt(adapters.length);
    for (NAdapterInfo a : adapters) a.write(this, out);
    out.writeInt(defs.size());
    for (String[] d : defs)
    {
      out.writeUTF(d[0]);
      out.writeUTF(d[1]);
    }
    writeTypeMap(out, fileExts);
    writeTypeMap(out, ordSchemes);
    out.writeInt(lexicons.size());
    for (NLexiconInfo x : lexicons) x.write(out);
    // Flushes but does not close; the caller owns the stream and closes it.
    out.flush();
  }

  private void readTypeMap(DataInputStream in, Map<String, NTypeInfo> map)
    throws Exception
  {
    int n = in.readInt();
    // Each entry is a key followed by a type in the form writeType writes.
    for (int i = 0; i < n; ++i) map.put(in.readUTF(), NTypeInfo.readType(this, in));
  }

  private void writeTypeMap(DataOutputStream out, Map<String, NTypeInfo> map)
    throws Exception
  {
    out.writeInt(map.size());
    for (Map.Entry<String, NTypeInfo> e : map.entrySet())
    {
      out.writeUTF(e.getKey());
      NTypeInfo.writeType(this, out, e.getValue());
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final int MAGIC = 0x52454744;

  /**
   * The three arrays are replaced, not changed in place, whenever they grow.
   */
  NModuleInfo[] modules = new NModuleInfo[0];
  NTypeInfo[] types = NTypeInfo.noTypes;
  NAdapterInfo[] adapters = new NAdapterInfo[0];
  final List<String[]> defs = new ArrayList<>();
  /**
   * Both maps are keyed by lower-case names and kept sorted.
   */
  final Map<String, NTypeInfo> fileExts = new TreeMap<>();
  final Map<String, NTypeInfo> ordSchemes = new TreeMap<>();
  final List<NLexiconInfo> lexicons = new ArrayList<>();

  /**
   * These lookup maps are derived from the arrays; index() rebuilds them and nothing else should
   * fill them.
   */
  Map<String, Map<RuntimeProfile, NModuleInfo>> moduleMapByModuleName = new TreeMap<>();
  Map<String, NModuleInfo> modulesByPart = new HashMap<>();
  Map<String, NTypeInfo> typesBySpec = new HashMap<>();
}
