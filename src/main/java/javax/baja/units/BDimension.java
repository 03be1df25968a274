package javax.baja.units;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDimension is the physical dimension of a unit: the exponents of
 * the base quantities m, kg, s, A, K, mol and cd. The text form
 * lists the non-zero exponents, e.g. "(m)(s-1)"; DEFAULT, the
 * dimensionless, is "null".
 */
public final class BDimension
  extends BSimple
{
  /**
   * The dimension of the exponents of m, kg, s, A, K, mol, cd.
   */
  public static BDimension make(int m, int kg, int sec, int a, int k, int mol, int cd)
  {
    return new BDimension(new int[] { m, kg, sec, a, k, mol, cd });
  }

  private BDimension(int[] exps)
  {
    this.exps = exps;
  }

  public int hashCode() { return Arrays.hashCode(exps); }

  public boolean equals(Object obj)
  {
    return obj instanceof BDimension && Arrays.equals(exps, ((BDimension)obj).exps);
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // One signed byte per base, in BASES order. Only exponents from -128 to 127 read back
    // unchanged through decode's readByte.
    for (int e : exps) out.writeByte(e);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    int[] e = new int[BASES.length];
    // Reads exactly seven bytes, one for each base in BASES.
    for (int i = 0; i < e.length; ++i) e[i] = in.readByte();
    return new BDimension(e);
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < exps.length; ++i)
      if (exps[i] != 0) s.append('(').append(BASES[i]).append(exps[i] == 1 ? "" : String.valueOf(exps[i])).append(')');
    return s.length() == 0 ? "null" : s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    int[] e = new int[BASES.length];
    if (!s.equals("null"))
    {
      // Strips the outer parentheses and splits at ")(": "(m)(s-1)" becomes "m)(s-1", which splits
      // into "m" and "s-1".
      for (String part : s.substring(1, s.length() - 1).split("\\)\\("))
      {
        int n = 0;
        while (n < part.length() && Character.isLetter(part.charAt(n))) ++n;
        int i = Arrays.asList(BASES).indexOf(part.substring(0, n));
        if (i < 0) throw new IOException("Invalid BDimension: " + s);
        // If a base is repeated, the last exponent given wins.
        e[i] = n == part.length() ? 1 : Integer.parseInt(part.substring(n));
      }
    }
    return new BDimension(e);
  }

  /**
   * This order must match make's parameters and the byte order of encode and decode.
   */
  private static final String[] BASES = { "m", "kg", "s", "A", "K", "mol", "cd" };

  /** The dimensionless. */
  public static final BDimension DEFAULT = new BDimension(new int[BASES.length]);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDimension.class);

  private final int[] exps;
}
