package javax.baja.nre.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;

/**
 * SecurityUtil holds checks that must not leak information or escape a directory.
 */
public final class SecurityUtil
{
  private SecurityUtil()
  {
  }

  /**
   * Compare two byte arrays in time that does not depend on where they differ.
   */
  public static boolean equals(byte[] a, byte[] b)
  {
    return MessageDigest.isEqual(a, b);
  }

  /**
   * Compare two strings in time that does not depend on where they differ.
   */
  public static boolean equals(String a, String b)
  {
    // Two nulls are equal; one null never equals a string.
    if (a == null || b == null) return a == b;
    return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Resolve a path relative to root, treating root as the top of the file system: the
   * result is always inside root, or a SecurityException is thrown.
   */
  public static File resolveChrootPath(File root, String path)
  {
    Path base = root.toPath().toAbsolutePath().normalize();
    // Backslashes become slashes and leading slashes are stripped, so "/x" resolves to root/x
    // instead of replacing root.
    Path p = base.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
    // After normalizing, ".." is gone, and startsWith compares whole path elements, so "../x" or a
    // sibling like "rootx" fails.
    if (!p.startsWith(base)) throw new SecurityException("Path outside of " + root + ": " + path);
    return p.toFile();
  }
}
