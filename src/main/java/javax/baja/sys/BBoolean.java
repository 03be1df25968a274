package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BBoolean is the simple for a boolean value, "true" or "false".
 */
public final class BBoolean
  extends BSimple
  implements BIDataValue, BIComparable
{
  /**
   * Get TRUE or FALSE.
   */
  public static BBoolean make(boolean value)
  {
    // The constructor is private and make and decode only return these two instances, so values
    // from them can be compared by identity.
    return value ? TRUE : FALSE;
  }

  private BBoolean(boolean value)
  {
    this.value = value;
  }

  /**
   * Get the boolean value.
   */
  public boolean getBoolean()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return value ? 1231 : 1237; }

  public boolean equals(Object obj)
  {
    return obj instanceof BBoolean && ((BBoolean)obj).value == value;
  }

  /**
   * FALSE sorts before TRUE.
   */
  public int compareTo(Object obj)
  {
    // false sorts before true.
    return Boolean.compare(value, ((BBoolean)obj).value);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeBoolean(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readBoolean());
  }

  /**
   * Encode as "true" or "false".
   */
  public String encodeToString()
  {
    // String.valueOf gives exactly "true" or "false", the only strings decodeFromString accepts.
    return String.valueOf(value);
  }

  /**
   * Decode "true" or "false".
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    // Matching is case-sensitive: "TRUE" or " true" throws.
    if (s.equals("true")) return TRUE;
    if (s.equals("false")) return FALSE;
    throw new IOException("Invalid BBoolean: " + s);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The true instance. */
  public static final BBoolean TRUE = new BBoolean(true);

  /** The false instance. */
  public static final BBoolean FALSE = new BBoolean(false);

  /** The default is FALSE. */
  public static final BBoolean DEFAULT = FALSE;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoolean.class);

  private final boolean value;
}
