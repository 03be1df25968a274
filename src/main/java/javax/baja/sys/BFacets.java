package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.data.BIDataValue;
import javax.baja.data.DataTypes;
import javax.baja.user.BUser;

/**
 * BFacets is an immutable map of names to data values that
 * describes another value, e.g. its units or precision. It is
 * also a Context carrying those facets. The text form is
 * "name=symbol:value|..." where symbol is the data type symbol
 * of the value; '|', '=', ':' and '%' in names and values are
 * escaped as %xx.
 */
public final class BFacets
  extends BSimple
  implements Context
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /** Facets holding one value. */
  public static BFacets make(String key, BIDataValue value)
  {
    return make(new String[] { key }, new BIDataValue[] { value });
  }

  /** Facets holding a BBoolean. */
  public static BFacets make(String key, boolean value)
  {
    return make(key, BBoolean.make(value));
  }

  /** Facets holding a BInteger. */
  public static BFacets make(String key, int value)
  {
    return make(key, BInteger.make(value));
  }

  /** Facets holding a BString. */
  public static BFacets make(String key, String value)
  {
    return make(key, BString.make(value));
  }

  /** Facets holding two values. */
  public static BFacets make(String key1, BIDataValue value1, String key2, BIDataValue value2)
  {
    return make(new String[] { key1, key2 }, new BIDataValue[] { value1, value2 });
  }

  /** Facets holding the values under the keys of the same index. */
  public static BFacets make(String[] keys, BIDataValue[] values)
  {
    // The TreeMap sorts the keys, which get needs for its binary search, and a repeated key keeps
    // its last value. values must be at least as long as keys, each value must be a BObject, and a
    // null key throws.
    Map<String, BObject> map = new TreeMap<>();
    for (int i = 0; i < keys.length; ++i)
      map.put(keys[i], (BObject)values[i]);
    return make0(map);
  }

  /** Facets holding the entries of the map. */
  public static BFacets make(Map<String, ? extends BIDataValue> map)
  {
    // The entries are copied into a TreeMap for the sorted order that get needs.
    Map<String, BObject> m = new TreeMap<>();
    for (Map.Entry<String, ? extends BIDataValue> e : map.entrySet())
      m.put(e.getKey(), (BObject)e.getValue());
    return make0(m);
  }

  /** The facets of a, with the value of key added or replaced. */
  public static BFacets make(BFacets a, String key, BIDataValue value)
  {
    return make(a, make(key, value));
  }

  /** The facets of a and b; b's value wins for a key both hold. */
  public static BFacets make(BFacets a, BFacets b)
  {
    // When either side is null or empty, the other is returned as is, or NULL if b is null.
    if (a == null || a.isNull()) return b == null ? NULL : b;
    if (b == null || b.isNull()) return a;
    Map<String, BObject> map = a.toMap();
    // putAll runs second, so b's value wins on a shared key.
    map.putAll(b.toMap());
    return make0(map);
  }

  /** Decode facets from their text form. */
  public static BFacets make(String s)
    throws IOException
  {
    return (BFacets)DEFAULT.decodeFromString(s);
  }

  /** The facets of a without key. */
  public static BFacets makeRemove(BFacets a, String key)
  {
    if (a == null) return NULL;
    Map<String, BObject> map = a.toMap();
    // A missing key returns a itself.
    if (map.remove(key) == null) return a;
    return make0(map);
  }

  private static BFacets make0(Map<String, BObject> sorted)
  {
    // Empty input always yields the shared NULL instance.
    if (sorted.isEmpty()) return NULL;
    // A TreeMap's keySet and values iterate in the same key order, so keys[i] stays paired with
    // values[i].
    return new BFacets(sorted.keySet().toArray(new String[0]), sorted.values().toArray(new BObject[0]));
  }

  private BFacets(String[] keys, BObject[] values)
  {
    this.keys = keys;
    this.values = values;
  }

  private Map<String, BObject> toMap()
  {
    Map<String, BObject> map = new TreeMap<>();
    for (int i = 0; i < keys.length; ++i) map.put(keys[i], values[i]);
    return map;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** True if there are no facets. */
  public boolean isNull()
  {
    return keys.length == 0;
  }

  /** The keys, sorted. */
  public String[] list()
  {
    return keys.clone();
  }

  /** The value of the key, or null. */
  public BObject get(String key)
  {
    // make0 keeps the keys sorted, so binarySearch is valid. A negative result means the key is
    // absent.
    int i = Arrays.binarySearch(keys, key);
    return i < 0 ? null : values[i];
  }

  /** The text of the value of the key, or def if there is none. */
  public String gets(String key, String def)
  {
    BObject v = get(key);
    if (v == null) return def;
    // A BString gives its raw text, and any other value gives its toString.
    return v instanceof BString ? ((BString)v).getString() : v.toString();
  }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  /** Facets carry no user. */
  public BUser getUser() { return null; }

  /** This. */
  public BFacets getFacets() { return this; }

  /** Same as get(name). */
  public BObject getFacet(String name) { return get(name); }

  /** The default language. */
  public String getLanguage() { return Sys.getLanguage(); }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode()
  {
    return Arrays.hashCode(keys) * 31 + Arrays.hashCode(values);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BFacets)) return false;
    BFacets x = (BFacets)obj;
    return Arrays.equals(keys, x.keys) && Arrays.equals(values, x.values);
  }

////////////////////////////////////////////////////////////////
// Encoding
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
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < keys.length; ++i)
    {
      // A symbol of 0 marks a type with no data type symbol, which has no text form here.
      char symbol = values[i].getType().getDataTypeSymbol();
      if (symbol == 0) throw new IOException("Not a data value: " + keys[i] + "=" + values[i].getType());
      if (i > 0) s.append('|');
      // Escaping keeps '|', '=' and ':' in names and values from being read as separators: "a|b"
      // is written "a%7cb".
      s.append(escape(keys[i])).append('=').append(symbol).append(':')
       .append(escape(((BSimple)values[i]).encodeToString()));
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    if (s.isEmpty()) return NULL;
    Map<String, BObject> map = new TreeMap<>();
    // The entries are split on raw '|' first and unescaped after, so escaped separators never cut
    // an entry.
    for (String entry : s.split("\\|"))
    {
      int eq = entry.indexOf('=');
      // eq < 1 rejects an empty name. A symbol and ':' must follow '=', and the value text may be
      // empty.
      if (eq < 1 || entry.length() < eq + 3 || entry.charAt(eq + 2) != ':')
        throw new IOException("Invalid BFacets: " + s);
      Type type = DataTypes.getBySymbol(entry.charAt(eq + 1));
      BSimple def = (BSimple)type.getInstance();
      map.put(unescape(entry.substring(0, eq)), def.decodeFromString(unescape(entry.substring(eq + 3))));
    }
    return make0(map);
  }

  private static String escape(String s)
  {
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); ++i)
    {
      char c = s.charAt(i);
      // These four characters are all below 0x80, so c >> 4 and c & 0xf each give one hex digit.
      if (c == '|' || c == '=' || c == ':' || c == '%')
        b.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16));
      else
        b.append(c);
    }
    return b.toString();
  }

  private static String unescape(String s)
    throws IOException
  {
    if (s.indexOf('%') < 0) return s;
    StringBuilder b = new StringBuilder(s.length());
    try
    {
      for (int i = 0; i < s.length(); ++i)
      {
        char c = s.charAt(i);
        // Each '%' must be followed by two hex digits. A short or bad escape such as "%7" ends as
        // an IOException.
        if (c == '%') { b.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
        else b.append(c);
      }
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid escape: " + s);
    }
    return b.toString();
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /** Key of the minimum value facet. */
  public static final String MIN = "min";

  /** Key of the maximum value facet. */
  public static final String MAX = "max";

  /** Key of the units facet. */
  public static final String UNITS = "units";

  /** The empty facets. */
  public static final BFacets NULL = new BFacets(new String[0], new BObject[0]);

  /** Same as NULL. */
  public static final BFacets DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacets.class);

  private final String[] keys;
  private final BObject[] values;
}
