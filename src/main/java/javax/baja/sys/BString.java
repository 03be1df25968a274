package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BString is the simple for a string value; its text form is the string itself.
 */
public final class BString
  extends BSimple
  implements BIDataValue, BIComparable
{
  /**
   * Get the BString of the value; null makes DEFAULT.
   */
  public static BString make(String value)
  {
    // Null and empty both map to DEFAULT, so getString never returns null.
    if (value == null || value.isEmpty()) return DEFAULT;
    // Every non-empty string goes through intern().
    return (BString)new BString(value).intern();
  }

  private BString(String value)
  {
    this.value = value;
  }

  /**
   * Get the string value.
   */
  public String getString()
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return value.hashCode(); }

  public boolean equals(Object obj)
  {
    return obj instanceof BString && ((BString)obj).value.equals(value);
  }

  /**
   * Lexical order of the strings.
   */
  public int compareTo(Object obj)
  {
    // String.compareTo orders by UTF-16 code unit, not by locale. "Z" sorts before "a".
    return value.compareTo(((BString)obj).value);
  }

  public String toString(Context cx)
  {
    return value;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF uses modified UTF-8 with a 2 byte length. It throws UTFDataFormatException when the
    // encoding exceeds 65535 bytes.
    out.writeUTF(value);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readUTF());
  }

  public String encodeToString()
  {
    // The text form is the raw string, with no escaping.
    return value;
  }

  public BObject decodeFromString(String s)
  {
    // Null or empty text decodes to DEFAULT.
    return make(s);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The empty string. */
  public static final BString DEFAULT = new BString("");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BString.class);

  private final String value;
}
