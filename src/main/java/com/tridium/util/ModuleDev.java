package com.tridium.util;

import com.tridium.sys.Nre;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

/**
 * A helper utility class for module developers. It is requested using the 'niagara.module.dev' system
 * property (in a station) or the 'niagara.module.dev.wb' system property, and is only enabled when the
 * "developer" license feature has the "moduleDev" attribute.
 * <p>
 * If enabled, a mapping of module names to the containing directory, read from 'etc/moduledev.properties'
 * in the Niagara installation directory, is used to provide an indirection mechanism so that the content
 * from the module source or build directories is provided instead of the contents in the released JAR
 * files. Only files with a supported extension are mapped.
 * <p>
 * An example 'etc/moduledev.properties' file:
 * <p>
<pre>
# module name    =  root path to module
exampleModule    =  /~u/devuser/dev/exampleModule
</pre>
 *<p>
 * Module directory note:
 *  By default, the source directories are searched before the build directories.
 *  If the 'niagara.module.dev.prioritizeBuildDirectory' system property is set, the build
 *  directories are searched first.
 */
public class ModuleDev
{

////////////////////////////////////////////////////////////////
// Public API Methods
////////////////////////////////////////////////////////////////

  public boolean isEnabled()
  {
    // The system properties are read once at class load; the license check runs on the first call.
    return moduleDevRequested && isLicensed();
  }

  public Optional<OrdTarget> makeModuleDevOrdTarget(FilePath filePathOrTriplet)
  {
    ModuleDevEntry moduleDevEntry = readModuleDevEntry(filePathOrTriplet);
    if (moduleDevEntry != null)
    {
      String moduleName = moduleDevEntry.moduleName;
      String moduleDir = moduleDevEntry.moduleDir;

      // path of the file within the module
      String ordPath = filePathOrTriplet.getBody().substring(moduleName.length() + 2);

      for (String prefix : moduleDevSrcList)
      {
        prefix = MODULE_NAME_TOKEN_REGEX.matcher(prefix).replaceFirst(moduleName);
        // e.g. dir "/dev/exampleModule", prefix "/exampleModule-ux/src" and path "/rc/a.js" give
        // "//dev/exampleModule/exampleModule-ux/src/rc/a.js".
        FilePath fp = new FilePath(String.format("/%s%s%s", moduleDir, prefix, ordPath));

        // Handle the lexicon special case: strip the runtime profile part and map the
        // module's lexicon file name to 'module.lexicon'
        if (filePathOrTriplet.toString().contains(moduleName + "/" + moduleName) &&
            filePathOrTriplet.toString().endsWith(".lexicon"))
        {
          // only search if right runtime profile
          if (!sameModulePart(ordPath, prefix))
          {
            // Skips directories of another runtime profile for this lexicon.
            continue;
          }

          String body = fp.getBody();
          // e.g. ".../exampleModule-ux.lexicon" becomes ".../exampleModule.lexicon", then
          // ".../module.lexicon"; "-ux/" directory parts are not matched.
          body = RUNTIME_PROFILE_REGEX.matcher(body).replaceAll(".");
          body = TextUtil.replace(body, moduleName + ".lexicon", "module.lexicon");
          fp = new FilePath(body);
        }
        OrdTarget resolvedOt = resolveLocalFile(fp);
        if (resolvedOt != null)
        {
          moduleDevLog.info(String.format("Module Dev (%s) -> %s", prefix, fp));
          return Optional.of(resolvedOt);
        }
      }
      // if we get here, it wasn't found
      throw new UnresolvedException(Objects.toString(filePathOrTriplet));
    }
    // Empty when dev mode is off, the extension is unsupported or the module has no entry.
    return Optional.empty();
  }

  private boolean sameModulePart(String ordPath, String prefix)
  {
    try
    {
      // compare the dash and the first character after it in both paths
      int ordDash = ordPath.indexOf("-");
      int prefixDash = prefix.indexOf("-");
      if (ordDash > -1 && prefixDash > -1)
      {
        // Compares the dash plus one character, e.g. "-u" for ux and "-r" for rt.
        return ordPath.substring(ordDash, ordDash + 2).equals(prefix.substring(prefixDash, prefixDash + 2));
      }
    }
    catch (Exception ignored)
    {
    }
    // A path or prefix without a dash, or one that ends at the dash, always counts as a match.
    return true;
  }

  private ModuleDevEntry readModuleDevEntry(FilePath fp)
  {
    Properties moduleDevProps = readModuleDevProperties(fp);
    if (moduleDevProps == null)
    {
      return null;
    }
    String moduleName = fp.getAuthority();
    String moduleDir = moduleDevProps.getProperty(moduleName);
    // e.g. "exampleModuleTest" with no entry of its own uses the "exampleModule" directory.
    if (moduleDir == null && moduleName.endsWith("Test"))
    {
      moduleName = moduleName.substring(0, moduleName.length() - "Test".length());
      moduleDir = moduleDevProps.getProperty(moduleName);
    }
    return moduleDir == null ? null : new ModuleDevEntry(moduleName, moduleDir);
  }

  private Properties readModuleDevProperties(FilePath fp)
  {
    // Properties given to the test constructor skip the enabled and extension checks; otherwise
    // the file is read on every call.
    if (moduleDevProperties != null)
    {
      return moduleDevProperties;
    }

    if (!isModuleDevSupported(fp))
    {
      return null;
    }

    return AccessController.doPrivileged((PrivilegedAction<Properties>)() ->
      {
        // A missing or unreadable file is logged and yields null, so no module gets mapped.
        try (InputStream is = new FileInputStream(moduleDevFile))
        {
          Properties moduleDevProps = new Properties();
          moduleDevProps.load(is);
          return moduleDevProps;
        }
        catch (IOException e)
        {
          moduleDevLog.log(Level.SEVERE, String.format("Error accessing moduledev file: %s", fp), e);
          return null;
        }
      });
  }

  @SuppressWarnings("RedundantIfStatement")
  private boolean isModuleDevSupported(FilePath fp)
  {
    if (!isEnabled())
    {
      return false;
    }
    if (!supportedExtensions.contains(getFileExtension(fp)))
    {
      return false;
    }
    return true;
  }

  public OrdTarget resolveLocalFile(FilePath fp)
  {
    try
    {
      BIFile devFile = (BIFile) BOrd.make(fp).get();
      OrdTarget ot = BLocalHost.INSTANCE.getNavOrd().resolve();
      return new OrdTarget(ot, (BObject) devFile);
    }
    catch (UnresolvedException ignored) // file may not exist
    {
      return null;
    }
  }

  private static String getFileExtension(FilePath fp)
  {
    String filePathStr = fp.toString().toLowerCase();
    int index = filePathStr.lastIndexOf('.');
    // e.g. "a/B.JS" gives "js"; a path without a dot yields the whole lowercased path.
    return index >= 0 ? filePathStr.substring(index + 1) : filePathStr;  // no '.' -> return file name
  }

////////////////////////////////////////////////////////////////
// License Methods
////////////////////////////////////////////////////////////////

  private boolean isLicensed()
  {
    if (licenseOk == null)
    {
      // The result is kept per instance, so a later license change has no effect here.
      licenseOk = isLicenseManagerInstalled() && isModuleDevFeatureLicensed();
      if (licenseOk)
      {
        // only initialize once the license check has passed
        initialize();
      }
    }
    return licenseOk;
  }

  private boolean isLicenseManagerInstalled()
  {
    // A local boot environment counts as installed even when no license manager is present.
    return Sys.getLicenseManager() != null || !Nre.bootEnv.isRemote();
  }

  private boolean isModuleDevFeatureLicensed()
  {
    // no license manager in a remote boot environment: cannot be licensed
    if (Sys.getLicenseManager() == null && Nre.bootEnv.isRemote())
    {
      return false;
    }

    try
    {
      Feature f = Sys.getLicenseManager().checkFeature("tridium", "developer");
      boolean canDo = f.getb("moduleDev", false);
      if (!canDo)
      {
        moduleDevLog.warning(
          "Module Dev mode requested but could not be enabled: missing attribute \"moduleDev\"" +
          " on \"developer\" feature.");
      }
      return canDo;
    }
    catch (FeatureNotLicensedException e)
    {
      moduleDevLog.warning(
        "Module Dev mode requested but could not be enabled: missing license feature: " + e.getMessage());
      return false;
    }
  }

////////////////////////////////////////////////////////////////
// Initialize
////////////////////////////////////////////////////////////////

  private void initialize()
  {
    // Guards against building the directory lists twice.
    if (initialized.getAndSet(true))
    {
      return;
    }

    moduleDevLog.severe("*** Module Dev Mode Enabled: " +
                        "this should NOT be enabled for a release/production environment! ***");

    supportedExtensions = getSupportedExtensions();

    // Here is where we put all the runtimeProfiles we are looking for
    RuntimeProfile[] runtimeProfiles = RuntimeProfile.values();
    // Puts ux first so its build directories are searched before other profiles.
    Arrays.sort(runtimeProfiles, (o1, o2) -> o1 == RuntimeProfile.ux ? -1 : o1.compareTo(o2));

    // Then here we add the build directories to the module source list that we will look into
    List<String> moduleDevSrcList = new ArrayList<>();
    for (RuntimeProfile rp : runtimeProfiles)
    {
      // e.g. "{{moduleName}}-ux/"; the token is replaced with the module name when resolving.
      String rpBuildPrefix = String.format("{{moduleName}}-%s/", rp.name());
      addSrcLists(moduleDevSrcList, rpBuildPrefix);
    }
    // Unprofiled directories are searched after every profile directory.
    addSrcLists(moduleDevSrcList, "");
    this.moduleDevSrcList = moduleDevSrcList;
  }

  private static void addSrcLists(List<String> moduleSrcList, String prefix)
  {
    if (prioritizeBuildDirectory)
    {
      moduleSrcList.add("/" + prefix + "build/src");
      moduleSrcList.add("/" + prefix + "build/srcTest");

      moduleSrcList.add("/" + prefix + "src");
      moduleSrcList.add("/" + prefix + "srcTest");
    }
    else
    {
      moduleSrcList.add("/" + prefix + "src");
      moduleSrcList.add("/" + prefix + "build/src");

      moduleSrcList.add("/" + prefix + "srcTest");
      moduleSrcList.add("/" + prefix + "build/srcTest");
    }

    if (prefix.length() > 0)
    {
      // Ends each group with the profile directory itself, e.g. "/{{moduleName}}-ux", or the
      // module root for an empty prefix.
      moduleSrcList.add("/" + prefix.substring(0, prefix.length() - 1) + "");
    }
    else
    {
      moduleSrcList.add("");
    }
  }

  private static String[] getModuleDevExtensionList()
  {
    String exts = AccessController.doPrivileged((PrivilegedAction<String>)() ->
      System.getProperty(moduleDevExtensionsPropName));
    if (exts == null)
    {
      exts = defaultExtensions;
    }
    else
    {
      // Extensions from the property are added to the defaults and never replace them.
      exts = defaultExtensions + "," + exts;
    }
    return exts.split(",");
  }

  private static boolean isModuleDevRequested()
  {
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)() ->
    {
      // The station property applies only when a station home is set; the wb property applies
      // anywhere.
      if (Boolean.getBoolean(moduleDevPropName) && Sys.getStationHome() != null)
      {
        return true;
      }

      return Boolean.getBoolean(moduleDevWbPropName);
    });
  }

  private static Set<String> getSupportedExtensions()
  {
    return Arrays
      .stream(getModuleDevExtensionList())
      .map(String::trim)
      .map(String::toLowerCase)
      .filter(s -> !s.isEmpty())
      .collect(Collectors.toSet());
  }

  /////////////////////////////////////////////////////////
  // Inner Classes
  /////////////////////////////////////////////////////////

  private static class ModuleDevEntry
  {
    private ModuleDevEntry(String moduleName, String moduleDir)
    {
      this.moduleName = moduleName;
      this.moduleDir = moduleDir;
    }

    String moduleName;
    String moduleDir;
  }

  private File moduleDevFile;
  private Properties moduleDevProperties;
  private Boolean licenseOk = null;
  private Set<String> supportedExtensions = new HashSet<>();
  private List<String> moduleDevSrcList = new ArrayList<>();
  private final AtomicBoolean initialized = new AtomicBoolean(false);

  private static final Pattern MODULE_NAME_TOKEN_REGEX = Pattern.compile(Pattern.quote("{{moduleName}}"));
  private static final Pattern RUNTIME_PROFILE_REGEX = Pattern.compile("(-rt\\.|-wb\\.|-ux\\.|-se\\.|-doc\\.)");
  private static final String defaultExtensions = "js,css,vm,htm," +
                                                  "html,hbs,jpg,gif,png,less,map,lexicon";
  private static final String moduleDevExtensionsPropName = "niagara.module.dev.supportedExtensions";
  private static final String moduleDevFileName = "moduledev.properties";
  private static final String moduleDevPropName = "niagara.module.dev";
  private static final String moduleDevWbPropName = "niagara.module.dev.wb";
  private static final Logger moduleDevLog = Logger.getLogger("niagara.module.dev");
  private static final boolean moduleDevRequested = isModuleDevRequested();
  private static final boolean prioritizeBuildDirectory = AccessController.doPrivileged(
    (PrivilegedAction<Boolean>)() -> Boolean.getBoolean("niagara.module.dev.prioritizeBuildDirectory"));

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////

  /**
   * Default constructor used to read the configuration from the niagara installation
   */
  public ModuleDev()
  {
    moduleDevFile = new File(Sys.getNiagaraHome(), "etc/" + moduleDevFileName);
  }

  /**
   * Constructor useful for tests in place (rather than doing IO)
   */
  public ModuleDev(Properties moduleDevProps)
  {
    // Leaves moduleDevFile null; the properties given are used directly.
    this.moduleDevProperties = moduleDevProps;
  }
}
