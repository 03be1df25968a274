/*
 * Holds an immutable list of operator instructions as an interned value. Both the binary and text
 * forms are the lines joined by newlines, and an empty list always maps to the shared NULL
 * instance.
 */
package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmInstructions is the list of instructions an operator follows
 * for an alarm. Its text form is the instructions, one per line.
 */
public final class BAlarmInstructions
  extends BSimple
{
  public static BAlarmInstructions make(String[] instructions)
  {
    // An empty array yields the shared NULL instance rather than interning a new empty value.
    if (instructions.length == 0) return NULL;
    // The caller's array is cloned, so later edits to it cannot alter the interned value.
    return (BAlarmInstructions)new BAlarmInstructions(instructions.clone()).intern();
  }

  private BAlarmInstructions(String[] list)
  {
    this.list = list;
  }

  /** Get the instructions. */
  public String[] list() { return list.clone(); }

  public boolean isNull() { return list.length == 0; }

  public int hashCode() { return java.util.Arrays.hashCode(list); }

  public boolean equals(Object o)
  {
    return o instanceof BAlarmInstructions && java.util.Arrays.equals(list, ((BAlarmInstructions)o).list);
  }

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }

  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public String encodeToString() { return String.join("\n", list); }

  public BObject decodeFromString(String s) throws IOException
  {
    // The empty check is needed because "".split("\n") returns one empty string, which would
    // decode as a single blank instruction rather than NULL.
    return s.isEmpty() ? NULL : make(s.split("\n"));
  }

  private final String[] list;

  /** No instructions. */
  public static final BAlarmInstructions NULL = new BAlarmInstructions(new String[0]);
  /**
   * DEFAULT is the same instance as NULL.
   */
  public static final BAlarmInstructions DEFAULT = NULL;

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmInstructions.class);
}
