package com.tridium.sys.module;

import java.io.File;

import javax.baja.nre.platform.RuntimeProfile;

/**
 * ModulesFileManager finds the files holding the installed modules.
 */
public interface ModulesFileManager
{
  /**
   * Get the file holding the module part of the given name and profile, or null.
   */
  File findModuleFile(String moduleName, RuntimeProfile profile);

  /**
   * Get the files holding any part of the named module.
   */
  File[] findModuleFiles(String moduleName);

  /**
   * Get the file holding the module part of the given part name, or null.
   */
  File findDependency(String modulePartName);
}
