/*
 * Derives the kind of content a module archive holds from its manifest element, and maps each kind
 * to a runtime profile. Where per-directory install values are combined, the declaration order
 * runtime, ui, doc decides which value counts as higher.
 */
package com.tridium.sys.module;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.xml.XElem;

/**
 * Specifies the kind of content that a module archive contains.
 *
 * <p>The ordinal level reflects the restrictiveness of the content.
 */
public enum AxModuleContent
{
  runtime,
  ui,
  doc;
  
  public static AxModuleContent forModuleManifest(XElem moduleElem)
  {
    // The module named "baja" is always runtime content, whatever its manifest attributes say.
    if (moduleElem.get("name").equals("baja"))
    {
      return runtime;
    }
    String archiveInstall = moduleElem.get("archiveInstall", null);
    if (archiveInstall != null)
    {
      // An explicit archiveInstall attribute wins over any dir entries; valueOf throws
      // IllegalArgumentException for a value that names no constant.
      return AxModuleContent.valueOf(archiveInstall);
    }
    AxModuleContent highestFromDirs = null;
    boolean allDocContent = true;
    XElem dirsRoot = moduleElem.elem("dirs");
    if (dirsRoot == null || dirsRoot.elems("dir").length == 0)
    {
      // modules without declared dirs are considered to have 'runtime' content
      return runtime;
    }
    for (XElem dir : dirsRoot.elems("dir"))
    {
      // A dir without an install attribute counts as ui.
      AxModuleContent dirContent = AxModuleContent.valueOf(dir.get("install", ui.name()));
      if (dirContent != doc)
      {
        allDocContent = false;
        if (highestFromDirs == null || dirContent.compareTo(highestFromDirs) > 0)
        {
          highestFromDirs = dirContent;
          // Among non-doc values ui has the highest ordinal, so no later dir can raise the result
          // and the loop stops early.
          if (dirContent == ui) {
            break;
          }
        }
      }
    }
    // Example: dirs marked "doc" and "runtime" give runtime, while dirs that are all "doc" give
    // doc.
    return allDocContent ? AxModuleContent.doc : highestFromDirs;
  }
  
  public RuntimeProfile getEquivalentRuntimeProfile()
  {
    switch (this)
    {
      case runtime:
        return RuntimeProfile.rt;
      case ui:
        return RuntimeProfile.se;
      case doc:
        return RuntimeProfile.doc;
    }
    // Reached only by a constant that has no case above.
    throw new IllegalStateException();
  }
}
