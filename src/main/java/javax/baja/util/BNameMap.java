package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNameMap maps names to formats, such as slot names to display names.
 * Its string form is "name=format" entries joined by ";", with "\", ";"
 * and "=" escaped by a backslash.
 */
public final class BNameMap
  extends BSimple
{
  /** Make a map holding the given entries. */
  public static BNameMap make(Map<String, BFormat> map)
  {
    // The TreeMap copy sorts entries by name, so equal maps list and encode in the same order, and
    // the caller's map can change without effect. An empty map gives NULL.
    return map.isEmpty() ? NULL : new BNameMap(new TreeMap<>(map));
  }

  /** Make a copy of the map with the name mapped to the format. */
  public static BNameMap make(BNameMap map, String name, BFormat format)
  {
    // The given map is left unchanged; the copy holds the new entry and replaces any earlier
    // format for the same name.
    TreeMap<String, BFormat> m = new TreeMap<>(map.map);
    m.put(name, format);
    return new BNameMap(m);
  }

  private BNameMap(TreeMap<String, BFormat> map)
  {
    this.map = map;
  }

  /** The format of the name, or null. */
  public BFormat get(String name) { return map.get(name); }

  /** The names, sorted. */
  public String[] list() { return map.keySet().toArray(new String[0]); }

  public int hashCode() { return map.hashCode(); }

  public boolean equals(Object o)
  {
    return o instanceof BNameMap && ((BNameMap)o).map.equals(map);
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, BFormat> e : map.entrySet())
    {
      // Every entry adds at least "=", so a non-empty builder means at least one entry has been
      // written and a separator is due.
      if (s.length() > 0) s.append(';');
      escape(s, e.getKey());
      s.append('=');
      escape(s, e.getValue().getFormat());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    TreeMap<String, BFormat> m = new TreeMap<>();
    for (String entry : split(s, ';'))
    {
      // Only unescaped "=" splits here. For example, "a\=b=c" yields the name "a=b" and the format
      // "c". An entry without a separator, or with two, is rejected.
      List<String> kv = split(entry, '=');
      if (kv.size() != 2) throw new IOException("Invalid name map: " + s);
      m.put(unescape(kv.get(0)), BFormat.make(unescape(kv.get(1))));
    }
    // An empty string decodes to the shared NULL.
    return m.isEmpty() ? NULL : new BNameMap(m);
  }

  static void escape(StringBuilder s, String text)
  {
    for (int i = 0; i < text.length(); ++i)
    {
      char c = text.charAt(i);
      if (c == '\\' || c == ';' || c == '=') s.append('\\');
      s.append(c);
    }
  }

  static String unescape(String text)
  {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < text.length(); ++i)
    {
      char c = text.charAt(i);
      // A backslash makes the next character literal. A backslash at the very end has nothing to
      // escape and is kept.
      if (c == '\\' && i + 1 < text.length()) c = text.charAt(++i);
      s.append(c);
    }
    return s.toString();
  }

  /** Split at unescaped separators, keeping the escapes; an empty string gives no parts. */
  static List<String> split(String text, char sep)
  {
    List<String> parts = new ArrayList<>();
    // Any non-empty text gives at least one part. For example, "a;" gives "a" and "".
    if (text.isEmpty()) return parts;
    int start = 0;
    for (int i = 0; i < text.length(); ++i)
    {
      char c = text.charAt(i);
      // The escaped character is skipped so that "\;" does not split. Escapes stay in the parts,
      // so unescape must run after the split and never before it.
      if (c == '\\') ++i;
      else if (c == sep)
      {
        parts.add(text.substring(start, i));
        start = i + 1;
      }
    }
    // Everything after the last separator is the final part, which may be empty.
    parts.add(text.substring(start));
    return parts;
  }

  /** The empty map. */
  public static final BNameMap NULL = new BNameMap(new TreeMap<>());

  /** The default is the empty map. */
  public static final BNameMap DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNameMap.class);

  private final TreeMap<String, BFormat> map;
}
