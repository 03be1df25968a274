package com.tridium.sys;

import java.io.File;
import java.io.InputStream;

/**
 * BootEnv allows a custom implementation to be used to
 * open jars and modules on system boot.
 */
public interface BootEnv
{
  /**
   * Root of the Niagara core install directory.
   */
  File getNiagaraHome();

  /**
   * Root of the Niagara user home.
   */
  File getNiagaraUserHome();

  /**
   * Given a module name and qualifier return the jar to open.
   */
  File findModuleFile(String modName, String qualifier) throws Exception;

  /**
   * Scan for all the jars for the named jar.
   */
  File[] findModuleFiles(String modName) throws Exception;

  /**
   * Find the module dependency.
   */
  File findDependency(String dependency);

  /**
   * Return true if this is a remote BootEnv context.
   */
  boolean isRemote();

  /**
   * Read the resource relative to home.
   */
  InputStream read(String relPath) throws Exception;
}
