package javax.baja.util;

import com.tridium.util.ArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumSet is a simple that is the value of an unbounded set of ordinal integer.
 * Each element in the set is an ordinal integer as defined by the 
 * optional bound range.
 *
 */
public final class BEnumSet
  extends BSimple
{

        @Override
        public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
//Factory
////////////////////////////////////////////////////////////////

  /** 
   * Factory method to create an enum set from an array of ordinals.
   */
  public static BEnumSet make(int[] ordinals, BEnumRange range)
  {
    // A null range is stored as BEnumRange.NULL, so range is never null afterwards.
    if (range == null) range = BEnumRange.NULL;
    return (BEnumSet)new BEnumSet(ordinals, range).intern();
  }

  /** 
   * Factory method to create an enum set from an array of ordinals.
   * This form constructs a range-less set.
   */
  public static BEnumSet make(int[] ordinals)
  {
    return make(ordinals, BEnumRange.NULL);
  }

  /** Private constructor. */
  private BEnumSet(int[] numbers, BEnumRange range)
  {
    // Copied before sorting so the caller's array is left untouched; duplicates are kept.
    numbers = numbers.clone();
    ArrayUtil.sort(numbers);
    this.ordinals = numbers;
    this.range = range;
  }

////////////////////////////////////////////////////////////////
//Access
////////////////////////////////////////////////////////////////

  /** Get an array of all the ordinals in the set. */
  public int[] getOrdinals()
  {
    // A copy is returned so callers cannot reorder the sorted array that contains and equals
    // depend on.
    return ordinals.clone();
  }

  /** Does this set contain the specified ordinal. */
  public boolean contains(int ordinal)
  {
    // Relies on the constructor having sorted the ordinals.
    return ArrayUtil.binarySearch(ordinals, ordinal) != -1;
  }

  /** Get the range used to bind this set to a range of oridnals. */
  public BEnumRange getRange() { return range; }

  /** Is this set empty (no ordinals). */
  public boolean isNull()
  {
    return (ordinals.length == 0);
  }

////////////////////////////////////////////////////////////////
//Object overrides
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    try
    {
      // Computed once from the encoded text and cached; -1 marks not yet computed.
      if (hashCode == -1) hashCode = encodeToString().hashCode();
      return hashCode;
    }
    catch(Exception e)
    {
      return System.identityHashCode(this);
    }
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof BEnumSet)
    {
      BEnumSet x = (BEnumSet)obj;
      if (ordinals.length != x.ordinals.length) return false;
      for (int i=0; i<ordinals.length; ++i)
         if (ordinals[i] != x.ordinals[i]) return false;
      // Equal ordinals with different ranges are different sets.
      return range.equals(x.range);
    }
    return false;
  }

  public String toString(Context context)
  {
    BEnumRange range = this.range;
    if (context != null)
    {
      // A "range" facet in the context overrides the set's own range for display only.
      BEnumRange r = (BEnumRange)context.getFacet("range");
      if (r != null) range = r;
    }
    StringBuffer s = new StringBuffer();
    for (int i=0; i<ordinals.length; ++i)
    {
      if (i > 0) s.append(',');
      s.append(range.getDisplayTag(ordinals[i], context));
    }
    return s.toString();
  }

////////////////////////////////////////////////////////////////
//Encoding/Parsing
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
    throws IOException
  {
    StringBuffer s = new StringBuffer();
    for (int i=0; i<ordinals.length; ++i)
    {
      if (i > 0) s.append(',');
      s.append(ordinals[i]);
    }
    if (!range.isNull())
    {
      // The range is appended after '@' only when it is not the null range, for example "1,3@..."
      // versus "1,3".
      s.append('@').append(range.encodeToString());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {

    BEnumRange range = null;
    int at = s.indexOf('@');
    // an empty set with a range is encoded with the '@' first
    if (at >= 0)
    {
      range = (BEnumRange)BEnumRange.DEFAULT.decodeFromString(s.substring(at+1));
      s = s.substring(0, at);
    }

    // Each ordinal takes at least one digit plus a comma, so length/2+1 bounds the count: "1,2,3"
    // has length 5 and room for 3.
    int[] temp = new int[(s.length()/2)+1];
    int n = 0;

    StringTokenizer st = new StringTokenizer(s, ",");
    while(st.hasMoreTokens())
    {
      // A non-numeric token throws NumberFormatException.
      temp[n++] = Integer.parseInt(st.nextToken());
    }

    int[] ordinals = new int[n];
    System.arraycopy(temp, 0, ordinals, 0, n);

    return make(ordinals, range);
  }

////////////////////////////////////////////////////////////////
//Statics
////////////////////////////////////////////////////////////////

  public static final BEnumSet NULL = make(new int[0], BEnumRange.NULL);
  public static final BEnumSet DEFAULT = NULL;

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BEnumSet.class);
  private int[] ordinals;
  private BEnumRange range;
  private int hashCode = -1;
}
