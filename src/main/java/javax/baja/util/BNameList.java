/*
 * Holds an immutable list of names as a simple value. make copies the caller's array and returns
 * the shared DEFAULT for zero names, and getNames returns a copy, so callers cannot change the
 * held array. The string form reuses BNameMap's escape, split and unescape helpers, and the binary
 * form writes that string as UTF.
 */
package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNameList is a list of names; its string form joins them with ";",
 * escaping "\" and ";" with a backslash.
 */
public final class BNameList
  extends BSimple
{
  /** Make a list of the names. */
  public static BNameList make(String[] names)
  {
    return names.length == 0 ? DEFAULT : new BNameList(names.clone());
  }

  private BNameList(String[] names)
  {
    this.names = names;
  }

  /** A copy of the names. */
  public String[] getNames() { return names.clone(); }

  public int hashCode() { return Arrays.hashCode(names); }

  public boolean equals(Object o)
  {
    return o instanceof BNameList && Arrays.equals(((BNameList)o).names, names);
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < names.length; ++i)
    {
      // A separator goes before every name but the first: {"a;b","c"} encodes as "a\;b;c".
      if (i > 0) s.append(';');
      BNameMap.escape(s, names[i]);
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    // split gives no parts for "", so "" decodes to DEFAULT; a list holding one empty name also
    // encodes as "" and so decodes as the empty list.
    List<String> parts = BNameMap.split(s, ';');
    String[] n = new String[parts.size()];
    for (int i = 0; i < n.length; ++i) n[i] = BNameMap.unescape(parts.get(i));
    return make(n);
  }

  /** The empty list. */
  public static final BNameList DEFAULT = new BNameList(new String[0]);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameList.class);

  private final String[] names;
}
