/*
 * Wraps an int bit mask that selects component event ids, where bit n stands for id n. make hands
 * back shared instances for the empty and self-event masks. The binary form is the raw int and the
 * text form is hex, and both decode through make.
 */
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BComponentEventMask selects event ids: bit n set takes events of id n.
 */
public final class BComponentEventMask
  extends BSimple
{
  public static BComponentEventMask make(int mask)
  {
    // SELF_EVENTS is (1 << 12) - 1 = 0xfff, covering ids 0 through 11, so an equal mask reuses
    // that instance.
    if (mask == SELF_EVENTS.mask) return SELF_EVENTS;
    if (mask == 0) return NULL;
    return new BComponentEventMask(mask);
  }

  private BComponentEventMask(int mask) { this.mask = mask; }

  public int getMask() { return mask; }

  /**
   * Does the mask take events of the id.
   */
  public boolean includes(int eventId) { return (mask & (1 << eventId)) != 0; }

  public boolean isNull() { return mask == 0; }

  public int hashCode() { return mask; }

  public boolean equals(Object obj) { return obj instanceof BComponentEventMask && ((BComponentEventMask)obj).mask == mask; }

  public void encode(DataOutput out) throws IOException { out.writeInt(mask); }

  public BObject decode(DataInput in) throws IOException { return make(in.readInt()); }

  /**
   * Unsigned lowercase hex without leading zeros, so 0xfff becomes "fff".
   */
  public String encodeToString() { return Integer.toHexString(mask); }

  public BObject decodeFromString(String s) throws IOException
  {
    // Parsing as a long then narrowing lets "ffffffff" (from -1) round-trip to -1, which
    // Integer.parseInt would reject.
    try { return make((int)Long.parseLong(s, 16)); }
    catch (NumberFormatException e) { throw new IOException("Invalid mask: " + s); }
  }

  /** Every event of the component itself. */
  public static final BComponentEventMask SELF_EVENTS = new BComponentEventMask((1 << (BComponentEvent.COMPONENT_STOPPED + 1)) - 1);
  public static final BComponentEventMask NULL = new BComponentEventMask(0);
  /**
   * The default mask takes every component event.
   */
  public static final BComponentEventMask DEFAULT = SELF_EVENTS;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentEventMask.class);

  private final int mask;
}
