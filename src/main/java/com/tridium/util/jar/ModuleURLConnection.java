/*
 * Serves a jar URL from one ModuleEntry: getJarFile returns the entry's ModuleFile, length and
 * modification time come from the entry, and content comes from the entry's stream.
 */
package com.tridium.util.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;

public class ModuleURLConnection extends JarURLConnection
{
  public ModuleURLConnection(URL url, ModuleEntry entry) throws MalformedURLException
  {
    super(url);
    this.entry = entry;
  }

  public JarFile getJarFile() throws IOException
  {
    return entry.moduleFile;
  }

  public long getContentLengthLong()
  {
    return entry.getSize();
  }

  public long getLastModified()
  {
    return entry.getTime();
  }

  /**
   * Nothing needs opening because every read goes straight through the entry.
   */
  public void connect()
  {
  }

  public InputStream getInputStream() throws IOException
  {
    return entry.getInputStream();
  }

  private final ModuleEntry entry;
}
