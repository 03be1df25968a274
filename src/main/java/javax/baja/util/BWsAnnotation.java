package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWsAnnotation places a component on a wire sheet: column p, row q and
 * width w, encoded as "p,q,w".
 */
public final class BWsAnnotation
  extends BSimple
{
  /** Make an annotation at p,q with the given width. */
  public static BWsAnnotation make(int p, int q, int w)
  {
    return new BWsAnnotation(p, q, w);
  }

  /** Make an annotation at p,q with the default width. */
  public static BWsAnnotation make(int p, int q)
  {
    return new BWsAnnotation(p, q, DEFAULT_WIDTH);
  }

  private BWsAnnotation(int p, int q, int w)
  {
    this.p = p;
    this.q = q;
    this.w = w;
  }

  /** The annotation moved by dp columns and dq rows. */
  public BWsAnnotation translate(int dp, int dq)
  {
    return new BWsAnnotation(p + dp, q + dq, w);
  }

  /**
   * For example, p=1, q=2, w=8 gives (1*31+2)*31+8 = 1031.
   */
  public int hashCode() { return (p * 31 + q) * 31 + w; }

  public boolean equals(Object o)
  {
    if (!(o instanceof BWsAnnotation)) return false;
    BWsAnnotation a = (BWsAnnotation)o;
    return a.p == p && a.q == q && a.w == w;
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  /**
   * All three numbers are always written, even when the width is the default.
   */
  public String encodeToString() { return p + "," + q + "," + w; }

  public BObject decodeFromString(String s) throws IOException
  {
    // The width is optional and the parts are trimmed, so "3, 4" decodes to 3,4,8. Parts past the
    // third are ignored.
    String[] parts = s.split(",");
    try
    {
      int w = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : DEFAULT_WIDTH;
      return make(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), w);
    }
    catch (RuntimeException e)
    {
      // Fewer than two parts, or a non-number, raises a RuntimeException, which is reported here
      // as an IOException.
      throw new IOException("Invalid annotation: " + s);
    }
  }

  private static final int DEFAULT_WIDTH = 8;

  /** The default annotation, at 0,0. */
  public static final BWsAnnotation DEFAULT = make(0, 0);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWsAnnotation.class);

  /** Column, row and width. */
  public final int p;
  public final int q;
  public final int w;
}
