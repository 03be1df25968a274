package com.tridium.sys.module;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * ManagedModuleFile is one installed module part: its declaration
 * resource and the classpath root (jar or directory) holding it.
 */
public class ManagedModuleFile
{
  /**
   * Read the declaration at the given resource URL.
   */
  ManagedModuleFile(URL url)
    throws Exception
  {
    this.url = url;
    // The stream is closed as soon as the declaration is parsed.
    try (InputStream in = url.openStream())
    {
      this.declaration = XParser.make(in).parse();
    }
    this.moduleName = declaration.get("name");
    // The profile defaults to "rt". An unknown profile name makes valueOf throw
    // IllegalArgumentException.
    this.profile = RuntimeProfile.valueOf(declaration.get("runtimeProfile", "rt"));
    this.file = rootOf(url);
  }

  /**
   * Get the classpath root holding the resource: the jar file
   * of a jar: URL, or the directory above the resource path.
   */
  static File rootOf(URL url)
    throws Exception
  {
    String s = url.toString();
    // E.g. "jar:file:/a/b.jar!/modules/x.xml" gives the file /a/b.jar. A jar: URL without "!/"
    // makes substring throw.
    if (s.startsWith("jar:"))
      return new File(new URL(s.substring(4, s.indexOf("!/"))).toURI());
    // Only file: URLs convert to a File, and other schemes throw IllegalArgumentException.
    File f = new File(url.toURI());
    // the resource sits at modules/<name>.xml under the root
    return f.getParentFile().getParentFile();
  }

  public String getModuleName() { return moduleName; }

  /**
   * The part name is the module name and profile, e.g. "alarm-rt".
   */
  public String getModulePartName() { return moduleName + '-' + profile; }

  public RuntimeProfile getRuntimeProfile() { return profile; }

  /**
   * Get the classpath root (jar or directory) holding the module.
   */
  public File getFile() { return file; }

  /**
   * Get the parsed module declaration.
   */
  public XElem getDeclaration() { return declaration; }

  /**
   * Does the declaration request permissions.
   */
  public boolean hasNiagaraPermissions()
  {
    // A permissions element counts even when it is empty.
    return declaration.elem("permissions") != null;
  }

  public String toString() { return getModulePartName() + " (" + url + ')'; }

  private final URL url;
  private final XElem declaration;
  private final String moduleName;
  private final RuntimeProfile profile;
  private final File file;
}
