package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.tridium.sys.schema.EnumType;

import javax.baja.data.BIDataValue;

/**
 * BFrozenEnum is the base class of enums whose range is fixed by
 * their class: each public static final field of the class's type
 * is a value, its name is the tag. The text form is the tag.
 */
public abstract class BFrozenEnum
  extends BEnum
{
  /**
   * Constructor for the value of the ordinal.
   */
  protected BFrozenEnum(int ordinal)
  {
    this.ordinal = ordinal;
  }

  private EnumType enumType()
  {
    // Relies on the concrete subclass's getType() returning an EnumType. Any other Type fails the
    // cast.
    return (EnumType)getType();
  }

  public int getOrdinal() { return ordinal; }

  /** The name of the field declaring this value. */
  public String getTag() { return enumType().getTag(ordinal); }

  /** The lexicon text of the tag in the type's module, or the friendly tag. */
  public String getDisplayTag(Context cx) { return enumType().getDisplayTag(ordinal, cx); }

  /** The range of the enum type. */
  public BEnumRange getRange() { return enumType().getRange(true); }

  /** The value as a BDynamicEnum. */
  public BIDataValue toDataValue() { return BDynamicEnum.make(this); }

  /**
   * The class is mixed in so equal ordinals of different enum classes hash apart.
   */
  public int hashCode() { return getClass().hashCode() * 31 + ordinal; }

  public boolean equals(Object obj)
  {
    // Exact class match, not instanceof, so values of different enum classes with the same ordinal
    // are never equal.
    return obj != null && obj.getClass() == getClass() && ((BFrozenEnum)obj).ordinal == ordinal;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeInt(ordinal);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    int ord = in.readInt();
    // The ordinal is checked first so bad input fails as IOException. Decoding returns the type's
    // instance, not this one.
    if (!enumType().isOrdinal(ord)) throw new IOException("Invalid ordinal " + ord + " of " + getType());
    return enumType().get(ord);
  }

  public String encodeToString()
  {
    return getTag();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // An unknown tag fails as IOException before any lookup.
    if (!enumType().isTag(s)) throw new IOException("Invalid tag " + s + " of " + getType());
    return enumType().get(s);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFrozenEnum.class);

  private final int ordinal;
}
