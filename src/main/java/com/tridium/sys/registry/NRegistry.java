package com.tridium.sys.registry;

import com.tridium.sys.Nre;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.util.MapUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.io.ValueDocDecoder;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.Registry;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.xml.XException;

/**
 * Registry database management.
 */
public final class NRegistry implements Registry
{

//  Public API
/////////////////////////////////////////////////////////////////////////

  /**
   * Get the timestamp of when this registry was last built.
   */
  public BAbsTime getLastBuildTime()
  {
    return AccessController.doPrivileged(new PrivilegedAction<BAbsTime>()
      {public BAbsTime run()
      {
        return BAbsTime.make(dbFile().lastModified());
      }});
  }

  /**
   * Get the full list of all installed modules.
   */
  public ModuleInfo[] getModules()
  {
    return db().getModules();
  }

  /**
   * Get the module which has the specified name dependency.
   */
  public ModuleInfo moduleForDependency(String modulePartName)
  {
    return db().moduleForDependency(modulePartName);
  }

  /**
   * Get the specific ModuleInfo for the given name and RuntimeProfile.
   */
  public ModuleInfo getModule(String moduleName, RuntimeProfile profile)
  {
    return db().getModule(moduleName, profile);
  }

  /**
   * Get the list of all installed modules by a given module name across RuntimeProfiles.
   */
  public ModuleInfo[] getModules(String moduleName)
  {
    return db().getModules(moduleName);
  }

  /**
   * Get the full list of all installed types.
   */
  public TypeInfo[] getTypes()
  {
    return db().getTypes();
  }

  /**
   * Get all the types which extend the specified type.
   *
   * @see #getConcreteTypes
   */
  public TypeInfo[] getTypes(TypeInfo t)
  {
    return db().getTypes(t, false);
  }

  /**
   * Get all the concrete types which extend the specified type.
   *
   * @see #getTypes
   */
  public TypeInfo[] getConcreteTypes(TypeInfo t)
  {
    return db().getTypes(t, true);
  }

  /**
   * Get a TypeInfo by it's TypeSpec.  If type doesn't exist
   * on a show stopper exception is thrown.
   */
  public TypeInfo getType(String typeSpec)
  {
    return db().getType(typeSpec);
  }

  /**
   * Get the available names for definitions.  This method will
   * return all installed definition names.
   *
   * @see #getDef
   * @see #getDefs
   */
  public String[] getDefs()
  {
    return db().getDefs();
  }

  /**
   * Get all the definitions which start with the
   * specified prefix.
   *
   * @see #getDef
   * @see #getDefs()
   */
  public String[] getDefs(String name)
  {
    return db().getDefs(name);
  }

  /**
   * Get a definition by its name.  Definitions are used
   * for global constants.  The name is of the form "foo:bar"
   * or "foo:bar.toto".  Since scope names must be valid
   * Unicode identifiers the foo:bar.toto is used as the name
   * for a nested definition.  The returned string may contain
   * a resource id in the form "~path!key", the path will be
   * relative to the module of foo:bar.
   *
   * @see #getDefs()
   */
  public String getDef(String name)
  {
    return db().getDef(name, null);
  }

  /**
   * Same as {@link Registry#getDef} but return fallback if <code>name</code> cannot be found.
   */
  public String getDef(String name, String fallback)
  {
    return db().getDef(name, fallback);
  }

  /**
   * Get all the agents for the specified type's
   * root type.  The agent list goes from the most base type
   * to the most derived type.
   */
  public AgentList getAgents(TypeInfo t)
  {
    return db().getAgents(t);
  }

  /**
   * Get only the specific agents to be applied for the
   * given Type.  For aggregations this method returns
   * only the agents derived from the actual type.  For
   * example this method is used to create an Aggregation
   * of properties.  The agent list goes from the most
   * base type to the most derived type.
   */
  public AgentList getSpecificAgents(TypeInfo t)
  {
    return db().getSpecificAgents(t);
  }

  /**
   * Return if agent is declared to be an agent for type.
   */
  public boolean isAgent(TypeInfo a, TypeInfo t)
  {
    return db().isAgent(a, t);
  }

  /**
   * Return if agent is declared to be a specific agent for
   * type.
   */
  public boolean isSpecificAgent(TypeInfo a, TypeInfo t)
  {
    return db().isSpecificAgent(a, t);
  }

  /**
   * Get the list of adapter types which extend the
   * specified interface to convert to the specified type.
   * For example if the interface BIPoint defines a method
   * getLat() and getLng(), then a call to getType(foo:BGeoPoint)
   * might return an adapter type of foo:BGeoPointAdapter.
   * This adapter would override getLat() and getLng() to return
   * a value parsed from the ValueFacets of a BGeoPoint.
   */
  public TypeInfo[] getAdapters(TypeInfo from, TypeInfo to)
  {
    return db().getAdapters(from, to);
  }

  /**
   * Get all the file extensions configured by all
   * FileHandler implementations which have been installed.
   *
   * @see #getFileExtensions(TypeInfo)
   * @see #getFileTypeForExtension(String)
   */
  public String[] getFileExtensions()
  {
    return db().getFileExtensions();
  }

  /**
   * Get the file extensions configured by all
   * FileHandler implementations which have been installed
   * which themselves can handle files whose resolved type
   * is additionally of a given type.
   *
   * @see #getFileTypeForExtension(String)
   */
  public String[] getFileExtensions(TypeInfo t)
  {
    return db().getFileExtensions(t);
  }

  /**
   * Get file type for file extension or null if not found.
   *
   * @see #getFileExtensions()
   * @see #getFileExtensions(TypeInfo)
   */
  public TypeInfo getFileTypeForExtension(String ext)
  {
    return db().getFileTypeForExtension(ext);
  }

  /**
   * Get the set of ordinal scheme which are installed
   * into the runtime system.
   */
  public String[] getOrdSchemes()
  {
    return db().getOrdSchemes();
  }

  /**
   * Get the ordinal scheme with the specified id.
   */
  public TypeInfo getOrdScheme(String schemeId)
  {
    return db().getOrdScheme(schemeId);
  }

  /**
   * Find the ordinal scheme installed with the specified id.
   * If the specified scheme does not exist, return null.
   */
  public TypeInfo findOrdScheme(String schemeId)
  {
    return db().findOrdScheme(schemeId);
  }

  /**
   * @return true if a BOrdScheme extension exists for the given scheme id.
   */
  public boolean isOrdScheme(String schemeId)
  {
    return db().isOrdScheme(schemeId);
  }

  /**
   * Get the LexiconInfo instances for the specified module
   * name or all installed lexicons.
   */
  public LexiconInfo[] getLexicons()
  {
    return db().getLexicons();
  }

  public LexiconInfo[] getLexicons(String moduleName)
  {
    return db().getLexicons(moduleName);
  }

  /**
   * Get the installed lexicons for the given module name, and language.
   */
  public LexiconInfo[] getLexicons(String moduleName, String language)
  {
    return db().getLexicons(moduleName, language);
  }

  /**
   * Get the installed lexicon for the given module name, language, container and container profile.
   */
  public LexiconInfo getLexicon(String moduleName, String language, String container, String containerProfile)
  {
    return db().getLexicon(moduleName, language, container, containerProfile);
  }

  /**
   * Synthesize a new type from a virtual Java source template.
   * Types created with this method cannot be added to any module,
   * they are purely transient.
   */
  public Type synthesizeType(BTypeSpec typeSpec,
                             String className,
                             TypeInfo superType,
                             TypeInfo[] interfaceTypes,
                             AgentInfo[] agentOnTypes,
                             boolean isAbstract,
                             boolean isFinal)
  {
    return db().synthesizeType(typeSpec, className, superType, interfaceTypes, agentOnTypes, isAbstract, isFinal);
  }

  /**
   * Synthesize a new module file from a virtual Java source template.
   * Modules created with this method must also be added to the registry
   * via a call to {@link Registry#synthesizeType Registry.synthesizeType()}
   * later on, otherwise there will be no types to go with it.
   * <p>
   * The module name cannot be "baja"-- those must come from module.xml.
   * <p>
   * The baja and vendor version can be null.
   */
  public BModule synthesizeModule(String moduleName,
                                  Version bajaVersion,
                                  String vendor,
                                  Version vendorVersion,
                                  String description)
  {
    return db().synthesizeModule(moduleName, bajaVersion, vendor, vendorVersion, description);
  }


//  Internals
/////////////////////////////////////////////////////////////////////////

  /**
   * Get the registry database model, lazy load it.
   */
  RegistryDatabase db()
  {
    // The database is built once and cached in db; later calls reuse it. The check is not
    // synchronized, so two threads arriving together may each build and read a database, and the
    // last one assigned wins.
    if (db == null)
    {
      try
      {
        long t1 = System.currentTimeMillis();
        RegistryDatabase loaded = new RegistryDatabase();
        final InputStream in;
        // A remote boot environment reads the database through the boot environment by its fixed
        // path; a local one reads the file under the user home registry directory.
        if (Nre.bootEnv.isRemote())
        {
          in = Nre.bootEnv.read(dbRemote());
        }
        else
        {
          in = new BufferedInputStream(new FileInputStream(dbFile()));
        }
        // The stream is never closed here, on success or on failure.
        loaded.read(in);
        db = loaded;
        long t2 = System.currentTimeMillis();
        log.info("Loaded [" + (t2 - t1) + "ms]");
      }
      catch (Throwable e)
      {
        // Any failure, including an error thrown by the stream or decoder, leaves db unset, so a
        // later call retries the load.
        throw new RegistryException("Cannot load registry", e);
      }
    }
    return db;
  }

  /**
   * Is the existing registry database up to date with
   * the current set of module files we have installed.
   */
  public boolean isRegistryUpToDate()
  {
    // A remote boot environment never rebuilds locally, so its registry is always reported as
    // current.
    if (Nre.bootEnv.isRemote()) return true;

    // check dummy no rebuild file
    if (forceRebuild)
    {
      log.info("Force rebuild");
      return false;
    }
    // A no-rebuild.dummy file in the registry directory skips every checksum check and reports the
    // registry as current.
    if (dummyFile().exists())
    {
      log.info("*** No Rebuild ***");
      return true;
    }

    long t1 = System.currentTimeMillis();
    try
    {
      // check that the checksum file is there
      File file = chkFile();
      // Expected problems are thrown as RegistryException, so the catch below logs them at info
      // level and reports out-of-date; any other throwable is logged as severe and also reports
      // out-of-date.
      if (!file.exists()) throw new RegistryException("Missing \"" + file + '"');

      // load the checksum
      RegistryChecksum chk = new RegistryChecksum();
      chk.read(file);

      //
      // The RuntimeProfiles which can be supported must remain the same for the registry to be
      // considered up to date. If they were to change, then the registry needs to be rebuilt.
      //
      if (!MapUtil.compare(chk.enabledRuntimeProfiles,
                           Arrays.stream(Nre.getSupportedProfiles()).sorted().collect(Collectors.toList())).matchesExactly())
      {
        throw new RegistryException("Enabled runtime profiles have changed");

      }

      // walk the module files and check it matches checksum map
      DefaultModulesFileManager.ModuleFileSet moduleFiles = ((DefaultModulesFileManager)DefaultModulesFileManager.get().get()).init(false);
      // Module files for unsupported profiles are skipped, so an old file for a profile this
      // runtime does not support never forces a rebuild.
      for (ManagedModuleFile jar : moduleFiles)
      {
        // the module file can be older as long as we only support the profile that is older
        if (Nre.supportsProfile(jar.getRuntimeProfile()))
        {
          // checkUpToDate is expected to throw when a file differs and to remove each matched
          // module from chk.modules, which the emptiness test below relies on.
          chk.checkUpToDate(jar.getFile());
        }
      }

      // if anything left then a module was removed
      if (!chk.modules.isEmpty())
      {
        // Only the first leftover module is named in the message, even if several were removed.
        String name = ((RegistryChecksum.ModuleSnapshot)chk.modules.values().toArray()[0]).name;
        throw new RegistryException("Module removed \"" + name + '"');
      }
    }
    catch(RegistryException e)
    {
      log.info("Out-of-date: " + e.getMessage());
      return false;
    }
    catch(Throwable e)
    {
      log.log(Level.SEVERE, "Out-of-date", e);
      return false;
    }

    // registry is up to date
    long t2 = System.currentTimeMillis();
    log.info("Up-to-date [" + (t2 - t1) + "ms]");
    return true;
  }

  /**
   * Rebuild the registry database marshalled models,
   * this includes:
   *
   *   - registry.db - single flat marshalled model of type metadata
   *   - registry.chk - used for up-to-date check
   */
  public void rebuild()
  {
    try
    {
      log.info("Rebuilding registry...");
      long t1 = System.currentTimeMillis();

      // non-rebuild dummy file
      File dummy = dummyFile();
      // Whether the dummy existed is recorded before the build, so the file can be rewritten with
      // a new timestamp after the rebuild.
      boolean dummyExists = dummy.exists();

      // rebuild all modules
      int numTypes = Builder.rebuild(this);

      // Generate report log of all registry types that declare themselves as agents, but that do not implement BIAgent.
      TypeInfo[] allTypes = getConcreteTypes(BObject.TYPE.getTypeInfo());
      for (TypeInfo typeInfo : allTypes)
      {
        NTypeInfo type = (NTypeInfo) typeInfo;
        if (type.agentOn.length > 0 && !type.is(BIAgent.TYPE))
        {
          log.warning(type.getTypeSpec() + " declares itself as an agent, but does not implement BIAgent.");
        }
      }

      // write out dummy file if there was one
      if (dummyExists)
      {
        PrintWriter out = new PrintWriter(new FileWriter(dummy));
        out.write("no-rebuild.dummy " + new Date());
        out.close();
      }

      long t2 = System.currentTimeMillis();
      log.info("Rebuilt: " + numTypes + " types [" + (t2 - t1) + "ms]");
    }
    catch (Throwable e)
    {
      // Failures are logged and swallowed, so callers such as postInit carry on and treat the
      // registry as rebuilt.
      log.log(Level.SEVERE, "Cannot rebuild", e);
    }
  }

  /**
   * Synch modules files in auto-sync mode.  Compare the current
   * set of installed module files against the registry checksum
   * and update/remove changes.
   */
  public void syncModules()
  {
    if (Nre.bootEnv.isRemote()) return;
    // Syncing needs a loaded database; call a lookup method first so that db() loads it.
    if (db == null) throw new IllegalStateException("Can't syncModules() on uninitialized registry");
    Builder.syncFiles(this);
  }

  /**
   * Force a module to be loaded into the registry.
   */
  public void loadModule(String moduleName) throws Exception
  {
    // Each profile variant of the module is loaded separately. getModules(name) may throw or
    // return an empty array for an unknown name.
    for (ModuleInfo info : getModules(moduleName))
    {
      loadModule(moduleName, info.getRuntimeProfile());
    }
  }
  public void loadModule(String moduleName, RuntimeProfile profile)
    throws Exception
  {
    if (Nre.bootEnv.isRemote()) return;
    if (db == null) throw new IllegalStateException(String.format("Can't loadModule(%s) on uninitialized registry", moduleName));
    Map<RuntimeProfile, NModuleInfo> map = db.moduleMapByModuleName.get(moduleName);
    // A module or profile not in the database is ignored silently.
    if (map != null && map.containsKey(profile))
    {
      Builder.loadModule(this, map.get(profile));
    }
  }

  /**
   * Unload a module from the registry.
   */
  public void unloadModule(String moduleName) throws Exception
  {
    for (ModuleInfo info : getModules(moduleName))
    {
      unloadModule(moduleName, info.getRuntimeProfile());
    }
  }
  public void unloadModule(String moduleName, RuntimeProfile profile)
    throws Exception
  {
    if (Nre.bootEnv.isRemote()) return;
    if (db == null) throw new IllegalStateException(String.format("Can't unloadModule(%s) on uninitialized registry", moduleName));
    Map<RuntimeProfile, NModuleInfo> map = db.moduleMapByModuleName.get(moduleName);
    if (map != null && map.containsKey(profile))
    {
      Builder.unloadModule(this, map.get(profile));
    }
  }

  /**
   * Force an unload and reload of a module from the registry.
   */
  public void reloadModule(String moduleName) throws Exception
  {
    for (ModuleInfo info : getModules(moduleName))
    {
      reloadModule(moduleName, info.getRuntimeProfile());
    }
  }
  public void reloadModule(String moduleName, RuntimeProfile profile)
    throws Exception
  {
    if (Nre.bootEnv.isRemote()) return;
    if (db == null) throw new IllegalStateException(String.format("Can't reloadModule(%s) on uninitialized registry", moduleName));
    // Unlike load and unload, this does not check that the module and profile exist before passing
    // them to Builder.
    Builder.reloadModule(this, moduleName, profile);
  }

  /**
   * Kernel post initialization to check if we need to
   * rebuild up-to-date check and rebuild if necessary.
   */
  public boolean postInit()
  {
    boolean rebuilt = false;

    // The up-to-date check and any rebuild run before checkNSedona, so the module check sees the
    // current type set.
    if (!isRegistryUpToDate())
    {
      rebuild();
      rebuilt = true;
    }

    try {
      checkNSedona();
      // On success the invalid list is an empty array; on failure it holds exactly one module
      // name. It stays null until postInit runs.
      invalidModules = new String[0];
    } catch( RegistryException e ) {
      ((NRegistryTypeResolver)typeResolver).registryException = new RegistryException(e.getMessage());
      invalidModules = new String[1];
      invalidModules[0] = ((NRegistryTypeResolver)typeResolver).invalidModuleName;
    }

    Nre.spySysManagers.add("registryManager", new Debug.SummaryPage());

    return rebuilt;
  }

  /**
   * Return the modules whose ID is in the invalidModules array.
   */
  public final String[] getInvalidModules()
  {
    return invalidModules;
  }

  /**
   * Checks that an installed nsedona module has a supported
   * vendor version and the required types, and that no
   * sedona driver classes are installed in any module.
   * The offending module name is recorded in the type resolver.
   */
  private void checkNSedona()
    throws RegistryException
  {
    try
    {
      ((NRegistryTypeResolver)typeResolver).invalidModuleName = "nsedona";
      ModuleInfo[] nsedonaModules = getModules("nsedona");
      for (ModuleInfo nsedona : nsedonaModules)
      {
        String err = "nsedona " + nsedona.getVendorVersion() + " not supported: ";

        // Vendor versions below 1.1 are rejected outright. The message reports the baja rt module
        // version.
        if (nsedona.getVendorVersion().compareTo(new Version("1.1")) < 0)
        {
          // return a non-module-specific message when nsedona is too old
          throw new RegistryException(err + "baja " + getModule("baja", RuntimeProfile.rt).getVendorVersion());
        }

        // DaspTunnel must exist
        try
        {
          getType("nsedona:DaspTunnel");
        }
        catch (TypeNotFoundException e)
        {

          throw new RegistryException(err + "[0]");
        }

        // SedonaNetwork must not exist
        try
        {
          // Reaching the next line means the type was found, which is the failure case;
          // TypeNotFoundException is the passing path.
          getType("nsedona:SedonaNetwork");
          throw new RegistryException(err + "[1]");
        }
        catch (TypeNotFoundException e)
        {
        }
      }
    }
    catch (ModuleNotFoundException e)
    {
      // nsedona simply doesn't exist
    }

    // do not allow the following types to exist
    for (TypeInfo type : getTypes())
    {
      String cname = type.getTypeClassName();
      // Any type whose class is in these packages makes the first module found invalid, and the
      // scan stops there.
      if (cname.startsWith("javax.baja.sedona.driver.") ||
          cname.startsWith("com.tridium.sedona."))
      {
        ((NRegistryTypeResolver)typeResolver).invalidModuleName = type.getModuleName();
        throw new RegistryException(type + ": [2]");
      }
    }
  }

  /**
   * Disallows invalid modules from leaking into ORDs.
   */
  private static class NRegistryTypeResolver extends ValueDocDecoder.BogTypeResolver
  {
    /**
     * Override to throw RegistryException for disallowed modules.
     */
    public final BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleStr, String typeStr)
    {
      // Rejection is active only after postInit has recorded both an exception and a module name.
      if ((registryException != null) && (invalidModuleName != null))
      {
        String name;
        try
        {
          // The module attribute is taken as the text after the first '='. With no '=', indexOf
          // returns -1 and the whole trimmed string is used.
          int equals = moduleStr.indexOf('=');
          name = moduleStr.substring(equals + 1).trim();
        }
        catch (Exception e)
        {
          // re-submit to super to grab best exception message
          super.loadModule(decoder, parent, propName, moduleStr, typeStr);

          // submit original exception if we still we don't throw
          throw new XException("Invalid module attribute '" + moduleStr + '\'',
            decoder.getPlugin().getXmlParser());
        }
        // The same exception instance is thrown for every rejected load.
        if (name.equals(invalidModuleName)) throw registryException;
      }
      return super.loadModule(decoder, parent, propName, moduleStr, typeStr);
    }

    String invalidModuleName = null;
    RegistryException registryException = null;
  }

//////////////////////////////////////////////////////////////////////////
// File Names
//////////////////////////////////////////////////////////////////////////

  public File dir()
  {
    return new File(Nre.niagaraUserHome, "registry");
  }

  public File dbFile()
  {
    return new File(dir(), "registry.db");
  }

  public String dbRemote()
  {
    // Remote path of the database; it mirrors dbFile relative to the user home.
    return "/registry/registry.db";
  }

  public File chkFile()
  {
    return new File(dir(), "registry.chk");
  }


  public File dummyFile()
  {
    return new File(dir(), "no-rebuild.dummy");
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  public static final Logger log = Logger.getLogger("sys.registry");
  /**
   * Static, so setting it forces a rebuild check for every NRegistry in the JVM.
   */
  public static boolean forceRebuild = false;
  RegistryDatabase db; // loaded on demand
  public final ValueDocDecoder.ITypeResolver typeResolver = new NRegistryTypeResolver();
  private String[] invalidModules = null;

}
