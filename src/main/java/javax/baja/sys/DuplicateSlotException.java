package javax.baja.sys;

/**
 * DuplicateSlotException is thrown when a slot name is already used.
 */
public class DuplicateSlotException
  extends BajaRuntimeException
{
  /** For the slot whose name is taken. */
  public DuplicateSlotException(Slot slot) { super(slot.getName()); }

  /**
   * A fixed value keeps serialized instances readable while the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;
}
