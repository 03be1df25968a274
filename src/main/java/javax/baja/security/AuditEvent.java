package javax.baja.security;

/**
 * AuditEvent records one audited operation: what was done, to which
 * target and slot, the value before and after, and by whom.
 */
public class AuditEvent
{
  /**
   * Constructor.
   *
   * @param operation the operation performed, e.g. "Changed" or "Login"
   * @param target the path of the target
   * @param slotName the slot affected
   * @param oldValue the value before, or null if added
   * @param value the value after, or null if removed
   * @param userName the user performing the operation
   */
  public AuditEvent(String operation, String target, String slotName,
                    String oldValue, String value, String userName)
  {
    // Values are stored as given; none is checked for null.
    this.operation = operation;
    this.target = target;
    this.slotName = slotName;
    this.oldValue = oldValue;
    this.value = value;
    this.userName = userName;
  }

  /**
   * Return the event as one line of text.
   */
  @Override
  public String toString()
  {
    // Null fields print as "null", so an added slot reads "null -> value" and a removed one "old
    // -> null".
    return operation + " " + target + " " + slotName + " " + oldValue + " -> " + value + " by " + userName;
  }

  private final String operation;
  private final String target;
  private final String slotName;
  private final String oldValue;
  private final String value;
  private final String userName;
}
