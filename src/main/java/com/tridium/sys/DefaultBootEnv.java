package com.tridium.sys;

import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ModulesFileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.SecurityUtil;

/**
 * DefaultBootEnv is a local file system based BootEnv.
 */
public class DefaultBootEnv implements BootEnv
{
  /**
   * Get root of the Niagara installation directory.
   */
  public File getNiagaraHome()
  {
    return AccessController.doPrivileged((PrivilegedAction<File>) () ->
    {
      String home = System.getProperty("niagara.home");
      // Nre.fatal is called when the property is absent or names a directory that does not exist.
      if (home == null) Nre.fatal("Missing \"niagara.home\" system property");
      // Forward slashes are mapped to the local separator, so "/opt/niagara" works on any OS.
      File file = new File(home.replace('/', File.separatorChar));
      if (!file.exists()) Nre.fatal("Invalid dir for 'niagara.home': "+home);
      return file;
    });
  }

  /**
   * Get root of the Niagara user home.
   */
  public File getNiagaraUserHome()
  {
    String home = AccessController.doPrivileged((PrivilegedAction<String>)
      () -> System.getProperty("niagara.user.home"));
    if (home == null) Nre.fatal("Missing \"niagara.user.home\" system property");
    File file = new File(home.replace('/', File.separatorChar));
    // Unlike the install home, a missing user home is created instead of failing.
    if (!file.exists()) file.mkdirs();
    return file;
  }

  public ModulesFileManager getModulesFileManager()
  {
    return modulesFileManager;
  }

  /**
   * Given a module name and qualifier return the jar to open.
   */
  public File findModuleFile(String modName, String qualifier)
  {
    // The qualifier must match a RuntimeProfile constant name, or valueOf throws
    // IllegalArgumentException.
    return modulesFileManager.findModuleFile(modName, RuntimeProfile.valueOf(qualifier));
  }

  /**
   * Scan for all the jars for the named jar.
   */
  public File[] findModuleFiles(String modName)
  {
    return modulesFileManager.findModuleFiles(modName);
  }

  /**
   * Find the module dependency.
   */
  public File findDependency(String modulePartName)
  {
    return modulesFileManager.findDependency(modulePartName);
  }

  /**
   * Return true if this is a remote BootEnv context.
   */
  public boolean isRemote()
  {
    return false;
  }

  /**
   * Read the resource relative to home.
   * Will be defaults, lexicon, registry, or etc directory.
   */
  public InputStream read(String relPath)
    throws Exception
  {
    // Normalizing first folds "." and ".." parts, so a path like "registry/../x" is judged by its
    // real first part.
    Path path = Paths.get(relPath).normalize();
    // Taking all name elements drops any root, so an absolute path is treated as relative.
    final Path partialPath = path.subpath(0, path.getNameCount());
    File base;
    // Only these four top directories are readable: registry and etc from the user home, lexicon
    // and defaults from the install home.
    if (partialPath.startsWith("registry"))
    {
      // The path is resolved within the chosen home by SecurityUtil.resolveChrootPath.
      base = SecurityUtil.resolveChrootPath(Nre.niagaraUserHome, partialPath.toString());
    }
    else if (partialPath.startsWith("lexicon"))
    {
      base = SecurityUtil.resolveChrootPath(Nre.niagaraHome, partialPath.toString());
    }
    else if (partialPath.startsWith("etc"))
    {
      base = SecurityUtil.resolveChrootPath(Nre.niagaraUserHome, partialPath.toString());
    }
    else if (partialPath.startsWith("defaults"))
    {
      base = SecurityUtil.resolveChrootPath(Nre.niagaraHome, partialPath.toString());
    }
    else
    {
      // Any other first directory is refused.
      throw new IllegalArgumentException("Invalid read request: " + relPath);
    }
    return new BufferedInputStream(new FileInputStream(base));
  }

  // /////////////////////////////////////////////////////////////////////////
  // Private instance variables
  // /////////////////////////////////////////////////////////////////////////
  private ModulesFileManager modulesFileManager = new DefaultModulesFileManager();
}
