package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.baja.data.BIDataValue;
import javax.baja.data.DataTypes;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataSet is an immutable set of data values. Its string form is each
 * value's data type symbol followed by its string form, joined by ";"
 * (with "\", ";" and "=" escaped by a backslash).
 */
public final class BDataSet
  extends BSimple
{
  /** A set of the values. */
  public static BDataSet make(Collection<? extends BIDataValue> values)
  {
    // Every empty collection gives the shared DEFAULT. Duplicates are dropped and the order of
    // first occurrence is kept.
    return values.isEmpty() ? DEFAULT : new BDataSet(new LinkedHashSet<>(values));
  }

  private BDataSet(LinkedHashSet<BIDataValue> values)
  {
    // The set is kept as given. Every caller passes a set that was just built and is not shared.
    this.values = values;
  }

  /** The union of this set and the other. */
  public BDataSet add(BDataSet other)
  {
    LinkedHashSet<BIDataValue> s = new LinkedHashSet<>(values);
    // The result holds this set's order first, then the values of the other set that are new.
    s.addAll(other.values);
    return new BDataSet(s);
  }

  /** This set without the value. */
  public BDataSet remove(BIDataValue value)
  {
    LinkedHashSet<BIDataValue> s = new LinkedHashSet<>(values);
    s.remove(value);
    return s.isEmpty() ? DEFAULT : new BDataSet(s);
  }

  /** True if the set holds the value. */
  public boolean contains(BIDataValue value) { return values.contains(value); }

  /** True if the set is empty. */
  public boolean isEmpty() { return values.isEmpty(); }

  /** The values, unmodifiable. */
  public Set<BIDataValue> asImmutableSet() { return Collections.unmodifiableSet(values); }

  public int hashCode() { return values.hashCode(); }

  public boolean equals(Object o)
  {
    // Set equality ignores order, so two sets holding the same values in a different order are
    // equal even though their strings differ.
    return o instanceof BDataSet && ((BDataSet)o).values.equals(values);
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
    throws IOException
  {
    StringBuilder s = new StringBuilder();
    for (BIDataValue v : values)
    {
      if (s.length() > 0) s.append(';');
      // The one-character symbol is followed directly by the escaped value, with no separator.
      // Decoding takes the first character as the symbol.
      s.append(v.getType().getDataTypeSymbol());
      BNameMap.escape(s, v.encodeToString());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    List<String> parts = BNameMap.split(s, ';');
    LinkedHashSet<BIDataValue> set = new LinkedHashSet<>();
    for (String p : parts)
    {
      // An empty part, as from ";;", cannot name a data type.
      if (p.isEmpty()) throw new IOException("Invalid data set: " + s);
      BIDataValue instance = (BIDataValue)DataTypes.getBySymbol(p.charAt(0)).getInstance();
      // Values that decode equal collapse into one.
      set.add((BIDataValue)instance.decodeFromString(BNameMap.unescape(p.substring(1))));
    }
    return set.isEmpty() ? DEFAULT : new BDataSet(set);
  }

  /** The empty set. */
  public static final BDataSet DEFAULT = new BDataSet(new LinkedHashSet<>());

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataSet.class);

  private final LinkedHashSet<BIDataValue> values;
}
