package javax.baja.sys;

/**
 * Flags defines the bits of a slot's flags and helpers to test them.
 */
public final class Flags
{
  /**
   * Holds constants and static helpers only, so no instances are made.
   */
  private Flags() {}

////////////////////////////////////////////////////////////////
// Bits
////////////////////////////////////////////////////////////////

  /** The slot cannot be changed by a user. */
  public static final int READONLY         = 0x00000001;
  /** The slot is not persisted. */
  public static final int TRANSIENT        = 0x00000002;
  /** The slot is not shown in user interfaces. */
  public static final int HIDDEN           = 0x00000004;
  /** The action runs asynchronously. */
  public static final int ASYNC            = 0x00000010;
  /** The slot is reset to its default when its component is cloned. */
  public static final int DEFAULT_ON_CLONE = 0x00000040;
  /** The slot is accessible at operator level. */
  public static final int OPERATOR         = 0x00000100;
  /** Changes of the slot are not audited. */
  public static final int NO_AUDIT         = 0x00000800;
  /** The slot holds metadata. */
  public static final int METADATA         = 0x00004000;

  /** The flags above and their names, for display. */
  private static final int[] bits =
    { READONLY, TRANSIENT, HIDDEN, ASYNC, DEFAULT_ON_CLONE, OPERATOR, NO_AUDIT, METADATA };
  /**
   * Must match bits entry for entry, because toDisplayString pairs them by index.
   */
  private static final String[] names =
    { "readonly", "transient", "hidden", "async", "defaultOnClone", "operator", "noAudit", "metadata" };

////////////////////////////////////////////////////////////////
// Tests
////////////////////////////////////////////////////////////////

  /** Is the READONLY flag set on the slot of the given complex. */
  public static boolean isReadonly(BComplex owner, Slot slot) { return is(owner, slot, READONLY); }

  /** Is the TRANSIENT flag set on the slot of the given complex. */
  public static boolean isTransient(BComplex owner, Slot slot) { return is(owner, slot, TRANSIENT); }

  /** Is the DEFAULT_ON_CLONE flag set on the slot of the given complex. */
  public static boolean isDefaultOnClone(BComplex owner, Slot slot) { return is(owner, slot, DEFAULT_ON_CLONE); }

  /** Is the OPERATOR flag set on the slot of the given complex. */
  public static boolean isOperator(BComplex owner, Slot slot) { return is(owner, slot, OPERATOR); }

  /** Is the NO_AUDIT flag set on the slot of the given complex. */
  public static boolean isNoAudit(BComplex owner, Slot slot) { return is(owner, slot, NO_AUDIT); }

  /** Is the METADATA flag set on the slot of the given complex. */
  public static boolean isMetadata(BComplex owner, Slot slot) { return is(owner, slot, METADATA); }

  private static boolean is(BComplex owner, Slot slot, int flag)
  {
    // Flags are read through the owner, so flags set on that instance count.
    return (owner.getFlags(slot) & flag) != 0;
  }

////////////////////////////////////////////////////////////////
// Display
////////////////////////////////////////////////////////////////

  /**
   * Format the set flags as a comma separated list of their names.
   */
  public static String toDisplayString(int flags, Context cx)
  {
    StringBuilder s = new StringBuilder();
    // Names follow the order of bits. 0x05 gives "readonly, hidden". Unlisted bits are ignored,
    // and 0 gives "".
    for (int i = 0; i < bits.length; ++i)
    {
      if ((flags & bits[i]) == 0) continue;
      // The separator goes only between names.
      if (s.length() > 0) s.append(", ");
      s.append(names[i]);
    }
    return s.toString();
  }
}
