/*
 * Builds a spy directory with one child page per console text file in the protected station home,
 * and each page shows that file's full contents HTML-escaped inside a pre block. The constructor
 * scans the directory only once, so files created later appear only in a new instance. With no
 * station home, or no matching files, the directory page prints a short notice instead of links.
 */
package com.tridium.sys.spy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Sys;

import org.owasp.encoder.Encode;

/**
  * Spy view of the Niagara console*.txt files.
  *
  */
public class ConsoleSpyDir
  extends SpyDir
{
  public ConsoleSpyDir()
  {
    if (Sys.getProtectedStationHome() == null) {
      return;
    }
    // listFiles can return null when the path is not a readable directory, which is why the result
    // is null-checked before the loop.
    File[] consoleFiles = Sys.getProtectedStationHome().listFiles(new ConsoleFilenameFilter());

    if (consoleFiles != null)
      for (File f : consoleFiles)
      {
        if (f != null) {
         add(f.getName(), new ConsoleSpy(f));
       }
      }
  }

  public void write(SpyWriter out) throws Exception
  {
    super.write(out);

    String[] list = list();
    if ( list.length == 0 ) {
      out.write("<p>No Console Files Found</p>");
    }
  }

  class ConsoleSpy
    extends Spy
  {

    ConsoleSpy(File f)
    {
      consoleFile = f;
    }

    public void write(SpyWriter out)
      throws Exception
    {
      out.w("<pre>\n");
      byte[] bytes;
      try (FileInputStream in = new FileInputStream(consoleFile))
      {
        // The buffer is sized to the file length at this moment and filled by a single read call.
        bytes = new byte[(int)consoleFile.length()];
        in.read(bytes);
      }

      // The bytes are decoded with the platform default charset before being escaped for HTML.
      Encode.forHtml(out, new String(bytes));
      out.w("</pre>\n");
    }

    private File consoleFile;
  }

  /** Filename filter for console files.
    */
  class ConsoleFilenameFilter implements FilenameFilter
  {
    public boolean accept(File dir, String name)
    {
      return CONSOLE_PATTERN.matcher(name).matches();
    }

    /**
     * Matches names such as "console.txt", "console_backup_3_12.txt" and
     * "console_backup_3_12_7.txt": an optional backup suffix with two or three numeric groups.
     */
    final Pattern CONSOLE_PATTERN = Pattern.compile("console(_backup_\\d+_\\d+(_\\d+)?)?.txt");
  }
}
