package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BDynamicEnum is an enum value whose range is carried with it.
 * The text form is the ordinal, followed by "@" and the range
 * when the range is not null.
 */
public final class BDynamicEnum
  extends BEnum
  implements BIDataValue
{
  /** The value of the ordinal in the range. */
  public static BDynamicEnum make(int ordinal, BEnumRange range)
  {
    // A null range becomes NULL, so the range field is never null for getTag, hashCode and encode.
    if (range == null) range = BEnumRange.NULL;
    // Only ordinal 0 of the null range shares DEFAULT. Every other pair goes through intern.
    if (ordinal == 0 && range.isNull()) return DEFAULT;
    return (BDynamicEnum)new BDynamicEnum(ordinal, range).intern();
  }

  /** The value of another enum, with its ordinal and range. */
  public static BDynamicEnum make(BEnum e)
  {
    // Any other enum, frozen ones included, becomes a dynamic one with the same ordinal and range.
    if (e instanceof BDynamicEnum) return (BDynamicEnum)e;
    return make(e.getOrdinal(), e.getRange());
  }

  private BDynamicEnum(int ordinal, BEnumRange range)
  {
    this.ordinal = ordinal;
    this.range = range;
  }

  public int getOrdinal() { return ordinal; }

  public String getTag() { return range.getTag(ordinal); }

  public String getDisplayTag(Context cx) { return range.getDisplayTag(ordinal, cx); }

  public BEnumRange getRange() { return range; }

  public int hashCode() { return ordinal * 31 + range.hashCode(); }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BDynamicEnum)) return false;
    BDynamicEnum x = (BDynamicEnum)obj;
    return x.ordinal == ordinal && x.range.equals(range);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(ordinal);
    range.encode(out);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    int ord = in.readInt();
    // The range was written by range.encode, so it is read back through the decode of a BEnumRange
    // instance.
    return make(ord, (BEnumRange)BEnumRange.NULL.decode(in));
  }

  public String encodeToString()
  {
    return range.isNull() ? String.valueOf(ordinal) : ordinal + "@" + range.encodeToString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // The text splits at the first '@': "1@{a=0,b=1}" is ordinal 1 of a range with tags a and b.
    int at = s.indexOf('@');
    try
    {
      int ord = Integer.parseInt(at < 0 ? s : s.substring(0, at));
      return make(ord, at < 0 ? BEnumRange.NULL : (BEnumRange)BEnumRange.NULL.decodeFromString(s.substring(at + 1)));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid BDynamicEnum: " + s);
    }
  }

  /** Ordinal 0 of the null range. */
  public static final BDynamicEnum DEFAULT = new BDynamicEnum(0, BEnumRange.NULL);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicEnum.class);

  private final int ordinal;
  private final BEnumRange range;
}
