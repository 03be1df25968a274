/*
 * Wraps a JarEntry taken from a ModuleFile so that its bytes are read through that module file's
 * zip field, not through the entry's own archive. read() loads the whole entry through
 * getInputStream(). getURL() builds a jar URL whose handler opens a ModuleURLConnection tied back
 * to this entry. Certificate, attribute and signer queries go to the wrapped entry.
 */
package com.tridium.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A read-through ModuleEntry.
 */
public class ModuleEntry extends JarEntry
{
  public ModuleEntry(ModuleFile moduleFile, JarEntry entry)
  {
    super(entry.getName());
    this.moduleFile = moduleFile;
    this.entry = entry;
    // Size and time are copied once here, so read() and ModuleURLConnection report the values from
    // when the entry was looked up.
    setSize(entry.getSize());
    setTime(entry.getTime());
  }
  public InputStream getInputStream() throws IOException
  {
    try
    {
      // moduleFile.zip is read at call time, so the JarFile used is whichever one the module file
      // holds at that moment.
      return moduleFile.zip.getInputStream(entry);
    }
    catch (SecurityException se)
    {
      Logger.getLogger("loader").log(Level.SEVERE, se.getLocalizedMessage());
      // A SecurityException ends the process with status -7 after logging; the null return below
      // is there because every path must return a value.
      System.exit(-7);
    }

    return null;
  }

  public byte[] read() throws IOException
  {
    // The buffer is sized from the copied entry size, and the loop repeats because a single read
    // may return fewer bytes: for a size of 10, reads of 6 and then 4 fill it. An early end of
    // stream raises IOException.
    int len = (int) getSize();
    byte[] buf = new byte[len];
    try (InputStream in = getInputStream())
    {
      int count = 0;
      while (count < len)
      {
        int n = in.read(buf, count, len-count);
        if (n < 0) throw new IOException("Unexpected EOF");
        count += n;
      }
    }
    return buf;
  }

  public URL getURL()
  {
    // Gives a jar URL of the form "<module file URL>!/<entry name>".
    String fullPath = moduleFile.url + "!/" + getName();
    // Building a URL with a custom stream handler is a permission-checked action, so it runs in a
    // privileged block; a MalformedURLException yields null.
    return AccessController.doPrivileged((PrivilegedAction<URL>)() -> {
      try
      {
        @SuppressWarnings("deprecation")
		URL res = new URL("jar", "", -1, fullPath, new URLStreamHandler() {
          protected URLConnection openConnection(URL u) throws IOException
          {
            return new ModuleURLConnection(u, ModuleEntry.this);
          }
        });
        return res;
      }
      catch (MalformedURLException e)
      {
        e.printStackTrace();
      }
      return null;
    });
  }

  @Override
  public java.security.cert.Certificate[] getCertificates() {
    return entry.getCertificates();
  }

  @Override
  public Attributes getAttributes() throws IOException {
    return entry.getAttributes();
  }

  @Override
  public java.security.CodeSigner[] getCodeSigners() {
    return entry.getCodeSigners();
  }



  final ModuleFile moduleFile;
  final JarEntry entry;
}
