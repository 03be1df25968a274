package javax.baja.naming;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrdList is an immutable list of ORDs; its string form puts each ORD on its own line.
 */
public final class BOrdList
  extends BSimple
{
  /**
   * Make a list holding one ORD.
   */
  public static BOrdList make(BOrd ord)
  {
    return make(new BOrd[] { ord });
  }

  /**
   * Make a list of the ORDs.
   */
  public static BOrdList make(BOrd[] ords)
  {
    // An empty array always gives the shared NULL, so isNull and equals agree for every empty
    // list. The clone keeps later writes to the caller's array out of this list.
    if (ords.length == 0) return NULL;
    return new BOrdList(ords.clone());
  }

  /**
   * Make a list of the ORDs of list followed by ord.
   */
  public static BOrdList add(BOrdList list, BOrd ord)
  {
    // The copy is one slot longer and the new ORD fills it, so list is left unchanged. Adding to
    // NULL gives a one-ORD list.
    BOrd[] ords = Arrays.copyOf(list.ords, list.ords.length + 1);
    ords[list.ords.length] = ord;
    return new BOrdList(ords);
  }

  private BOrdList(BOrd[] ords)
  {
    this.ords = ords;
  }

  public boolean isNull() { return ords.length == 0; }

  public int size() { return ords.length; }

  public BOrd get(int index) { return ords[index]; }

  public boolean equals(Object o)
  {
    return o instanceof BOrdList && Arrays.equals(((BOrdList)o).ords, ords);
  }

  public int hashCode() { return Arrays.hashCode(ords); }

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes, so a very
    // long list cannot be encoded.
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
    for (int i = 0; i < ords.length; i++)
    {
      if (i > 0) s.append('\n');
      s.append(ords[i].encodeToString());
    }
    return s.toString();
  }

  public BObject decodeFromString(String s)
  {
    // Blank or whitespace-only text decodes to NULL, matching encodeToString, which gives "" for
    // the empty list.
    if (s.trim().isEmpty()) return NULL;
    // Each line is one ORD. split drops trailing empty strings, so "a\n" gives a single ORD.
    String[] lines = s.split("\n");
    BOrd[] list = new BOrd[lines.length];
    for (int i = 0; i < lines.length; i++) list[i] = BOrd.make(lines[i]);
    return new BOrdList(list);
  }

  /** The empty list. */
  public static final BOrdList NULL = new BOrdList(new BOrd[0]);

  /** The default is the empty list. */
  public static final BOrdList DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdList.class);

  private final BOrd[] ords;
}
