package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;

/**
 * BIcon is an icon: the ord of an image followed by the ords of
 * badges drawn over it. Its text form is that of its ord list.
 */
public final class BIcon
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /** The icon of the image at the ord. */
  public static BIcon make(String ord)
  {
    // A single ord gives a list of one: the image with no badges.
    return make(BOrdList.make(BOrd.make(ord)));
  }

  /** The icon of the image and badges of the list. */
  public static BIcon make(BOrdList ords)
  {
    // A null list always yields the shared DEFAULT. Every other list goes through intern.
    if (ords.isNull()) return DEFAULT;
    return (BIcon)new BIcon(ords).intern();
  }

  /** The base icon with the images of the badge icon drawn over it. */
  public static BIcon make(BIcon base, BIcon badge)
  {
    // The base ords stay first, and every badge ord follows in order. Example: base [a, b] plus
    // badge [c, d] gives [a, b, c, d], so the badge's own image becomes a badge.
    BOrdList list = base.ords;
    for (int i = 0; i < badge.ords.size(); ++i)
      list = BOrdList.add(list, badge.ords.get(i));
    return make(list);
  }

  /** The standard 16 pixel icon of the name, e.g. "folder.png". */
  public static BIcon std(String name)
  {
    return make("module://icons/x16/" + name);
  }

  private BIcon(BOrdList ords)
  {
    this.ords = ords;
  }

  /** The ords of the image and its badges. */
  public BOrdList getOrdList() { return ords; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return ords.hashCode(); }

  public boolean equals(Object obj)
  {
    return obj instanceof BIcon && ((BIcon)obj).ords.equals(ords);
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    ords.encode(out);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // Decoding goes through make, so a null list comes back as DEFAULT and other lists are
    // interned.
    return make((BOrdList)BOrdList.NULL.decode(in));
  }

  public String encodeToString()
    throws IOException
  {
    return ords.encodeToString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // Decoding goes through make, so a null list comes back as DEFAULT and other lists are
    // interned.
    return make((BOrdList)BOrdList.NULL.decodeFromString(s));
  }

  /** The icon without images. */
  public static final BIcon DEFAULT = new BIcon(BOrdList.NULL);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIcon.class);

  private final BOrdList ords;
}
