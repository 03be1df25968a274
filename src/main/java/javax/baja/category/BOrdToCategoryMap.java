package javax.baja.category;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrdToCategoryMap assigns category masks to ords. An ord's applied mask
 * is its own entry's, or else that of the nearest entry whose ord is an
 * ancestor path of it. The string form is one "mask;ord" line per entry.
 */
public final class BOrdToCategoryMap
  extends BSimple
{
  /** Make a map of ords[i] to cats[i]. */
  public static BOrdToCategoryMap make(BOrd[] ords, BCategoryMask[] cats)
  {
    // Entry i pairs ords[i] with cats[i]. The arrays are cloned so the caller's later changes to
    // them do not reach the map. Empty input gives the shared NULL.
    if (ords.length != cats.length) throw new IllegalArgumentException("ords and cats differ in length");
    return ords.length == 0 ? NULL : new BOrdToCategoryMap(ords.clone(), cats.clone());
  }

  private BOrdToCategoryMap(BOrd[] ords, BCategoryMask[] cats)
  {
    this.ords = ords;
    this.cats = cats;
  }

  /** The number of entries. */
  public int size() { return ords.length; }

  /** The ord of entry i. */
  public BOrd getOrd(int i) { return ords[i]; }

  /** The mask of entry i. */
  public BCategoryMask getCategoryMask(int i) { return cats[i]; }

  /** The mask of the ord's own entry, or null. */
  public BCategoryMask getCategoryMask(BOrd ord)
  {
    // Matches by equals only, ignoring ancestor entries. With duplicate ords the first entry wins.
    for (int i = 0; i < ords.length; ++i)
      if (ords[i].equals(ord)) return cats[i];
    return null;
  }

  /** The mask applied to the ord by its own or its nearest ancestor's entry, or null. */
  public BCategoryMask getAppliedCategoryMask(BOrd ord)
  {
    // Matching is on string forms. An entry covers the ord when it is equal, or a prefix ending at
    // a '/' boundary: "a/b" covers "a/b/c" but not "a/bc". The longest covering entry wins, and
    // among equal lengths the first.
    String s = ord.toString();
    BCategoryMask best = null;
    int bestLen = -1;
    for (int i = 0; i < ords.length; ++i)
    {
      String o = ords[i].toString();
      boolean covers = s.equals(o) || (s.startsWith(o) && (o.endsWith("/") || s.charAt(o.length()) == '/'));
      if (covers && o.length() > bestLen)
      {
        best = cats[i];
        bestLen = o.length();
      }
    }
    return best;
  }

  /**
   * Hashes the ords only; maps that are equal have equal ords, so this stays consistent with
   * equals.
   */
  public int hashCode() { return Arrays.hashCode(ords); }

  public boolean equals(Object o)
  {
    if (!(o instanceof BOrdToCategoryMap)) return false;
    BOrdToCategoryMap m = (BOrdToCategoryMap)o;
    return Arrays.equals(ords, m.ords) && Arrays.equals(cats, m.cats);
  }

  /**
   * The binary form is the string form in modified UTF-8, so writeUTF limits it to 65535 encoded
   * bytes.
   */
  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString()
  {
    // One line per entry: the mask, then ';', then the ord, ended by '\n'. The empty map gives an
    // empty string.
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < ords.length; ++i)
      s.append(cats[i].encodeToString()).append(';').append(ords[i]).append('\n');
    return s.toString();
  }

  public BObject decodeFromString(String s) throws IOException
  {
    // An empty string gives no entries and so decodes to NULL. split drops trailing empty strings,
    // so the final '\n' adds no entry.
    String[] lines = s.isEmpty() ? new String[0] : s.split("\n");
    BOrd[] o = new BOrd[lines.length];
    BCategoryMask[] c = new BCategoryMask[lines.length];
    for (int i = 0; i < lines.length; ++i)
    {
      // Splits at the first ';', so the ord text may hold ';' but the mask text may not.
      int semi = lines[i].indexOf(';');
      if (semi < 0) throw new IOException("Invalid ord to category map: " + s);
      c[i] = BCategoryMask.make(lines[i].substring(0, semi));
      o[i] = BOrd.make(lines[i].substring(semi + 1));
    }
    return make(o, c);
  }

  /** The empty map. */
  public static final BOrdToCategoryMap NULL = new BOrdToCategoryMap(new BOrd[0], new BCategoryMask[0]);

  /** The default is the empty map. */
  public static final BOrdToCategoryMap DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdToCategoryMap.class);

  private final BOrd[] ords;
  private final BCategoryMask[] cats;
}
