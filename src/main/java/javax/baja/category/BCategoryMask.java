package javax.baja.category;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BCategoryMask class represents 0 to N bits each discretely
 * identified by an sequential integer starting at one.
 * This class represents category masks which are used to correlate objects
 * and services via intersection.  Category masks are immutable and
 * interned such that equality is via pointer identity.
 * 
 * Field = [hexdigits | "*"]    //wildcard means all bits on
 * hexdigits = ("0" | "1" | ... | "9" | "a" .. f")+  //no preceding zeros!
 */
public final class BCategoryMask extends BSimple
{ 
  /**
   * Bitwise union. WILDCARD wins over anything, and the result is always an interned mask.
   */
  public static BCategoryMask or(BCategoryMask a, BCategoryMask b)
  {
    if (a == BCategoryMask.WILDCARD || b == BCategoryMask.WILDCARD)
      return WILDCARD;
    if (a == b)
      return a;
    
    String ah = a.hex;
    String bh = b.hex;
    int an = ah.length();
    int bn = bh.length();
    
    // shortcut empty cases
    if (an == 0) return b;
    if (bn == 0) return a;
    
    // order a, b, so an < bn
    String minh;
    int minn, maxn;
    String maxh;
    // On equal lengths the second mask becomes the longer one; either choice gives the same
    // result.
    if (an < bn) { minh = ah; minn = an; maxh = bh; maxn = bn; }
    else         { minh = bh; minn = bn; maxh = ah; maxn = an; }
    
    // allocate new buf, copy remaining high nibbles
    char[] buf = new char[maxn];
    int p = 0;
    // The hex string is most significant nibble first, so the longer mask's extra leading nibbles
    // carry over unchanged. For example "1f" or "3" gives "1f".
    int remn = maxn-minn;
    for (int i=0; i<remn; ++i)
      buf[p++] = maxh.charAt(i);    
    
    // or the remaining nibbles
    for (int i=0; i<minn; ++i)
    {
      // Turns a lowercase hex digit into its value 0 to 15; only 0-9 and a-f can appear here.
      int x = minh.charAt(i); x = (x <= '9') ? x-0x30 : x-0x61+10;
      // Offset by remn so both strings line up on their least significant nibble.
      int y = maxh.charAt(i+remn); y = (y <= '9') ? y-0x30 : y-0x61+10;
      int m = x | y;
      buf[p++] = (m < 10) ? (char)(0x30+m) : (char)(0x61+m-10);
    }

    // No leading zero can appear, because the longer mask's first digit is nonzero and OR never
    // clears a bit.
    return make(new String(buf));
  }

  /**
   * Bitwise intersection. WILDCARD acts as the identity, and an empty mask gives NULL.
   */
  public static BCategoryMask and(BCategoryMask a, BCategoryMask b)
  {
    if (a == BCategoryMask.WILDCARD) return b;
    if (b == BCategoryMask.WILDCARD) return a;
    if (a == b) return a;

    String ah = a.hex;
    String bh = b.hex;
    int an = ah.length();
    int bn = bh.length();

    // shortcut empty cases
    if (an == 0) return NULL;
    if (bn == 0) return NULL;

    // order a, b, so an < bn
    String minh;
    int minn, maxn;
    String maxh;
    if (an < bn) { minh = ah; minn = an; maxh = bh; maxn = bn; }
    else         { minh = bh; minn = bn; maxh = ah; maxn = an; }

    // allocate new buf sized to the shorter mask
    char[] buf = new char[minn];
    int p = 0;
    int remn = maxn-minn;

    // and the remaining nibbles
    for (int i=0; i<minn; ++i)
    {
      int x = minh.charAt(i); x = (x <= '9') ? x-0x30 : x-0x61+10;
      int y = maxh.charAt(i+remn); y = (y <= '9') ? y-0x30 : y-0x61+10;

      int m = x & y;
      buf[p++] = (m < 10) ? (char)(0x30+m) : (char)(0x61+m-10);
    }

    // remove leading zeroes
    int z = 0;
    // AND can clear the high nibbles, and make rejects leading zeros. For example "10" and "21"
    // give "00", which is stripped to "" and so to NULL.
    while (z < buf.length && buf[z] == '0')
      z++;

    return make(new String(buf, z, buf.length-z));
  }

  /**
   * Make by indexing sequential integers
   */
  public static BCategoryMask make(int[] indices)
  {
    // Builds a mask from 1-based bit indices. Duplicate indices are harmless, and an empty array
    // gives NULL.
    int len = indices.length;
    if (len == 0) return BCategoryMask.NULL;

    int maxnibble = 0;
    for (int index : indices)
    {
      if (index < 1)
        throw new IllegalArgumentException("index < 1");
      // Index 1 is the low bit of the last hex digit. For example index 5 falls in nibble 1, so
      // the buffer needs two digits.
      maxnibble = Math.max(maxnibble, (index-1)/4);
    }

    char[] buf = new char[maxnibble+1];
    for (int i=0; i<buf.length; ++i) buf[i] = '0';
    for (int index : indices)
    {
      index--;
      int nibble = index / 4;
      int bit = index % 4;

      // Nibble 0 is the rightmost character. For indices {1,5} the result is "11".
      int pos = maxnibble-nibble;
      int c = buf[pos];
      int n = (c <= '9') ? c-0x30 : c-0x61+10;
      n = n | (1 << bit);
      buf[pos] = n < 10 ? (char)(0x30+n) : (char)(0x61+n-10);
    }
    // The highest index sets a bit in the first digit, so the string never starts with '0'.
    return BCategoryMask.make(new String(buf));
  }

  /**
   * Make from hex string
   */
  public static BCategoryMask make(String hex)
  {
    int len = hex.length();
    if (len == 0) return BCategoryMask.NULL;
    if (len == 1 && hex.charAt(0) == '*') return BCategoryMask.WILDCARD;

    // The cache is a plain HashMap, so every lookup and insert goes through this lock. This keeps
    // the one-instance-per-value rule that equals relies on.
    synchronized (cache)
    {
      BCategoryMask mask = cache.get(hex);
      if (mask != null) return mask;

      // A leading zero would let the same bits have two spellings, which would break identity
      // equality.
      if (hex.charAt(0) == '0')
        throw new IllegalArgumentException("No leading zero allowed");
      // Uppercase hex is rejected, for the same reason of one spelling per value.
      for (int i=0; i<len; ++i)
        if (!isValid(hex.charAt(i)))
          throw new IllegalArgumentException("Invalid char " + hex.charAt(i));

      mask = new BCategoryMask(hex);
      cache.put(hex, mask);
      return mask;
    }
  }

  static boolean isValid(int c)
  {
    return 0x30 <= c && c <= 0x39 || // 0 -> 9
           0x61 <= c && c <= 0x66;   // a -> f
  }

  static final HashMap<String, BCategoryMask> cache = new HashMap<String, BCategoryMask>();

  private BCategoryMask(String hex) { this.hex = hex; }

  @Override
  public boolean isNull()       { return this == NULL; }
  public boolean isWildcard()   { return this == WILDCARD; }
        
  /** Index of the highest on bit, or zero if no bits are on */  
  public int size()
  {
    // For example "5" has 4 character bits, but its top set bit is 0x4, so size is 3.
    int len = hex.length()*4;
    if (len > 0)
    {
      int c = hex.charAt(0);
      int n = (c <= '9') ? c-0x30 : c-0x61+10;
      if ((n & 0x08) != 0) return len;
      if ((n & 0x04) != 0) return len-1;
      if ((n & 0x02) != 0) return len-2;
      if ((n & 0x01) != 0) return len-3;
    }
    // Reached only for NULL, which gives 0. WILDCARD also has length 1, but '*' is not a hex
    // digit, so it never reaches here as a valid mask value.
    return len;
  } 

  /** Is the specified index bit on (must be greater than 0)*/
  public boolean get(int index)
  {
    if (index < 1) throw new IllegalArgumentException("index < 1");
    // WILDCARD reports every index as on, however large.
    if (this == WILDCARD) return true;
    index--;
    int nibble = index / 4;
    int bit = index % 4;
    int len = hex.length();
    // Bits beyond the stored digits are off.
    if (nibble >= len) return false;
    int c = hex.charAt(len-nibble-1);
    int n = (c <= '9') ? c-0x30 : c-0x61+10;
    return (n & (1 << bit)) != 0;
  }

  /**
   * Identity hash and equality are valid only because make interns every value.
   */
  @Override
  public int hashCode() { return System.identityHashCode(this); }
  @Override
  public boolean equals(Object obj) { return this == obj; }

  @Override
  public String toString(Context cx) { return hex; }

  @Override
  public void encode(DataOutput out) throws IOException { out.writeUTF(hex); }
  @Override
  public BObject decode(DataInput in) throws IOException  { return make(in.readUTF()); }
  @Override
  public String encodeToString() { return hex; }
  @Override
  public BObject decodeFromString(String s) { return make(s); }

  /**
   * NULL and WILDCARD are built directly and put into the cache by the static block below. The
   * make shortcuts return them before the cache is checked.
   */
  public final static BCategoryMask NULL = new BCategoryMask("");
  public final static BCategoryMask WILDCARD = new BCategoryMask("*");
  public final static BCategoryMask DEFAULT = NULL;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BCategoryMask.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static
  {
    cache.put("", NULL);
    cache.put("*", WILDCARD);
  }

  private final String hex;
  
}
