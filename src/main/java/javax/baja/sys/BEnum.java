package javax.baja.sys;

/**
 * BEnum is the base class of enumerated values: an ordinal and
 * its tag within a BEnumRange.
 */
public abstract class BEnum
  extends BSimple
  implements BIEnum, BIComparable
{
  /** Get the ordinal of this value. */
  public abstract int getOrdinal();

  /** Get the tag of this value, an identifier. */
  public abstract String getTag();

  /** Get the tag of this value for display, maybe localized. */
  public abstract String getDisplayTag(Context cx);

  /** Get the range this value belongs to. */
  public abstract BEnumRange getRange();

  /** Return this. */
  public BEnum getEnum() { return this; }

  /** Facets holding the range of this enum. */
  public BFacets getEnumFacets() { return BFacets.make("range", getRange()); }

  /** Display with getDisplayTag. */
  public String toString(Context cx) { return getDisplayTag(cx); }

  /** Order by ordinal. */
  public int compareTo(Object obj)
  {
    // Only ordinals are compared, so values of different ranges with the same ordinal compare as
    // 0. obj must be a BEnum.
    return Integer.compare(getOrdinal(), ((BEnum)obj).getOrdinal());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnum.class);
}
