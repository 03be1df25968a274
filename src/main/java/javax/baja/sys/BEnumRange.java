package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.IntStream;

import com.tridium.sys.schema.EnumType;

import javax.baja.data.BIDataValue;
import javax.baja.nre.util.TextUtil;

/**
 * BEnumRange is the set of ordinal/tag pairs an enum may take:
 * those of a frozen enum type, plus dynamic pairs. The text form
 * is the type spec of the frozen type (if any) followed by
 * "{tag=ordinal,...}" for the dynamic pairs (if any); the null
 * range is the empty string.
 */
public final class BEnumRange
  extends BSimple
  implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * The range of a frozen enum type.
   */
  public static BEnumRange make(EnumType type)
  {
    // A frozen range carries no dynamic pairs.
    return new BEnumRange(type, new int[0], new String[0]);
  }

  /**
   * The range of the tags, with ordinals 0, 1, 2, ...
   */
  public static BEnumRange make(String[] tags)
  {
    // No tags gives NULL. The tags are cloned, so later changes to the caller's array do not reach
    // the range. For example, {"off","on"} gives off=0 and on=1.
    if (tags.length == 0) return NULL;
    return new BEnumRange(null, IntStream.range(0, tags.length).toArray(), tags.clone());
  }

  private BEnumRange(EnumType frozen, int[] ordinals, String[] tags)
  {
    this.frozen = frozen;
    this.ordinals = ordinals;
    this.tags = tags;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** True if the range holds no frozen type and no dynamic pairs. */
  public boolean isNull()
  {
    return frozen == null && ordinals.length == 0;
  }

  /** The ordinals of the range, frozen ones first. */
  public int[] getOrdinals()
  {
    // A frozen type whose getOrdinals returns null counts as none. Each call builds a new array:
    // frozen {0,1} with dynamic {5} gives {0,1,5}.
    int[] f = frozen == null ? null : frozen.getOrdinals();
    if (f == null) return ordinals.clone();
    int[] all = Arrays.copyOf(f, f.length + ordinals.length);
    System.arraycopy(ordinals, 0, all, f.length, ordinals.length);
    return all;
  }

  /** The tag of the ordinal; its digits if the ordinal is not in the range. */
  public String getTag(int ordinal)
  {
    // A frozen ordinal wins over a dynamic pair with the same ordinal. An unknown ordinal such as
    // 7 gives "7".
    if (frozen != null && frozen.isOrdinal(ordinal)) return frozen.getTag(ordinal);
    int i = indexOf(ordinal);
    return i < 0 ? String.valueOf(ordinal) : tags[i];
  }

  /** The display tag of the ordinal. */
  public String getDisplayTag(int ordinal, Context cx)
  {
    if (frozen != null && frozen.isOrdinal(ordinal)) return frozen.getDisplayTag(ordinal, cx);
    int i = indexOf(ordinal);
    return i < 0 ? String.valueOf(ordinal) : TextUtil.toFriendly(tags[i]);
  }

  /**
   * The enum of the ordinal.
   * @throws InvalidEnumException if the ordinal is not in the range
   */
  public BEnum get(int ordinal)
  {
    return get(ordinal, false);
  }

  /**
   * The enum of the ordinal; if it is not in the range, a
   * BDynamicEnum of this range when lenient, else an
   * InvalidEnumException.
   */
  public BEnum get(int ordinal, boolean lenient)
  {
    if (frozen != null && frozen.isOrdinal(ordinal)) return frozen.get(ordinal);
    // When lenient, an ordinal outside the range still yields a BDynamicEnum of this range.
    if (indexOf(ordinal) < 0 && !lenient) throw new InvalidEnumException(ordinal);
    return BDynamicEnum.make(ordinal, this);
  }

  /**
   * The enum of the tag.
   * @throws InvalidEnumException if the tag is not in the range
   */
  public BEnum get(String tag)
  {
    if (frozen != null && frozen.isTag(tag)) return frozen.get(tag);
    // Frozen tags are checked first. If dynamic tags repeat, the first match wins.
    int i = Arrays.asList(tags).indexOf(tag);
    if (i < 0) throw new InvalidEnumException(tag);
    return BDynamicEnum.make(ordinals[i], this);
  }

  private int indexOf(int ordinal)
  {
    for (int i = 0; i < ordinals.length; ++i)
      if (ordinals[i] == ordinal) return i;
    return -1;
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    return (frozen == null ? 0 : frozen.hashCode()) + 31 * Arrays.hashCode(tags) + Arrays.hashCode(ordinals);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BEnumRange)) return false;
    BEnumRange x = (BEnumRange)obj;
    // The frozen type is compared by identity.
    return frozen == x.frozen && Arrays.equals(ordinals, x.ordinals) && Arrays.equals(tags, x.tags);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF throws UTFDataFormatException if the text form needs more than 65535 bytes.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    if (frozen != null) s.append(frozen);
    if (ordinals.length > 0)
    {
      s.append('{');
      for (int i = 0; i < ordinals.length; ++i)
        s.append(i > 0 ? "," : "").append(tags[i]).append('=').append(ordinals[i]);
      s.append('}');
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    if (s.isEmpty()) return NULL;
    try
    {
      int brace = s.indexOf('{');
      String spec = brace < 0 ? s : s.substring(0, brace);
      EnumType type = spec.isEmpty() ? null : (EnumType)Sys.getType(spec);
      // "{}" at the end gives no pairs. Otherwise the last character is dropped as the closing
      // brace, which is taken to be there.
      String[] pairs = brace < 0 || s.length() == brace + 2 ? new String[0] :
        s.substring(brace + 1, s.length() - 1).split(",");
      int[] ords = new int[pairs.length];
      String[] tgs = new String[pairs.length];
      for (int i = 0; i < pairs.length; ++i)
      {
        // lastIndexOf lets a tag hold '=', and the ordinal is the text after the last one.
        int eq = pairs[i].lastIndexOf('=');
        tgs[i] = pairs[i].substring(0, eq);
        ords[i] = Integer.parseInt(pairs[i].substring(eq + 1));
      }
      return new BEnumRange(type, ords, tgs);
    }
    catch (RuntimeException e)
    {
      // A bad type spec, a type that is not an EnumType, a pair without '=' or a bad number all
      // end here, with the cause kept.
      throw new IOException("Invalid BEnumRange: " + s, e);
    }
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** The empty range. */
  public static final BEnumRange NULL = new BEnumRange(null, new int[0], new String[0]);

  /** Same as NULL. */
  public static final BEnumRange DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumRange.class);

  private final EnumType frozen;
  private final int[] ordinals;
  private final String[] tags;
}
