/*
 * Wraps a java.util.UUID as an immutable simple value. The binary form is two longs, high bits
 * first; the string form is the UUID text. Parsing a string or decoding zero high bits goes
 * through make(String), which swaps an all-zero result for the shared DEFAULT.
 */
package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BUuid is a universally unique identifier, in the standard
 * 8-4-4-4-12 hex string form.
 */
public final class BUuid
  extends BSimple
{
  /** A new random identifier. */
  public static BUuid make()
  {
    return new BUuid(UUID.randomUUID());
  }

  /** The identifier of the string form. */
  public static BUuid make(String s)
  {
    UUID u = UUID.fromString(s);
    // An all-zero parse returns the shared DEFAULT instance rather than a new equal one.
    return u.equals(DEFAULT.uuid) ? DEFAULT : new BUuid(u);
  }

  private BUuid(UUID uuid)
  {
    this.uuid = uuid;
  }

  /** True for DEFAULT, the all-zero identifier. */
  public boolean isNull() { return uuid.getMostSignificantBits() == 0 && uuid.getLeastSignificantBits() == 0; }

  public int hashCode() { return uuid.hashCode(); }

  public boolean equals(Object o)
  {
    return o instanceof BUuid && ((BUuid)o).uuid.equals(uuid);
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // Writes 16 bytes, high half first, the order decode reads them back in.
    out.writeLong(uuid.getMostSignificantBits());
    out.writeLong(uuid.getLeastSignificantBits());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    long hi = in.readLong();
    // Each branch reads the low long once; zero high bits route through make(String) so an
    // all-zero value comes back as DEFAULT.
    return hi == 0 ? make(new UUID(hi, in.readLong()).toString()) : new BUuid(new UUID(hi, in.readLong()));
  }

  public String encodeToString() { return uuid.toString(); }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      return make(s);
    }
    catch (IllegalArgumentException e)
    {
      // UUID.fromString reports bad text with IllegalArgumentException; callers of
      // decodeFromString get an IOException instead.
      throw new IOException("Invalid uuid: " + s);
    }
  }

  /** The all-zero identifier. */
  public static final BUuid DEFAULT = new BUuid(new UUID(0, 0));

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUuid.class);

  private final UUID uuid;
}
