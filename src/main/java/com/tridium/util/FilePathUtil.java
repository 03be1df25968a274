/*
 * Makes an absolute FilePath from an NIO path, using forward slashes.
 */
package com.tridium.util;

import java.nio.file.Path;

import javax.baja.file.FilePath;

public final class FilePathUtil
{
  private FilePathUtil() {}

  public static FilePath makeFromPathAbsolute(Path path)
  {
    String pathString = path.toAbsolutePath().toString().replace('\\', '/');
    // A Windows path such as C:/x becomes /C:/x.
    if (pathString.charAt(0) != '/')
    {
      pathString = '/' + pathString;
    }
    return new FilePath(pathString);
  }
}
