// Stand-in for the platform module's file archive (com.tridium.platform.archive.FileArchive): a folder of copies.
package com.tridium.platform.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * FileArchive keeps copies of files in a folder, under their relative paths.
 */
public class FileArchive
{
  public FileArchive(File dir)
  {
    this.dir = dir;
  }

  /** Copy the file into the archive as the relative path. */
  public void writeFile(File file, String relPath)
    throws IOException
  {
    File to = new File(dir, relPath);
    to.getParentFile().mkdirs();
    Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Finish the archive; the copies are already written. */
  public void close()
  {
  }

  private final File dir;
}
