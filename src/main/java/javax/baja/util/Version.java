package javax.baja.util;

/**
 * Version is a dotted sequence of non-negative integers such as "4.6.0",
 * compared segment by segment.
 */
public final class Version
  implements Comparable<Version>
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Parse a dotted version string; an empty string gives no segments.
   */
  public Version(String s)
  {
    // The whole string and each segment are trimmed, so " 4 . 6 " parses as [4, 6]. A segment that
    // is not a number throws NumberFormatException.
    s = s.trim();
    if (s.isEmpty())
    {
      segments = new int[0];
      return;
    }
    // split drops trailing empty parts, so "4.6." parses as [4, 6].
    String[] parts = s.split("\\.");
    segments = new int[parts.length];
    for (int i = 0; i < parts.length; ++i)
      segments[i] = Integer.parseInt(parts[i].trim());
  }

  /**
   * Construct from the given segments.
   */
  public Version(int[] segments)
  {
    // Copied so later changes to the caller's array do not change this version.
    this.segments = segments.clone();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** First segment, or 0 if none. */
  public int major() { return segment(0); }

  /** Second segment, or 0 if none. */
  public int minor() { return segment(1); }

  private int segment(int i) { return i < segments.length ? segments[i] : 0; }

  /**
   * Compare segment by segment; missing segments count as 0.
   */
  public int compareTo(Version v)
  {
    // Compares numerically, so "4.10" is greater than "4.9". Because missing segments count as 0,
    // "4.6" and "4.6.0" compare equal.
    int n = Math.max(segments.length, v.segments.length);
    for (int i = 0; i < n; ++i)
    {
      int c = Integer.compare(segment(i), v.segment(i));
      if (c != 0) return c;
    }
    return 0;
  }

  public boolean equals(Object o)
  {
    // Equality follows compareTo, so "4.6" equals "4.6.0", and "" equals ZERO.
    return o instanceof Version && compareTo((Version)o) == 0;
  }

  public int hashCode()
  {
    int h = 0;
    // Trailing zero segments are dropped so equal versions hash the same. "4.6" and "4.6.0" both
    // give 4*31+6 = 130.
    int n = segments.length;
    while (n > 0 && segments[n - 1] == 0) --n;
    for (int i = 0; i < n; ++i) h = h * 31 + segments[i];
    return h;
  }

  /**
   * The dotted form, e.g. "4.6.0".
   */
  public String toString()
  {
    // Writes the segments as stored, so "4.6.0" is not shortened to "4.6".
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < segments.length; ++i)
    {
      if (i > 0) s.append('.');
      s.append(segments[i]);
    }
    return s.toString();
  }

  /** The version "0". */
  public static final Version ZERO = new Version("0");

  private final int[] segments;
}
