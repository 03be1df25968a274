/*
 * Opens a module jar and also keeps a second JarFile on the same file in zip, which entry lookups
 * and ModuleEntry reads go through. check() compares the file's modification time with the time
 * recorded at open; on any difference it closes and reopens zip and passes the new one to each
 * registered ReopenHandler. entries() and getJarEntry() call check() first.
 */
package com.tridium.util.jar;

import com.tridium.nre.security.NiagaraBasicPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A read-through ModuleFile.
 */
public class ModuleFile extends JarFile
{
  public ModuleFile(File file) throws IOException
  {
    this(file, true);
  }

  public ModuleFile(File file, boolean verify) throws IOException
  {
    super(file, verify);
    if (!verify)
    {
      // With verification turned off, a SecurityException is thrown here when a security manager
      // is installed and denies this permission.
      NiagaraBasicPermission loadUnverifiedPermission = new NiagaraBasicPermission("LOAD_UNVERIFIED_MODULE");
      SecurityManager sm = System.getSecurityManager();
      if (sm != null) sm.checkPermission(loadUnverifiedPermission);
    }
    this.verify = verify;

    if (!file.exists()) throw new FileNotFoundException(String.valueOf(file));
    this.file = file;
    this.zip = new JarFile(file, verify);
    this.url = file.toURI().toURL();
    // This is the baseline that check() compares against.
    this.openTime = file.lastModified();
  }

  public void check()
  {
    // Any change in the modification time, whether newer or older, triggers a reopen.
    if (file.lastModified() != openTime)
    {
      try
      {
        System.out.println("WARNING: JarFile.reopen: " + file);
        zip.close();
        zip = new JarFile(file, verify);
        if (reopenHandlers != null) reopenHandlers.stream().forEach(h -> h.onReopen(zip));
        // openTime moves forward only after a successful reopen, so if reopening fails the message
        // is printed and the next check() tries again.
        openTime = file.lastModified();
      }
      catch (Exception e)
      {
        System.out.println("  " + e);
      }
    }
  }

  public void close() throws IOException
  {
    if (zip != null) zip.close();
    zip = null;
    super.close();
  }

  public File getFile()
  {
    return file;
  }

  public URL getFileURL()
  {
    return url;
  }

  public Enumeration<JarEntry> entries()
  {
    check();
    // Entries are listed from the outer JarFile, while lookups use zip.
    return super.entries();
  }

  public ModuleEntry getJarEntry(String path)
  {
    check();
    JarEntry entry = zip.getJarEntry(path);
    // Each call makes a new ModuleEntry; a missing path gives null.
    if (entry != null) return new ModuleEntry(this, entry);
    return null;
  }

  public URL getResource(String path)
  {
    ModuleEntry entry = getJarEntry(path);
    if (entry != null) return entry.getURL();
    else return null;
  }

  public String toString()
  {
    return file.toString();
  }

  boolean verify = true;

  /**
   * Register an action that should occur following the zip file being reopened.
   */
  public void addReopenHandler(ReopenHandler handler)
  {
    if (reopenHandlers == null)
    {
      // The set is created on first registration, and a handler that is added twice is kept only
      // once.
      reopenHandlers = new HashSet<>();
    }
    reopenHandlers.add(handler);
  }

  public boolean removeReopenHandler(ReopenHandler handler)
  {
    // Returns false when no handler was ever registered or this handler is not present.
    return reopenHandlers != null && reopenHandlers.remove(handler);
  }

  @FunctionalInterface
  public interface ReopenHandler
  {
    void onReopen(JarFile zip);
  }

  File file;
  public JarFile zip;
  URL url;
  long openTime;

  private Set<ReopenHandler> reopenHandlers;

}
