package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmPriorities holds the priority given to alarms of each
 * transition: to offnormal, to fault, to normal and to alert.
 * Its text form is the four priorities separated by commas.
 */
public final class BAlarmPriorities
  extends BSimple
{
  public static BAlarmPriorities make(int toOffnormal, int toFault, int toNormal, int toAlert)
  {
    return (BAlarmPriorities)new BAlarmPriorities(new int[] { toOffnormal, toFault, toNormal, toAlert }).intern();
  }

  private BAlarmPriorities(int[] p)
  {
    this.p = p;
  }

  /**
   * Get the priority of alarms that transition to the given state.
   */
  public int getPriority(BSourceState state)
  {
    // The order in p is offnormal, fault, normal, alert. Any other state, normal included, takes
    // the to-normal priority p[2].
    switch (state.getOrdinal())
    {
      case BSourceState.OFFNORMAL: return p[0];
      case BSourceState.FAULT:     return p[1];
      case BSourceState.ALERT:     return p[3];
      default:                     return p[2];
    }
  }

  public int hashCode() { return java.util.Arrays.hashCode(p); }

  public boolean equals(Object o)
  {
    return o instanceof BAlarmPriorities && java.util.Arrays.equals(p, ((BAlarmPriorities)o).p);
  }

  public void encode(DataOutput out) throws IOException
  {
    // The binary form is four ints in make's argument order, 16 bytes in all.
    for (int i = 0; i < 4; ++i) out.writeInt(p[i]);
  }

  public BObject decode(DataInput in) throws IOException
  {
    return make(in.readInt(), in.readInt(), in.readInt(), in.readInt());
  }

  public String encodeToString()
  {
    return p[0] + "," + p[1] + "," + p[2] + "," + p[3];
  }

  public BObject decodeFromString(String s) throws IOException
  {
    try
    {
      // Fields past the fourth are ignored. Fewer than four, or a non-integer, throw IOException.
      // For example, "1,2,3" fails, while "1,2,3,4,5" gives 1,2,3,4.
      String[] t = s.split(",");
      return make(Integer.parseInt(t[0].trim()), Integer.parseInt(t[1].trim()),
                  Integer.parseInt(t[2].trim()), Integer.parseInt(t[3].trim()));
    }
    catch (Exception e)
    {
      throw new IOException("Invalid priorities: " + s);
    }
  }

  private final int[] p;

  /** The default gives every transition priority 255. */
  public static final BAlarmPriorities DEFAULT = new BAlarmPriorities(new int[] { 255, 255, 255, 255 });

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPriorities.class);
}
