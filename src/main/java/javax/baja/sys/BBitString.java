package javax.baja.sys;

/**
 * BBitString is the base class of sets of flags, each named by a
 * tag; the ordinal of a flag is its bit mask.
 */
public abstract class BBitString
  extends BSimple
{
  /** The sorted ordinals of the valid flags. */
  public abstract int[] getOrdinals();

  /** True if the ordinal is a valid flag. */
  public abstract boolean isOrdinal(int ordinal);

  /** The tag of the flag of the ordinal. */
  public abstract String getTag(int ordinal);

  /** The display tag of the flag of the ordinal. */
  public abstract String getDisplayTag(int ordinal, Context cx);

  /** True if the tag names a valid flag. */
  public abstract boolean isTag(String tag);

  /** The ordinal of the flag of the tag. */
  public abstract int tagToOrdinal(String tag);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBitString.class);
}
