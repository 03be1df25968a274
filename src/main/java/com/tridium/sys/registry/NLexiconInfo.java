/*
 * Holds one lexicon entry from a module: the lexicon's module, resource path, language and default
 * flag. The caller supplies the brand pattern and the containing module and runtime profile. The
 * XML constructor fills everything from an element, and the no-arg constructor leaves the fields
 * for read to fill. read and write carry every field except lastModified. key and keyFor build the
 * lookup string from module, language, container and container profile.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.LexiconInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XElem;

/**
 * NLexiconInfo models the {@link LexiconInfo}.
 */
public class NLexiconInfo implements LexiconInfo
{
  /**
   * Used before read; all fields stay null, and lastModified stays null, until read or the setters
   * assign them.
   */
  public NLexiconInfo() {}
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  public NLexiconInfo(XElem elem, String brandPattern, String containerModuleName, RuntimeProfile containerRuntimeProfile)
  {
    this.moduleName = elem.get("module");
    this.brandPattern = brandPattern;
    this.resourcePath = elem.get("resource");
    // A missing language becomes an empty string, which write can serialize and which keyFor
    // leaves out of the key.
    this.language = elem.get("language", "");
    this.containerModuleName = containerModuleName;
    this.containerRuntimeProfile = containerRuntimeProfile;
    this.defaultLexicon = elem.getb("default", false);
    // lastModified starts as BAbsTime.NULL here and changes only through the setters, because it
    // is never part of the serialized form.
    this.lastModified = BAbsTime.NULL;
  }


  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  public String getBrandPattern()
  {
    return brandPattern;
  }

  public String getModuleName()
  {
    return moduleName;
  }

  public String getResourcePath()
  {
    return resourcePath;
  }

  public BAbsTime getLastModified()
  {
    return lastModified ;
  }

  public boolean isDefault()
  {
    return defaultLexicon
    ;
  }

  @Override
  public void setLastModified(long l)
  {
    this.lastModified = BAbsTime.make(l);
  }
  @Override
  public void setLastModified(BAbsTime t)
  {
    this.lastModified = t;
  }

  public String getLanguage()
  {
    return language;
  }

  public String getContainerModuleName()
  {
    return containerModuleName;
  }

  public RuntimeProfile getContainerRuntimeProfile()
  {
    return containerRuntimeProfile;
  }

  ////////////////////////////////////////////////////////////////
  // Read / Write
  ////////////////////////////////////////////////////////////////

  public void read(DataInputStream in) throws Exception
  {
    // Field order must match write exactly, and lastModified is neither read nor written.
    this.moduleName = in.readUTF();
    this.brandPattern = in.readUTF();
    this.resourcePath = in.readUTF();
    this.language = in.readUTF();
    this.containerModuleName = in.readUTF();
    this.defaultLexicon = in.readBoolean();
    // The profile is stored by enum name; valueOf throws IllegalArgumentException for a name that
    // is not a RuntimeProfile constant.
    this.containerRuntimeProfile = RuntimeProfile.valueOf(in.readUTF());
  }

/**
 * Every string field and the profile must be non-null here, because writeUTF and name() cannot
 * accept null.
 */
public void write(DataOutputStream out) throws Exception
{
  out.writeUTF(moduleName);
  out.writeUTF(brandPattern);
  out.writeUTF(resourcePath);
  out.writeUTF(language);
  out.writeUTF(containerModuleName);
  out.writeBoolean(defaultLexicon);
  out.writeUTF(containerRuntimeProfile.name());
}



  ////////////////////////////////////////////////////////////////
  // Debug
  ////////////////////////////////////////////////////////////////

  public String toString()
  {
    // Appends each non-null part after a hyphen, then always adds true or false for the default
    // flag, then the profile name.
    StringBuilder s = new StringBuilder(moduleName);
    if (language != null) s.append('-').append(language);
    if (brandPattern != null) s.append('-').append(brandPattern);
    if (containerModuleName != null) s.append('-').append(containerModuleName);
    if (resourcePath != null) s.append('-').append(resourcePath);
    if (defaultLexicon) s.append('-').append("true");
    else s.append('-').append("false");
    s.append('-').append(containerRuntimeProfile.name());
    return s.toString();
  }
  public String key()
  {
    // Delegates to keyFor so that a stored entry and a lookup by parts produce the same string.
    return keyFor(moduleName, language, containerModuleName, containerRuntimeProfile.name());
  }


  /**
   * For example, module m, language fr, container c and profile p give m-fr-c-p; a null or empty
   * language gives m-c-p. container is always appended, so a null container shows as the text
   * null.
   */
  public static String keyFor(String moduleName, String language, String container, String containerProfile)
  {
    StringBuilder sb = new StringBuilder(moduleName);
    if (language !=null && !language.isEmpty()) { sb.append('-').append(language); };
    sb.append('-').append(container);
    sb.append('-').append(containerProfile);
    return sb.toString();
  }

  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  private String brandPattern;
  private String moduleName;
  private String resourcePath;
  private String language;
  private String containerModuleName;
  private RuntimeProfile containerRuntimeProfile;
  private BAbsTime lastModified;
  private boolean defaultLexicon = false;
}
